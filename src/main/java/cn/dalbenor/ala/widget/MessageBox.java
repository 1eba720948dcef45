/*
 * The constructor sets the message and routes both button layouts to onClick. The OK listener is
 * read at click time, so it can be set any time before the click. settingDialogPostion sizes the
 * window from the given activity's display.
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
import android.widget.TextView;

import cn.dalbenor.ala.R;

/**
 * Confirm box with a message and OK / Cancel. OK closes the box and then hands the click (its view
 * is dialog_rl_ok) on to the listener given to setOkButtonLister; Cancel only closes the box.
 */
public class MessageBox extends Dialog implements View.OnClickListener {
    TextView _tvMessage;
    TextView _tvOk;
    TextView _tvCancel;
    /**
     * While null, OK only closes the box.
     */
    View.OnClickListener _okListener;

    public MessageBox(Context context, String message, int type) {
        super(context, R.style.public_dialog_style);
        setContentView(R.layout.dialog_message_box);
        _tvMessage = (TextView) findViewById(R.id.tv_message);
        _tvOk = (TextView) findViewById(R.id.tv_ok);
        _tvCancel = (TextView) findViewById(R.id.tv_cancel);
        _tvMessage.setText(message);
        // Both button layouts report here; onClick tells them apart by id.
        findViewById(R.id.dialog_rl_ok).setOnClickListener(this);
        findViewById(R.id.dialog_rl_cancel).setOnClickListener(this);
    }

    public void setOkTextviewText(String text) {
        _tvOk.setText(text);
    }

    public void setCancelTextviewText(String text) {
        _tvCancel.setText(text);
    }

    public void setOkButtonLister(View.OnClickListener listener) {
        _okListener = listener;
    }

    /**
     * Width is 60 percent of the screen; the dialog is centred.
     */
    public void settingDialogPostion(Activity activity) {

        Window dialogWindow = getWindow();
        WindowManager m = activity.getWindowManager();
        Display d = m.getDefaultDisplay();
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        Point size = new Point(0, 0);
        d.getSize(size);
        // For example, a screen 1080 px wide gives a dialog 648 px wide.
        p.width = (int) (size.x * 0.6);
        dialogWindow.setGravity(Gravity.CENTER);
        // Pushes the changed width and the centre gravity to the window.
        dialogWindow.setAttributes(p);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_rl_ok:
                // The box is already closed when the listener runs, even if the listener throws.
                dismiss();
                if (_okListener != null)
                    _okListener.onClick(v);
                break;
            case R.id.dialog_rl_cancel:
                dismiss();
                break;
            // Clicks from any other view are ignored.
            default:
                break;
        }
    }
}
