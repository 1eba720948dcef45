/*
 * The bar inflates its layout into itself in the constructor, and every setter forwards to one
 * child view. It has only the (Context, AttributeSet) constructor, so it is built from layout XML.
 */
package cn.dalbenor.ala.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalbenor.ala.R;

/**
 * Title bar with a left button, a centred title and a right button. The click listeners are set
 * on the layouts rl_backToTagList and actionbar_right_layout, so screens can switch on those ids.
 */
public class ActionBar extends RelativeLayout {
    /**
     * The layouts take visibility and clicks, covering their icons; the image views take only
     * pictures.
     */
    RelativeLayout _rlLeft;
    RelativeLayout _rlRight;
    ImageView _ivLeft;
    ImageView _ivRight;
    TextView _tvTitle;

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With attach set to true, the inflated views become children of this bar, so the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.view_actionbar, this, true);
        _rlLeft = (RelativeLayout) findViewById(R.id.rl_backToTagList);
        _rlRight = (RelativeLayout) findViewById(R.id.actionbar_right_layout);
        _ivLeft = (ImageView) findViewById(R.id.iv_actionbar_left);
        _ivRight = (ImageView) findViewById(R.id.iv_actionbar_right);
        _tvTitle = (TextView) findViewById(R.id.tv_actionbar_title);
    }

    /**
     * Takes View.VISIBLE, INVISIBLE or GONE, and applies it to the whole left layout with its
     * icon.
     */
    public void setLeftGongOrVisibility(int visibility) {
        _rlLeft.setVisibility(visibility);
    }

    public void setRightGongOrVisibility(int visibility) {
        _rlRight.setVisibility(visibility);
    }

    public void setLeftImage(int resId) {
        _ivLeft.setImageResource(resId);
    }

    public void setRightImage(int resId) {
        _ivRight.setImageResource(resId);
    }

    /**
     * The listener gets the layout as its view, with the id rl_backToTagList.
     */
    public void setLeftLayoutListenner(View.OnClickListener listener) {
        _rlLeft.setOnClickListener(listener);
    }

    public void setRightListenner(View.OnClickListener listener) {
        _rlRight.setOnClickListener(listener);
    }

    public void setTitle(String title) {
        _tvTitle.setText(title);
    }
}
