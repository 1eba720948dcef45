package cn.dalbenor.lib;

import android.os.Handler;
import android.os.Looper;

/**
 * One Handler on the main looper, shared by the library's timer threads to raise events on the UI
 * thread.
 */
public class Handler_mainLooper {
    /**
     * Synchronized so timer threads that ask at the same moment still get a single Handler.
     */
    static Handler _instance = null;

    public static synchronized Handler sharedInstance() {
        if (_instance == null)
            _instance = new Handler(Looper.getMainLooper());
        return _instance;
    }
}
