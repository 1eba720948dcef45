/*
 * Shows a fixed help web page inside a WebView under an action bar whose left button closes the
 * screen; the page loads on every resume, is swapped for a blank page on every pause, and the
 * WebView is destroyed with the activity.
 */
package cn.dalbenor.ala.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.dalbenor.ala.R;
import cn.dalbenor.ala.widget.ActionBar;

public class Activity_about extends Activity_base implements View.OnClickListener {
    ActionBar _actionBar;
    WebView   _webView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        _actionBar = (ActionBar) findViewById(R.id.actionbar);
        _actionBar.setLeftGongOrVisibility(View.VISIBLE);
        _actionBar.setRightGongOrVisibility(View.GONE);
        _actionBar.setLeftImage(R.drawable.back);
        _actionBar.setLeftLayoutListenner(this);

        _webView = (WebView) findViewById(R.id.webView1);

        WebSettings webSettings = _webView.getSettings();

        // 设置与Js交互的权限
        webSettings.setJavaScriptEnabled(true);

        webSettings.setPluginState(WebSettings.PluginState.ON);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Loading a blank page replaces the help page's content, so its scripts and media stop
        // while the screen is not visible.
        _webView.loadUrl("about:blank");
    }

    @Override
    protected void onResume() {
        super.onResume();
        _webView.loadUrl("https://help.vendor.example/help.htm");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        _webView.destroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only this id finishes the activity; any other clicked id does nothing.
            case R.id.rl_backToTagList:
                finish();
                break;

        }
    }
}
