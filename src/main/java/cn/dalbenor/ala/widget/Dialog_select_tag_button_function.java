/*
 * Dialog for choosing which of five actions the tag button triggers, stored as a string under the
 * tag-button-function key with find_phone as the default. show reads the stored value and clicks
 * the matching row in code, so the ordinary onClick path both highlights that row and loads
 * _tagBtnFunc. Row clicks only change the pending choice. OK writes it to settings and asks
 * Activity_tagDetail to refresh its display, while cancel only closes the dialog.
 */
package cn.dalbenor.ala.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalbenor.ala.R;
import cn.dalbenor.ala.activity.Activity_tagDetail;
import cn.dalbenor.ala.data.Const;
import cn.dalbenor.ala.utils.Settings;

public class Dialog_select_tag_button_function extends Dialog implements View.OnClickListener {
    ImageView iv_ringing;
    ImageView iv_record;
    ImageView iv_take_pic;
    ImageView iv_video;
    ImageView iv_upload_phone_location;
    TextView tv_ringing;
    TextView tv_record;
    TextView tv_take_pic;
    TextView tv_video;
    TextView tv_upload_phone_location;
    RelativeLayout rl_findPhone;
    RelativeLayout rl_recordAudio;
    RelativeLayout rl_takePhoto;
    RelativeLayout rl_recordVideo;
    RelativeLayout rl_uploadPhoneLocation;
    /**
     * Pending selection, one of find_phone, record_audio, take_picture, record_video or
     * upload_phone_location; it is saved only on OK.
     */
    String _tagBtnFunc = "find_phone";
    Context mContext;
    Activity_tagDetail _tagDetailActivity;

    public Dialog_select_tag_button_function(Context context, int theme, Activity_tagDetail tagDetailActivity) {
        // The theme argument is ignored. Only this constructor sets the layout and calls initView.
        super(context, R.style.public_dialog_style);
        mContext = context;
        setContentView(R.layout.view_function_of_tag_button);
        _tagDetailActivity = tagDetailActivity;
        initView();
    }

    /**
     * Sets no content view and binds no fields, so show and onClick, which use the row, icon and
     * label fields, need the other constructor.
     */
    public Dialog_select_tag_button_function(Context context, Activity_tagDetail tagDetailActivity) {
        super(context);
        mContext = context;
        _tagDetailActivity = tagDetailActivity;

    }

    void initView() {
        iv_record = (ImageView) findViewById(R.id.iv_record);
        iv_ringing = (ImageView) findViewById(R.id.iv_ringings);
        iv_take_pic = (ImageView) findViewById(R.id.iv_SelectCamera);
        iv_video = (ImageView) findViewById(R.id.iv_video);
        iv_upload_phone_location = (ImageView) findViewById(R.id.iv_upload_phone_location);

        tv_record = (TextView) findViewById(R.id.tvRecordAudio);
        tv_ringing = (TextView) findViewById(R.id.tv_ringing);
        tv_take_pic = (TextView) findViewById(R.id.tv_take_pic);
        tv_video = (TextView) findViewById(R.id.tv_video);
        tv_upload_phone_location = (TextView) findViewById(R.id.tv_upload_phone_location);

        findViewById(R.id.rl_ok).setOnClickListener(this);
        findViewById(R.id.rl_cancel).setOnClickListener(this);

        rl_findPhone = (RelativeLayout) findViewById(R.id.rl_ringing);
        rl_findPhone.setOnClickListener(this);

        rl_recordAudio = (RelativeLayout) findViewById(R.id.rl_record);
        rl_recordAudio.setOnClickListener(this);

        rl_takePhoto = (RelativeLayout) findViewById(R.id.rl_take_pic);
        rl_takePhoto.setOnClickListener(this);

        rl_recordVideo = (RelativeLayout) findViewById(R.id.rl_video);
        rl_recordVideo.setOnClickListener(this);

        rl_uploadPhoneLocation = (RelativeLayout) findViewById(R.id.rl_upload_phone_location);
        rl_uploadPhoneLocation.setOnClickListener(this);
    }

    @Override
    public void dismiss() {
        super.dismiss();

    }

