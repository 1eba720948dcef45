/*
 * Dialog with a text field for a device name and save and cancel buttons whose click handlers come
 * from the caller. Only the two-argument constructor inflates the layout and binds the views, and
 * the name accessors and listener setters depend on those views.
 */
package cn.dalbenor.ala.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import cn.dalbenor.ala.R;

public class Dialog_rename extends Dialog {

	public String getDevicesName() {
		// Reads the field's current text, so any edits the user made replace the value passed to
		// setDevicesName.
		devicesName = editText.getText().toString();
		return devicesName;
	}

	public void setDevicesName(String devicesName) {

		this.devicesName = devicesName;
		editText.setText(devicesName);
	}

	String devicesName;
	Context mContext;
	Button btn_save;
	Button btn_cancel;
	EditText editText;
	public Dialog_rename(Context context) {
		super(context);
		this.mContext = context;

	}

	public Dialog_rename(Context context, int theme) {
		// The theme argument is ignored, and the fixed public dialog style is always used.
		super(context, R.style.public_dialog_style);

		mContext = context;
		setContentView(R.layout.dialog_rename);
		initView();
	}
	void initView(){
		btn_save = (Button) findViewById(R.id.btn_saveName);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		editText = (EditText) findViewById(R.id.ed_file_name);
		editText.setText("");

	}

public void setCancelButtonListener(View.OnClickListener listener){
	btn_cancel.setOnClickListener(listener);
}
	public void setSaveButtonListener(View.OnClickListener listener){
		btn_save.setOnClickListener(listener);
	}
	public void setDlgPos(Activity activity) {

		Window dialogWindow = getWindow();
		WindowManager m = activity.getWindowManager();
		Display d = m.getDefaultDisplay(); 
		WindowManager.LayoutParams p = dialogWindow.getAttributes();

		p.x = 0; 
		p.y = 0;
		// With CENTER gravity, x and y of 0 mean no offset from the center; alpha 0.8 makes the
		// whole window partly transparent.
		p.alpha = 0.8f;

		dialogWindow.setGravity(Gravity.CENTER);
		dialogWindow.setAttributes(p);
	}
}
