package cn.dalbenor.lib.hardware;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Uses the legacy Camera API, which is why deprecation warnings are suppressed.
 */
@SuppressWarnings("deprecation")
public class FlashLight {
    
    
    static Camera _camera;
    static Timer _flashTimer;
    static int _flashCountLeft = 3;
    static boolean _isLightOn = false;
    
    public static boolean hasCamera(Context context){
        return context.getApplicationContext()
                .getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }
    
    public static void connectDevice(){
        if(_camera == null)
            _camera = Camera.open();
    }
    
    public static void disconnectDevice(){
        if (_camera != null) {
            _camera.release();
            _camera = null;
        }
    }
    
    public static void startFlash() {
        startFlash(999999);
    }
    
    /**
     * The count is the number of toggles, not on/off cycles, e.g. 3 gives on, off, on with 2 s
     * between. Calling while a timer runs only replaces the remaining count.
     */
    public static synchronized void startFlash(int count) {
        _flashCountLeft = count;
        if(_flashTimer == null){
            _flashTimer = new Timer();
            _flashTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if(_isLightOn == false){
                        if(turnOn())
                            _isLightOn = true;
                    }
                    else{
                        if(turnOff())
                            _isLightOn = false;
                    }
                    // The count drops even when a toggle fails, so failed ticks still use up the
                    // count. Held with startFlash, so a new count is not lost to this stop.
                    synchronized (FlashLight.class) {
                        _flashCountLeft --;
                        if(_flashCountLeft <= 0)
                            stopFlash();
                    }
                }
            }, 0, 2000);
        }
    }
    
    /**
     * A Timer cannot be reused after cancel, so it is cleared here and the next startFlash makes a
     * new one.
     */
    public static synchronized void stopFlash(){
        if(_flashTimer != null)
            _flashTimer.cancel();
        _flashTimer = null;
    }
    
    public static boolean turnOn(){
        return setLightFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    }
    
    public static boolean turnOff(){
        return setLightFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }
    
    /**
     * Opens the camera and applies the mode. The camera is kept open while the torch is on, since
     * releasing it turns the torch off; every other path releases it.
     */
    static boolean setLightFlashMode(String mode) {
        connectDevice();

        if (_camera == null) {
            disconnectDevice();
            return false;
        }

        Camera.Parameters parameters;
        try {
            parameters = _camera.getParameters();
        } catch (Exception e) {
            disconnectDevice();
            return false;
        }

        if (parameters == null) {
            disconnectDevice();
            return false;
        }

        List<String> flashModes = parameters.getSupportedFlashModes();
        String flashMode = parameters.getFlashMode();
        // Check if camera flash exists
        if (flashModes == null ) {
            disconnectDevice();
            return false;
        }

        // Asking for the mode already set counts as failure, so the caller's on/off state is left
        // unchanged.
        if (mode.equals(flashMode)) {
            if (!mode.equals(Camera.Parameters.FLASH_MODE_TORCH))
                disconnectDevice();
            return false;
        }

        // Check if flash mode is supported
        if(flashModes.contains(mode)){
            // Apply the requested flash mode
            parameters.setFlashMode(mode);
            _camera.setParameters(parameters);
        }
        else {
            // Mode is not supported, we'll simply return
            Log.e("FlashLight", mode + " not supported");
            disconnectDevice();
            return false;
        }

        if (!mode.equals(Camera.Parameters.FLASH_MODE_TORCH))
            disconnectDevice();
        return true;
    }
}
