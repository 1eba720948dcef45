/*
 * Shows a short message in a dialog pinned to the top of the window, colored by an error type, and
 * closes it after 3 seconds. Each show call inflates the layout again and replaces the content
 * view, then fills the text view. It then shows the dialog and restarts a single auto-cancel timer
 * on a main-thread handler.
 */
package cn.dalbenor.ala.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.dalbenor.ala.R;

import java.util.ArrayList;
import java.util.List;

public class Dialog_message extends Dialog {
	Window window;
	int messageType;
	TextView mTextView;
	Activity mActivity;

	public Dialog_message(Context context) {
		super(context, R.style.dialog);
		// The context must be an Activity; any other Context throws ClassCastException here.
		mActivity = (Activity) context;

	}

	/**
	 * The message is split on commas and each piece is trimmed and written into the same TextView,
	 * so only the last piece is displayed. The dialog cancels itself 3 seconds after the latest
	 * show if it is still showing.
	 */
	public void show(String message, int errorType) {
		initView();
		List<String> list = new ArrayList<String>();
		if (message != null) {
			String[] strs = message.split(",");
			if (strs != null)
				for (int i = 0; i < strs.length; i++) {
					list.add(strs[i]);
				}
			showPopupWindow(list, errorType);
		} else {
			// A null message falls back to a fixed built-in text instead of failing on split.
			list.add("\ufffd\ufffd\u03e2\u03aa\ufffd\ufffd");
			showPopupWindow(list, errorType);
		}
		// Earlier callbacks are removed first, so the 3 s count always starts from the latest
		// show. A quick second message is then not cut short by the first one's timer.
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (isShowing()) {
					cancel();
				}
			}
		}, 3000);
	}

	void initView() {
		setCanceledOnTouchOutside(true);

		View view = View.inflate(mActivity, R.layout.pop_message, null);
		mTextView = (TextView) view
				.findViewById(R.id.pop_message_textview);

		setContentView(view);

		window = getWindow();
		windowDeploy(window);
	}

	/**
	 * Cancels the dialog on any message it receives, whatever its what value.
	 */
	Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Dialog_message.this.cancel();
		}
	};

	public void windowDeploy(Window window) {
		window.setWindowAnimations(R.style.messagedialogWindowAnim);
		// The attributes object is changed in place, and Gravity.TOP places the dialog at the top
		// edge when it is shown.
		window.getAttributes().gravity = Gravity.TOP;
	}

	void showPopupWindow(List<String> msg, int errorType) {
		List<View> list = new ArrayList<View>();
		messageType =0;
		
		// Types 2 and 3 both use white text; every other value, including 0 and negatives, uses
		// the other color resource.
		if (3 == errorType) {
			mTextView.setTextColor(mActivity.getResources().getColor(
					R.color.color_ffffff));
		} else if (2 == errorType) {
			mTextView.setTextColor(mActivity.getResources().getColor(
					R.color.color_ffffff));
		} else {
			mTextView.setTextColor(mActivity.getResources().getColor(
					R.color.color_941a19));
		}

		if (msg!=null){
		
		for (String message: msg) {
			message= message.trim();
			mTextView.setText(message);
			list.add(mTextView);
		}
		}
		showPopupWindowView(list, messageType);
	}

	void showPopupWindowView(List<View> views, int messageType) {
		if (messageType == 1) {
			handler.sendEmptyMessageDelayed(0, 3000);
		}
		show();
	}
}
