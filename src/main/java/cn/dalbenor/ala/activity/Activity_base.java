/*
 * Shared base for the app's screens. Each instance registers with ActivityMgr for its lifetime and
 * is locked to portrait with the soft keyboard hidden. While in the foreground it holds the static
 * _currentActivity slot, receives Bluetooth tag events, counts toward ActivityMgr's active count
 * and makes sure the location service matching the saved map choice exists. The tag event
 * callbacks are empty, so subclasses override only the ones they need. The map choice dialog and
 * ensureLocateServiceRunning call each other: an empty choice opens the dialog, and its OK button
 * runs the check again.
 */
package cn.dalbenor.ala.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.WindowManager;

import cn.dalbenor.ala.ActivityMgr;
import cn.dalbenor.ala.MainService;
import cn.dalbenor.ala.R;
import cn.dalbenor.ala.data.Const;
import cn.dalbenor.ala.locate_service.LocationGaoDeService;
import cn.dalbenor.ala.locate_service.LocationGoogleService;
import cn.dalbenor.ala.utils.Settings;
import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.OnTagEventHandler;
import cn.dalbenor.lib.bluetooth.TagConnectStatus;
import cn.dalbenor.lib.bluetooth.TagScanEvent;

public class Activity_base extends Activity implements OnTagEventHandler {

    /**
     * Uses the runtime class, so each subclass gets its own name.
     */
    public String                         TAG               = this.getClass().getName();

    public Context                        mContext;
    public static final int               REQUEST_CODE      = 0;

    /**
     * Holds the most recently resumed screen; it is cleared on pause and stays null until the next
     * resume.
     */
    static public Activity                _currentActivity;

    static AlertDialog                    _dlgInputPassword = null;

    boolean                               icConrrentNet     = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        ActivityMgr.getInstance().addActivity(this);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ActivityMgr.getInstance().removeActivity(this);
    }

    public void showDlg_selectMap(final DialogInterface.OnDismissListener onDismissListener) {

        String googleMapString = getString(R.string.settings_select_google_map);
        String gaodeMapString = getString(R.string.settings_select_gaode_map);

        String[] mapArray = new String[] {
                gaodeMapString, googleMapString
        };

        // Saving the Gaode choice before the dialog shows keeps the stored value in step with the
        // preselected index 0, so pressing OK without touching the list still leaves a non-empty
        // choice.
        Settings.set(Const.KEY_MAP_CHOOSE, "GaodeMap");

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.select_map_dialog_title));
        alertDialogBuilder.setSingleChoiceItems(mapArray, 0, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Indexes 0 and 1 follow the order of mapArray, where the Gaode entry comes first.
                if (which == 0) {
                    Settings.set(Const.KEY_MAP_CHOOSE, "GaodeMap");
                }
                else if (which == 1) {
                    Settings.set(Const.KEY_MAP_CHOOSE, "GoogleMap");
                }
            }
        });

        alertDialogBuilder.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // With a choice now saved, this call can start the matching location
                        // service.
                        Activity_base.this.ensureLocateServiceRunning();

                        dialog.dismiss();

                        // 隐藏选择地图后的对话框
                        if (onDismissListener != null)
                            onDismissListener.onDismiss(dialog);
                    }
                });

        alertDialogBuilder.show();
    }

    /**
     * 确保定位服务可用
     */
    public boolean ensureLocateServiceRunning() {

        // Returns true only when this call created a new location service; it stays false when the
        // chosen one already exists, when MainService has no instance, or when the choice is empty
        // or unknown.
        boolean ret = false;

        if (MainService.getInstance() != null) {

            String mapChoose = Settings.get(Const.KEY_MAP_CHOOSE, "");
            // An empty choice only opens the dialog. mapChoose is still empty here, so neither
            // branch below runs and no service starts until the dialog's OK button calls this
            // method again.
            if (mapChoose.length() == 0) {
                showDlg_selectMap(null);
            }

            // Only one service is kept. Choosing GoogleMap stops and drops any Gaode service, then
            // creates the Google one if it is absent; the GaodeMap branch mirrors this. Matching
            // ignores case.
            if (mapChoose.equalsIgnoreCase("GoogleMap")) {
                if (MainService.getInstance()._gaodeService != null) {
                    MainService.getInstance()._gaodeService.stopLocation();
                    MainService.getInstance()._gaodeService = null;
                }

                if (MainService.getInstance()._googleService == null) {
                    MainService.getInstance()._googleService = new LocationGoogleService(mContext);
                    ret = true;
                }
            }
            else if (mapChoose.equalsIgnoreCase("GaodeMap")) {
                if (MainService.getInstance()._googleService != null) {
                    MainService.getInstance()._googleService.stopLocate();
                    MainService.getInstance()._googleService = null;
                }

                if (MainService.getInstance()._gaodeService == null) {
                    MainService.getInstance()._gaodeService = new LocationGaoDeService(mContext);
                    ret = true;
                }
            }
        }
        
        return ret;
    }

    @Override
    protected void onResume() {
        super.onResume();

        _currentActivity = this;

        ensureLocateServiceRunning();

        // Listening is switched on here and off in onPause, so tag events reach only resumed
        // screens.
        BT.listenTagEvent(this, true);

        // The +1 here and the -1 in onPause keep the active count balanced for each resume and
        // pause pair.
        ActivityMgr.getInstance().changeActivityActiveCount(1);

        if (MainService.getInstance() != null)
            MainService.getInstance().showPendingAlert();
    }

    @Override
    protected void onPause() {
        super.onPause();

        _currentActivity = null;

        BT.listenTagEvent(this, false);

        ActivityMgr.getInstance().changeActivityActiveCount(-1);
    }

    @Override
    public void onTagScanStatusChanged(TagScanEvent tagEvent) {

    }

    @Override
    public void onTagConnectStatusChanged(String tagMac, TagConnectStatus oldStatus,
            TagConnectStatus newStatus) {

    }

    @Override
    public void onTagRssiChanged(String tagMac, int oldRssi, int newRssi) {

    }

    @Override
    public void onTagData(String tagMac, byte[] data_bytes, String data_string) {

    }

    @Override
    public void onDataSentToTag(String tagMac, byte[] data_bytes, String data_string) {

    }
}
