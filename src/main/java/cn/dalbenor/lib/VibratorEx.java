package cn.dalbenor.lib;

import android.content.Context;
import android.os.Vibrator;

public class VibratorEx {

    /**
     * Vibrates for the given seconds; -1 (or any value below 1) vibrates on and off until stop.
     */
    public static void vibrate(Context context, int seconds) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (seconds > 0)
            vibrator.vibrate(seconds * 1000L);
        else
            vibrator.vibrate(new long[]{0, 1000, 500}, 0);
    }

    public static void stop(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.cancel();
    }
}
