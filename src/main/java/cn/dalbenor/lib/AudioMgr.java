package cn.dalbenor.lib;

import android.content.Context;
import android.media.AudioManager;

/**
 * Makes alarms heard: sets the music stream, which the players use, to its maximum volume.
 */
public class AudioMgr {
    public static void init(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Flag 0: no volume panel is shown and no sound plays for the change.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
    }
}
