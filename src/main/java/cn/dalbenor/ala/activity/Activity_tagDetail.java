/*
 * Runs the detail screen for one tag, chosen by the address and name passed in the starting
 * Intent. It shows the tag's avatar, name, connection state, time connected, battery voltage,
 * distance and a five-step signal bar, plus the function the tag's button is set to. The
 * OnTagEventHandler callbacks redraw these views as connection, data and RSSI events arrive. A
 * one-second Timer, started in onResume and stopped in onPause, refreshes the connected time and
 * state on the main thread. Every click, including those from the rename, function and disconnect
 * dialogs, goes through the single onClick switch.
 */
package cn.dalbenor.ala.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dalbenor.ala.MainService;
import cn.dalbenor.ala.R;
import cn.dalbenor.ala.activity.record_audio.Activity_recordAudio;
import cn.dalbenor.ala.activity.record_video.Activity_recordVideo;
import cn.dalbenor.ala.data.Const;
import cn.dalbenor.ala.data.DeviceInfo;
import cn.dalbenor.ala.db.DBTable_DeviceList;
import cn.dalbenor.ala.utils.Img;
import cn.dalbenor.ala.utils.Settings;
import cn.dalbenor.ala.widget.ActionBar;
import cn.dalbenor.ala.widget.Dialog_rename;
import cn.dalbenor.ala.widget.Dialog_select_tag_button_function;
import cn.dalbenor.ala.widget.MessageBox;
import cn.dalbenor.lib.PathHelper;
import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.OnTagEventHandler;
import cn.dalbenor.lib.bluetooth.Tag;
import cn.dalbenor.lib.bluetooth.TagConnectStatus;
import cn.dalbenor.lib.bluetooth.TagScanEvent;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as the click listener for its own views and for every dialog it builds, so view
 * ids must not clash across those layouts.
 */
@SuppressLint("HandlerLeak")
public class Activity_tagDetail extends  Activity_base implements View.OnClickListener, OnTagEventHandler
{
    /**
     * Holds the activity itself; getMsgboxForDisconnect casts it back to Activity to position the
     * message box.
     */
    Context mContext = this;
    /**
     * Key for every lookup here: BT.getTag, DBTable_DeviceList rows and the PathHelper avatar
     * paths. It is set once in onCreate.
     */
    String 	_tagMac = "";
    /**
     * Replaced after a successful rename, so later dialogs and started activities get the new
     * name.
     */
    String 	_tagName = "";
    final String TAG = "MeActivity";

    ActionBar      	actionBar;
    Button 			bn_lostSOS;
    ImageView 		iv_mode;
    ImageView 		ivSignalNumber_01,ivSignalNumber_02,ivSignalNumber_03,ivSignalNumber_04,ivSignalNumber_05;
    ImageView 		ivMylogo;
    TextView 		_tvTagName,_tvTagMac;
    TextView 		_tvConnectionTime;
    TextView 		_tvTagConnection;
    TextView 		_tvTagBattery;
    TextView 		_tvTagDistance;
    TextView 		_tvTagButtonFunction;

    /**
     * Null whenever the timer is stopped; startTimer then builds a new one, because a cancelled
     * java.util.Timer cannot schedule new tasks.
     */
    Timer 		_timer;
    Dialog_rename 		_dlgRename;
    Dialog_select_tag_button_function   _dlgSelectMode;