    @Override
    public void show() {
        // The dialog is shown first and the row is clicked afterward; the views already exist from
        // the constructor.
        super.show();
        _tagBtnFunc = Settings.get(Const.KEY_TAG_BUTTON_FUNCTION, "find_phone");
        // If the stored value matches none of the five strings, no row is clicked and none is
        // highlighted. _tagBtnFunc then keeps the stored value, which OK saves back unchanged.
        if (_tagBtnFunc.equals("find_phone"))
            rl_findPhone.performClick();
        if (_tagBtnFunc.equals("record_audio"))
            rl_recordAudio.performClick();
        if (_tagBtnFunc.equals("take_picture"))
            rl_takePhoto.performClick();
        if (_tagBtnFunc.equals("record_video"))
            rl_recordVideo.performClick();
        if (_tagBtnFunc.equals("upload_phone_location"))
            rl_uploadPhoneLocation.performClick();

    }

    public void settingDialogPostion(Activity activity) {

        Window dialogWindow = getWindow();
        WindowManager m = activity.getWindowManager();
        Display d = m.getDefaultDisplay();
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        Point size = new Point(0, 0);
        d.getSize(size);
        // Width is 60% of the display, x is 20% in from the left, and y is a third of the height
        // minus 50 px, using integer division; the height keeps the layout's value. Example: 1080
        // x 1920 gives width 648, x 216 and y 640 - 50 = 590.
        p.width = (int) (size.x * 0.6);
        p.x = (int) (size.x * 0.2);
        p.y = size.y * 1 / 3 - 50;
        dialogWindow.setGravity(Gravity.LEFT | Gravity.TOP);
        dialogWindow.setAttributes(p);
    }

    @Override
    public void onClick(View v) {
        // Every click, OK and cancel included, first hides all check icons and greys all labels. A
        // row case then restores one highlight, so exactly one row is marked after a row click.
        iv_record.setVisibility(View.GONE);
        iv_ringing.setVisibility(View.GONE);
        iv_take_pic.setVisibility(View.GONE);
        iv_video.setVisibility(View.GONE);
        iv_upload_phone_location.setVisibility(View.GONE);

        tv_record.setTextColor(mContext.getResources().getColor(R.color.color_3c3c3c));
        tv_ringing.setTextColor(mContext.getResources().getColor(R.color.color_3c3c3c));
        tv_video.setTextColor(mContext.getResources().getColor(R.color.color_3c3c3c));
        tv_take_pic.setTextColor(mContext.getResources().getColor(R.color.color_3c3c3c));
        tv_upload_phone_location.setTextColor(mContext.getResources().getColor(R.color.color_3c3c3c));
        switch (v.getId()) {
            case R.id.rl_record:
                iv_record.setVisibility(View.VISIBLE);
                tv_record.setTextColor(mContext.getResources().getColor(R.color.color_20B2AA));
                _tagBtnFunc = "record_audio";
                break;
            case R.id.rl_ringing:
                iv_ringing.setVisibility(View.VISIBLE);
                tv_ringing.setTextColor(mContext.getResources().getColor(R.color.color_20B2AA));
                _tagBtnFunc = "find_phone";
                break;

            case R.id.rl_video:
                iv_video.setVisibility(View.VISIBLE);
                tv_video.setTextColor(mContext.getResources().getColor(R.color.color_20B2AA));
                _tagBtnFunc = "record_video";
                break;
            case R.id.rl_take_pic:
                iv_take_pic.setVisibility(View.VISIBLE);
                tv_take_pic.setTextColor(mContext.getResources().getColor(R.color.color_20B2AA));
                _tagBtnFunc = "take_picture";
                break;
            case R.id.rl_upload_phone_location:
                iv_upload_phone_location.setVisibility(View.VISIBLE);
                tv_upload_phone_location.setTextColor(mContext.getResources().getColor(R.color.color_20B2AA));
                _tagBtnFunc = "upload_phone_location";
                break;

            case R.id.rl_ok:
                // Saved before the activity is told to refresh, so the stored value is already
                // current when that call runs.
                Settings.set(Const.KEY_TAG_BUTTON_FUNCTION, _tagBtnFunc);
                _tagDetailActivity.updateDisplay_tagButtonFunctionSwitchButton();
                dismiss();
                break;
            // Cancel saves nothing. The next show reloads _tagBtnFunc from settings, which drops
            // the unsaved choice.
            case R.id.rl_cancel:
                dismiss();
                break;
        }
    }
}
