/*
 * Plays one bundled sound resource at a time through a single static MediaPlayer that all callers
 * share. init must be called with a Context before any play, because play builds the resource URI
 * from it. Every play first calls stop, which releases the previous player and clears any pending
 * timed stop. It then creates, prepares and starts a new player and, for a positive duration,
 * schedules stop on the main thread.
 */
package cn.dalbenor.ala.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public class Mp3{
    static MediaPlayer mMediaPlayer;
    static Context mContext;
    static Handler _handler = new Handler(Looper.getMainLooper());

    public static void init(Context context) {
        mContext = context;
    }

    public static void play(String ringName, float playTimeLengthBySecond, boolean loop) {
        int resourceId = Utils.getRingRes(ringName);
        play(resourceId, playTimeLengthBySecond, loop);
    }

    /**
     * Uses a fixed duration of 3 seconds, so the sound stops after 3 s even when loop is true.
     */
    public static void play(int resourceId, boolean loop) {
        play(resourceId, 3, loop);
    }


    public static void play(int resourceId, float playTimeLengthBySecond, boolean loop) {
        stop();
        try {
            mMediaPlayer = new MediaPlayer();
            Uri uri = Uri.parse("android.resource://" + mContext.getPackageName() + "/" + resourceId);
            mMediaPlayer.setDataSource(mContext, uri);
            mMediaPlayer.prepare();
            mMediaPlayer.setLooping(loop);
            mMediaPlayer.start();
            // A zero or negative duration schedules nothing, and the sound runs until stop is
            // called, without end if it loops. Example: 2.5 s becomes a 2500 ms delay.
            if (playTimeLengthBySecond > 0) {
                _handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stop();
                    }
                }, (long) (playTimeLengthBySecond * 1000));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Releases a player that failed in setDataSource or prepare, so no half-built player
            // is left in mMediaPlayer.
            stop();
        }
    }


    /**
     * Cancels a pending timed stop. After a reset the player is released and the reference
     * dropped, so the next play creates a new player.
     */
    public static void stop() {
        _handler.removeCallbacksAndMessages(null);
        if (mMediaPlayer != null) {
            try {
                // A failed reset is only logged, so release and the nulling of the field still
                // run.
                mMediaPlayer.reset();
            } catch (IllegalStateException err) {
                err.printStackTrace();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
}