    /**
     * Smoothed battery voltage; 0 means no reading yet, so the first reading is taken as it is.
     */
    double		_batteryVoltage = 0.0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_detail);

        // Missing extras fall back to the literal "LOVE", so later lookups always get a non-null
        // string; initView must run after this so it reads these values.
        _tagMac = getIntent().hasExtra(Const.KEY_DEVICES_MAC) ? getIntent().getStringExtra(Const.KEY_DEVICES_MAC) : "LOVE";
        _tagName = getIntent().hasExtra(Const.KEY_DEVICES_NAME) ? getIntent().getStringExtra(Const.KEY_DEVICES_NAME) : "LOVE";

        initView();
    }

    void initView()
    {
        _tvTagDistance =(TextView)findViewById(R.id.tv_devices_distance);

        actionBar = (ActionBar) findViewById(R.id.actionbar);
        actionBar.setLeftImage(R.drawable.back);
        actionBar.setLeftGongOrVisibility(View.VISIBLE);
        actionBar.setRightImage(R.drawable.guanbi);
        actionBar.setRightGongOrVisibility(View.VISIBLE);
        actionBar.setLeftLayoutListenner(this);
        actionBar.setRightListenner(this);
        actionBar.setTitle("");
        // INVISIBLE rather than GONE, so the right part of the action bar is hidden but still
        // takes its space.
        findViewById(R.id.actionbar_right_layout).setVisibility(View.INVISIBLE);

        _tvTagButtonFunction = (TextView) findViewById(R.id.tv_modle);
        iv_mode = (ImageView) findViewById(R.id.iv_modle);
        findViewById(R.id.rl_modle).setOnClickListener(this);

        ivSignalNumber_01 = (ImageView) findViewById(R.id.iv_xinghao01);
        ivSignalNumber_02 = (ImageView) findViewById(R.id.iv_xinghao_02);
        ivSignalNumber_03 = (ImageView) findViewById(R.id.iv_xinghao_03);
        ivSignalNumber_04 = (ImageView) findViewById(R.id.iv_xinghao_04);
        ivSignalNumber_05 = (ImageView) findViewById(R.id.iv_xinghao_05);
        ivMylogo = (ImageView) findViewById(R.id.iv_logo);
        // The avatar is looked up by tag address, the same key the camera and crop flows save
        // under.
        ivMylogo.setImageBitmap(Img.getTagHeaderBitmap(mContext, _tagMac));
        ivMylogo.setOnClickListener(this);

        _tvTagName = (TextView) findViewById(R.id.tv_tag_name);
        _tvTagName.setText(_tagName);
        _tvTagName.setOnClickListener(this);

        _tvConnectionTime = (TextView) findViewById(R.id.tv_time);
        // Shows zero until the timer's first tick writes the real connected time.
        _tvConnectionTime.setText(String.format("%02d:%02d:%02d", 0, 0, 0));

        _tvTagConnection = (TextView) findViewById(R.id.tv_devices_link_state);
        _tvTagBattery = (TextView) findViewById(R.id.tv_devices_battery);

        findViewById(R.id.rl_map).setOnClickListener(this);
        findViewById(R.id.rl_settings).setOnClickListener(this);
        findViewById(R.id.btn_call_devices).setOnClickListener(this);
        bn_lostSOS = (Button) findViewById(R.id.btn_lost_help);
        bn_lostSOS.setOnClickListener(this);
        // Hidden here, so the SOS click case is reached only if something makes the button visible
        // again.
        bn_lostSOS.setVisibility(View.GONE);
        findViewById(R.id.btn_power_off).setOnClickListener(this);

        // Draws the current state once; after this, tag callbacks and the timer keep these views
        // up to date.
        updateDisplay_connectionStatus();
        updateDisplay_signalGrid();
        updateDisplay_distance();
        updateDisplay_tagButtonFunctionSwitchButton();
    }

    public void updateDisplay_tagButtonFunctionSwitchButton()
    {
        // The stored value is compared with five literal names, with find_phone passed as the
        // default; any other value leaves the layout's own image and text.
        String currentModle = Settings.get(Const.KEY_TAG_BUTTON_FUNCTION, "find_phone");

        if (currentModle.equals("find_phone"))
        {
            iv_mode.setImageResource(R.drawable.iv_ringings);
            _tvTagButtonFunction.setText(mContext.getResources().getString(R.string.tag_button_function_find_phone));
        }
        else if (currentModle.equals("record_audio"))
        {
            iv_mode.setImageResource(R.drawable.iv_recod);
            _tvTagButtonFunction.setText(mContext.getResources().getString(R.string.tag_button_function_record_audio));
        }
        else if (currentModle.equals("take_picture"))
        {
            iv_mode.setImageResource(R.drawable.iv_take_picture);
            _tvTagButtonFunction.setText(mContext.getResources().getString(R.string.tag_button_function_take_picture));
        }
        //video
        else if (currentModle.equals("record_video"))
        {
            iv_mode.setImageResource(R.drawable.iv_camera);
            _tvTagButtonFunction.setText(mContext.getResources().getString(R.string.tag_button_function_record_video));
        }
        else if (currentModle.equals("upload_phone_location"))
        {
            iv_mode.setImageResource(R.drawable.location);
            _tvTagButtonFunction.setText(getString(R.string.tag_button_function_upload_phone_location));
        }
    }

    /**
     * Builds the rename dialog on first use and reuses it afterwards; its Cancel and Save buttons
     * come back to onClick as btn_cancel and btn_saveName.
     */
    void ShowDlg_Rename()
    {
        if (_dlgRename == null)
        {
            _dlgRename = new Dialog_rename(mContext,
                    R.style.public_dialog_style);
            _dlgRename.setCancelButtonListener(this);
            _dlgRename.setSaveButtonListener(this);
            _dlgRename.setDlgPos(this);
            // Not cancelable, so only its two buttons close it.
            _dlgRename.setCancelable(false);
        }

        // Set on every show, so reopening after a cancel shows the current name rather than the
        // text typed before.
        _dlgRename.setDevicesName(_tagName);
        _dlgRename.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Results other than RESULT_OK are ignored, which leaves the avatar unchanged when the
        // user backs out of the camera or crop screen.
        if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
                // Request code of the camera capture started in the iv_logo case.
                case 31376:
                {
                    File dir = new File(PathHelper.getPhotoFolderPath());
                    // The listing only checks that the photo folder is not empty before the known
                    // file is read.
                    String[] imgFileNames = dir.list();
                    if (imgFileNames == null || imgFileNames.length == 0)
                    {
                        Log.d("DalbenorLog", "相册里没有文件，请查原因");
                        break;
                    }

                    // The photo taken is the file the camera was given in the iv_logo click
                    // handler; other pictures in the folder are not used.
                    String srcPath = PathHelper.getPhotoFolderPath() + "/" + PathHelper.getTagHeaderFileName(_tagMac);
                    // Runs on the captured file before it is decoded, so the decode reads the file
                    // as this call leaves it.
                    Img.saveMobileMatrixImage(srcPath);
                    String desPath = PathHelper.getTagHeaderFilePath(_tagMac);
                    Bitmap srcBmp = BitmapFactory.decodeFile(srcPath);
                    if (srcBmp == null)
                    {
                        Log.d("DalbenorLog", "XXXXXX 读取照片文件失败：" + srcPath);
                        break;
                    }

                    int width = srcBmp.getWidth();
                    int height = srcBmp.getHeight();
                    // Cuts the largest centred square. For example, 3000x4000 gives squareSide
                    // 3000, offsetX 0 and offsetY (4000-3000)/2 = 500.
                    int squareSide = width < height ? width : height;

                    int offsetX = (width - squareSide) / 2;
                    int offsetY = (height - squareSide) / 2;
                    Bitmap desBmp = Bitmap.createBitmap(srcBmp, offsetX, offsetY, squareSide, squareSide);
                    // The avatar is 400x400 whatever the photo size, scaled without filtering.
                    Bitmap desBmpMini = Bitmap.createScaledBitmap(desBmp, 400, 400, false);
                    Img.addBitmapToSDCardCache(desBmpMini, new File(desPath));

                    // All three bitmaps are recycled after saving; the view then gets the bitmap
                    // read back through Img.getTagHeaderBitmap, not any of these.
                    srcBmp.recycle();
                    desBmp.recycle();
                    desBmpMini.recycle();

                    ivMylogo.setImageBitmap(Img.getTagHeaderBitmap(mContext, _tagMac));
                }
                break;

                // Request code used by doCrop; a null result Intent is skipped because setCropImg
                // reads its extras.
                case 31377:
                    if (intent != null)
                    {
                        setCropImg(intent);
                    }
                    break;
            }
        }
    }

    /**
     * Asks the system crop activity for a 300x300 square crop returned inline as "data"; the
     * result comes back to onActivityResult under 31377.
     */
    private void doCrop(Uri imgUri)
    {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setType("image/*");
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);

        int size = list.size();
        // With no activity able to handle the crop action, a toast is shown and nothing is
        // started.
        if (size == 0)
        {
            Toast.makeText(this, "can't find crop app", Toast.LENGTH_SHORT).show();
            return;
        }
        else
        {
            intent.setData(imgUri);
            intent.putExtra("outputX", 300);
            intent.putExtra("outputY", 300);
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("scale", true);
            intent.putExtra("return-data", true);
            // Only when exactly one activity matches is it targeted by component name and started.
            if (size == 1)
            {
                Intent 		i = new Intent(intent);
                ResolveInfo res = list.get(0);
                i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                startActivityForResult(i, 31377);
            }
        }
    }

    /**
     * Takes the bitmap returned in the "data" extra, stores it as the tag's avatar and shows the
     * stored file.
     */
    private void setCropImg(Intent picdata)
    {
        Bundle bundle = picdata.getExtras();

        if (bundle != null)
        {
            Bitmap mBitmap = bundle.getParcelable("data");
            // Quality 50, written to the same avatar path as the camera flow, so either flow
            // replaces the same file.
            Img.saveBmp(PathHelper.getTagHeaderFilePath(_tagMac), mBitmap, 50);
            mBitmap = Img.getTagHeaderBitmap(mContext, _tagMac);
            ivMylogo.setImageBitmap(mBitmap);
        }
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public void onClick(View v)
    {
        // The shared Intent is used only by the map and settings cases; the other cases build
        // their own or need none.
        Intent intent = new Intent();
        switch (v.getId())
        {
            case R.id.rl_map:
            {
                String map = Settings.get(Const.KEY_MAP_CHOOSE, "");
                // Any choice but Google, including none stored yet, opens the Gaode map, the
                // choice the map dialog stores first.
                if (map.equals("GoogleMap"))
                {
                    intent.setClass(this, Activity_googleMap.class);
                }
                else
                {
                    intent.setClass(this, Activity_gaoDeMap.class);
                }

                startActivity(intent);
            }
            break;
            case R.id.tv_tag_name:
            {
                this.ShowDlg_Rename();
            }
            break;
            case R.id.iv_logo:
            {
                // With no camera app installed, the click just logs and does nothing.
                Intent intentTakePhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (intentTakePhoto.resolveActivity(getPackageManager()) == null)
                {
                    Log.d("DalbenorLog", "intent.resolveActivity(getPackageManager()) == null XXX ");
                    break;
                }
                intentTakePhoto.putExtra("autofocus", true);

                ContentValues 	values = new ContentValues(2);
                // Registers the target path in MediaStore and hands the returned Uri to the camera
                // as EXTRA_OUTPUT, so the photo lands at the path onActivityResult rebuilds from
                // PathHelper.
                values.put(MediaStore.Images.Media.DATA, PathHelper.getPhotoFolderPath() + "/" + PathHelper.getTagHeaderFileName(_tagMac));
                values.put(MediaStore.Images.Media.CONTENT_TYPE, "image/jpeg");
                Uri fileUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                intentTakePhoto.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                startActivityForResult(intentTakePhoto, 31376);
            }
            break;
            case R.id.btn_call_devices:
                {
                    // Sends the text "Alert=True" for this tag, the same text onTagData treats as
                    // a button press coming from a tag.
                    BT.appendDataToSend(_tagMac, "Alert=True");
                }
                break;
            case R.id.btn_lost_help:
                Toast.makeText(mContext, "lost SOS",Toast.LENGTH_SHORT).show();
                break;
            case R.id.btn_power_off:
            {
                // Power-off sequence: send "Sleep", wait 500 ms, tell the user, mark the tag as
                // not to be connected, then after 3 s stop the connection and close the screen.
                BT.appendDataToSend(_tagMac, "Sleep");
                try
                {
                    Thread.sleep(500);
                }
                catch (InterruptedException e1)
                {
                    e1.printStackTrace();
                }

                Toast.makeText(mContext, R.string.have_turned_off_tag_notice, Toast.LENGTH_SHORT).show();
                // The database flag is cleared at once, so onTagData drops this tag's data during
                // the 3 s wait.
                DeviceInfo tag = DBTable_DeviceList.getFirst(_tagMac);
                if (tag != null)
                {
                    tag._needConnect = false;
                    DBTable_DeviceList.update(tag);
                }

                // Handler created on the main thread, so the Runnable runs there 3000 ms later.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        BT.setNeedConnect(_tagMac, false);
                        Activity_tagDetail.this.finish();
                    }
                }, 3000L);
            }
            break;
            case R.id.rl_modle:
            {
                showDlg_SelectTagButtonFunction();
            }
            break;
            case R.id.rl_settings:
            {
                // Stopped before leaving; onResume starts it again on return.
                stopTimer();
                intent.setClass(this, Activity_settings.class);
                intent.putExtra(Const.KEY_DEVICES_MAC, _tagMac);
                intent.putExtra(Const.KEY_DEVICES_NAME, _tagName);
                startActivity(intent);
            }
            break;
            case R.id.btn_cancel:
            {
                if (_dlgRename != null)
                {
                    _dlgRename.dismiss();
                }
            }
            break;
            case R.id.btn_saveName:
            {
                // An empty name is rejected and the dialog stays open; on Save the new name goes
                // into both the database row and the label.
                if (_dlgRename.getDevicesName().equals(""))
                {
                    Toast.makeText(mContext, "name can not be null", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    _tagName = _dlgRename.getDevicesName();
                    DeviceInfo info = DBTable_DeviceList.getFirst(_tagMac);
                    info._name = _tagName;
                    DBTable_DeviceList.update(info);

                    _tvTagName.setText(_tagName);
                    _dlgRename.dismiss();
                }
            }
            break;
            case R.id.dialog_rl_cancel:
                {
                    _msgbox.dismiss();
                }
                break;
            case R.id.dialog_rl_ok:
                {
                    // OK in the disconnect message box: stop connecting to the tag, store that in
                    // its database row, then close the screen.
                    BT.setNeedConnect(_tagMac, false);
                    DeviceInfo info = DBTable_DeviceList.getFirst(_tagMac);
                    info._needConnect = false;
                    DBTable_DeviceList.update(info);
                    finish();
                }
                break;
            case R.id.rl_backToTagList:
                {
                    finish();
                }
                break;
            case R.id.actionbar_right_layout:
                {
                    // The message box is built once and kept in _msgbox, which the
                    // dialog_rl_cancel case also dismisses.
                    _msgbox = getMsgboxForDisconnect();
                    _msgbox.show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // With no database row left for this address, the screen closes at once and the timer is
        // not started.
        if (DBTable_DeviceList.get(_tagMac).size() == 0)
        {
            finish();
        }
        else
        {
            if (MainService.getInstance() != null)
            {
                // Turned off while this screen is in front and turned back on in onPause, so the
                // two calls bracket the visible time.
                MainService.getInstance().EnableFindPhone(false);
            }
            // Each onResume schedules a fresh task, matched by stopTimer in onPause.
            startTimer();

            updateDisplay_connectionStatus();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        stopTimer();
        if (MainService.getInstance() != null)
        {
            MainService.getInstance().EnableFindPhone(true);
        }
    }

    @Override
    public void onTagScanStatusChanged(TagScanEvent event)
    {
        super.onTagScanStatusChanged(event);
    }

    @Override
    public void onTagConnectStatusChanged(String tagMac, TagConnectStatus oldStatus, TagConnectStatus newStatus)
    {
        super.onTagConnectStatusChanged(tagMac,oldStatus, newStatus);

        // Only events for this screen's tag redraw the label; events for other tags change nothing
        // here.
        if (tagMac.equals(_tagMac))
        {
            updateDisplay_connectionStatus();
        }

        if (newStatus == TagConnectStatus.Connected)
        {

        }
    }

    void updateDisplay_connectionStatus()
    {
        // An unknown tag is shown as not connected, the same as any status other than Connected.
        Tag tag = BT.getTag(_tagMac);
        if (tag == null || tag.getConnectStatus() != TagConnectStatus.Connected)
        {
            _tvTagConnection.setText(R.string.tag_detail_connection_state_no);
        }
        else
        {
            _tvTagConnection.setText(R.string.tag_detail_connection_state_yes);
        }
    }

    /**
     * Time of the last handled "Alert=True" message, used to drop repeats.
     */
    long _tmLastTagData = 0;
    @Override
    public void onTagData(String tagMac, byte[] data_bytes, String data_string)
    {
        super.onTagData(tagMac, data_bytes, data_string);

        DeviceInfo tagInfo = DBTable_DeviceList.getFirst(tagMac);
        // Data from a tag with no database row, or one marked not to connect, is ignored, alerts
        // included.
        if (tagInfo == null || tagInfo._needConnect == false)
        {
            return;
        }

        // Alerts are taken from any tag, not only this screen's; a repeat within 500 ms of the
        // last handled one is dropped. Only a handled alert moves the time forward.
        if (data_string.equals("Alert=True"))
        {
            if (System.currentTimeMillis() - _tmLastTagData > 500)
            {
                onTagData_ButtonClicked(mContext, tagMac, tagInfo._name);
                _tmLastTagData = System.currentTimeMillis();
            }
        }
        else if (tagMac.equals(_tagMac) && data_string.indexOf("Bat=") == 0)
        {
            // The character at index 4 is read as its char code. For example, code 90 gives 3.3 *
            // 90 / 100 = 2.97 V.
            char batChar = data_string.charAt(4);
            int batInt = (int)batChar;

            // battery percentage of the 3.3V maximum
            double voltage = 3.3 * batInt / 100;
            // Weights the new reading at 0.8 and the old at 0.2. For example, old 3.0 and new 2.7
            // give 0.6 + 2.16 = 2.76 V.
            if (_batteryVoltage == 0)
            {
                _batteryVoltage = voltage;
            }
            else
            {
                _batteryVoltage = _batteryVoltage * 0.2 + voltage * 0.8;
            }
            _tvTagBattery.setText(String.format("%.1f", _batteryVoltage) + "V");

            // Blue falls as the voltage drops, so the text shifts from pale yellow to yellow. At
            // 3.3 V blue is 153; at 2.97 V it is (int)137.7 = 137.
            int blue = (int)(255 * _batteryVoltage / 3.3 * 0.6);
            _tvTagBattery.setTextColor(Color.rgb(255, 255, blue));

            // At or below 2.85 V, " Low power!" is added to the label and a long toast is shown,
            // and this happens again on every such reading.
            if (_batteryVoltage <= 2.85)
            {
                String batText = _tvTagBattery.getText().toString();
                batText += " Low power!";
                _tvTagBattery.setText(batText);
                Toast.makeText(this, "Battery LOW, renew it!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Acts on the stored button function: find_phone sounds the alarm through MainService if it is
     * running, while take_picture, record_video and record_audio start their activity with the
     * tag's name and address. Other values start nothing here.
     */
    void onTagData_ButtonClicked(Context context, String tagMac, String tagName)
    {
        String mode = Settings.get(Const.KEY_TAG_BUTTON_FUNCTION, "find_phone");
        Intent intent = new Intent();
        if (mode.equals("find_phone"))
        {
            // The tag's name fills the placeholder in the alarm title string.
            String title = String.format(mContext.getString(R.string.alert_stopAlarm_title_tagWantFindPhone), tagName);
            if (MainService.getInstance() != null)
            {
                MainService.getInstance().startAlarm(title, false);
            }
        }
        else if (mode.equals("take_picture"))
        {
            intent.setClass(context, Activity_takePhoto.class);
            intent.putExtra(Const.KEY_DEVICES_NAME, tagName);
            intent.putExtra(Const.KEY_DEVICES_MAC, tagMac);
            context.startActivity(intent);
        }
        else if (mode.equals("record_video"))
        {
            intent.setClass(context, Activity_recordVideo.class);
            intent.putExtra(Const.KEY_DEVICES_NAME, tagName);
            intent.putExtra(Const.KEY_DEVICES_MAC, tagMac);
            context.startActivity(intent);
        }
        else if (mode.equals("record_audio"))
        {
            intent.setClass(context, Activity_recordAudio.class);
            intent.putExtra(Const.KEY_DEVICES_NAME, tagName);
            intent.putExtra(Const.KEY_DEVICES_MAC, tagMac);
            context.startActivity(intent);
        }
    }

    @Override
    public void onTagRssiChanged(String tagMac, int oldRssi, int newRssi)
    {
        super.onTagRssiChanged(tagMac, oldRssi, newRssi);

        // Only RSSI changes for this tag redraw; both redraws read the tag's own averaged RSSI
        // through getRssiAverageNew.
        if (tagMac.equals(_tagMac))
        {
            int averageRssi = (int)(oldRssi * 0.3 + newRssi * 0.7);

            updateDisplay_signalGrid();
            updateDisplay_distance();
        }
    }

    /**
     * Shows the distance worked out from the tag's averaged RSSI; with the tag unknown, the label
     * keeps its last text.
     */
    void updateDisplay_distance()
    {
        Tag tag = BT.getTag(_tagMac);
        if (tag != null)
        {
            double distance = BT.calculateDistance(tag.getRssiAverageNew());
            // "#.#" keeps at most one decimal and drops a trailing zero: 2.34 shows as "2.3" and
            // 3.0 as "3", followed by the meter string.
            DecimalFormat df = new DecimalFormat("#.#");
            String strDistance = df.format(distance);
            strDistance += " " + mContext.getResources().getString(R.string.meter);
            _tvTagDistance.setText(strDistance);
        }
    }

    /**
     * Resets all five bars to their unlit images, then lights the first gridNum of them.
     */
    void updateDisplay_signalGrid()
    {
        Tag tag = BT.getTag(_tagMac);
        if (tag != null)
        {
            int gridNum = BT.calculateSignalGrid(tag.getRssiAverageNew());
            ivSignalNumber_01.setImageResource(R.drawable.wuxianlianjie_01);
            ivSignalNumber_02.setImageResource(R.drawable.wuxianlianjie_03);
            ivSignalNumber_03.setImageResource(R.drawable.wuxianlianjie_05);
            ivSignalNumber_04.setImageResource(R.drawable.wuxianlianjie_07);
            ivSignalNumber_05.setImageResource(R.drawable.wuxianlianjie_09);
            // For example, gridNum 3 lights bars one to three; a value outside 1 to 5 leaves all
            // five unlit.
            switch (gridNum)
            {
                case 1:
                    ivSignalNumber_01.setImageResource(R.drawable.wuxianlianjie_02);
                    break;
                case 2:
                    ivSignalNumber_01.setImageResource(R.drawable.wuxianlianjie_02);
                    ivSignalNumber_02.setImageResource(R.drawable.wuxianlianjie_04);
                    break;
                case 3:
                    ivSignalNumber_01.setImageResource(R.drawable.wuxianlianjie_02);
                    ivSignalNumber_02.setImageResource(R.drawable.wuxianlianjie_04);
                    ivSignalNumber_03.setImageResource(R.drawable.wuxianlianjie_06);
                    break;
                case 4:
                    ivSignalNumber_01.setImageResource(R.drawable.wuxianlianjie_02);
                    ivSignalNumber_02.setImageResource(R.drawable.wuxianlianjie_04);
                    ivSignalNumber_03.setImageResource(R.drawable.wuxianlianjie_06);
                    ivSignalNumber_04.setImageResource(R.drawable.wuxianlianjie_08);
                    break;
                case 5:
                    ivSignalNumber_01.setImageResource(R.drawable.wuxianlianjie_02);
                    ivSignalNumber_02.setImageResource(R.drawable.wuxianlianjie_04);
                    ivSignalNumber_03.setImageResource(R.drawable.wuxianlianjie_06);
                    ivSignalNumber_04.setImageResource(R.drawable.wuxianlianjie_08);
                    ivSignalNumber_05.setImageResource(R.drawable.wuxianlianjie_10);
                    break;
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // Stops the timer so its task no longer posts updates to this finished screen.
        stopTimer();
        super.onDestroy();
    }

    MessageBox 	 _msgbox;
    /**
     * Builds the disconnect message box on first use, with this activity as its OK listener, and
     * returns the cached one after that.
     */
    final MessageBox getMsgboxForDisconnect()
    {
        if (_msgbox == null)
        {
            String msg = getString(R.string.tag_list_item_disconnected_state_text);
            _msgbox = new MessageBox(this, msg, 0);
            _msgbox.setOkTextviewText(mContext.getResources().getString(R.string.ok));
            _msgbox.setCancelTextviewText(mContext.getResources().getString(R.string.cancel));
            _msgbox.setCancelable(true);

            _msgbox.setOkButtonLister(this);
            _msgbox.settingDialogPostion((Activity)mContext);
        }

        return _msgbox;
    }

    /**
     * Builds the button-function dialog once, passing this activity to it, and shows it on every
     * call.
     */
    void showDlg_SelectTagButtonFunction()
    {
        if (_dlgSelectMode == null)
        {
            _dlgSelectMode = new Dialog_select_tag_button_function(mContext, R.style.public_dialog_style, this);
            _dlgSelectMode.settingDialogPostion(this);
        }

        _dlgSelectMode.show();
    }

    /**
     * Resets the label, then schedules a task with no delay and a 1000 ms period. Each call adds a
     * task to the same Timer, so each call must be paired with stopTimer.
     */
    void startTimer()
    {
        if (_timer == null)
        {
            _timer = new Timer();
        }

        _tvConnectionTime.setText("00:00:00");
        _timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // Runs on the Timer's own thread; until the tag has a connection time stored,
                // nothing is posted and the label stays at 00:00:00.
                Tag tag = BT.getTag(_tagMac);
                if (tag != null && tag._timeTickWhenConnected > 0)
                {
                    // For example, 3725 s gives hours 1, minutes 3725 % 3600 / 60 = 2 and seconds
                    // 5, shown as "01:02:05"; hours do not wrap.
                    long timeLenSeconds = (System.currentTimeMillis() - tag._timeTickWhenConnected) / 1000;
                    final long hours = timeLenSeconds / 60 / 60;
                    final long minutes = timeLenSeconds % 3600 / 60;
                    final long seconds = timeLenSeconds % 60;

                    // Views may be touched only on the main thread, so the text updates are posted
                    // to the main Looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            String sTime = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                            _tvConnectionTime.setText(sTime);

                            String connectionState;
                            Tag tag = BT.getTag(_tagMac);
                            if (tag != null && tag.getConnectStatus() == TagConnectStatus.Connected)
                            {
                                connectionState = getString(R.string.tag_detail_connection_state_yes);
                            }
                            else
                            {
                                connectionState = getString(R.string.tag_detail_connection_state_no);
                            }
                            _tvTagConnection.setText(connectionState);

                            if (seconds == 0)
                            {
                            }
                        }
                    });
                }
            }
        }, 0, 1000);
    }

    /**
     * Safe to call twice: after the first call _timer is null and the rest is skipped.
     */
    void stopTimer()
    {
        if (_timer != null)
        {
            _timer.cancel();
            _timer = null;
            _tvConnectionTime.setText("00:00:00");
        }
    }
}
