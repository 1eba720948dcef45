package cn.dalbenor.lib.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import cn.dalbenor.lib.Handler_mainLooper;

/**
 * A single shared player. Starting a sound stops the previous one. init must run before play.
 */
public class Mp3 {
	static Context mContext;
	static MediaPlayer mMediaPlayer;
	public static void init (Context context) {
		mContext = context;
	}
	
	public static void play (int resourceId, boolean repeat) {
		// By default playback stops after 3 seconds.
		play(resourceId, 3, repeat);
	}
	
	public static void play (int resourceId, float repeatDuration, boolean repeat) {
		stop();
		try {
			mMediaPlayer = new MediaPlayer();
			Uri uri=Uri.parse("android.resource://"+mContext.getPackageName()+"/"+resourceId);
			mMediaPlayer.setDataSource(mContext, uri);
			mMediaPlayer.prepare();
			mMediaPlayer.setLooping(repeat);
			mMediaPlayer.start();
			// A duration of zero or less plays until stop is called. The delayed stop ends only
			// this player, not one that a later play started.
			final MediaPlayer player = mMediaPlayer;
			if (repeatDuration > 0)
				Handler_mainLooper.sharedInstance().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (mMediaPlayer == player)
							stop();
					}
				}, (long)(1000 * repeatDuration));
		} catch (Exception e) {}
	}
	
	/**
	 * Resets and releases the player; clearing the field makes repeated calls harmless.
	 */
	public static void stop () {
		if (mMediaPlayer != null) {
			try {
				mMediaPlayer.reset();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
}
