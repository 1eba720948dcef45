/*
 * Dialog that lists four ringtones, with the one saved in settings checked, and saves the user's
 * choice. The constructor builds the list and attaches the adapter. OK asks the adapter for its
 * current ring, stores its name under the ring-name key and writes it into the caller's TextView.
 * Every close path ends in dismiss, which stops any sound that Mp3 is playing.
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
import android.widget.ListView;
import android.widget.TextView;

import cn.dalbenor.ala.R;
import cn.dalbenor.ala.adpter.Adapter_ringList;
import cn.dalbenor.ala.data.Const;
import cn.dalbenor.ala.data.RingInfo;
import cn.dalbenor.ala.utils.Mp3;
import cn.dalbenor.ala.utils.Settings;
import cn.dalbenor.ala.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class Dialog_selectRing extends Dialog implements View.OnClickListener {
    public TextView get_tvRingName() {
        return _tvRingName;
    }

    public void set_tvRingName(TextView _tvRingName) {
        this._tvRingName = _tvRingName;
    }

    Context _context;
    Adapter_ringList _adapterRingList = null;
    /**
     * Filled once by the constructor; the adapter receives this same list.
     */
    List<RingInfo> _ringInfoList = new ArrayList<RingInfo>();
    ListView _lvRings;
    TextView _tvRingName;

    public Dialog_selectRing(Context context, int theme) {
        // The theme argument is ignored, and the fixed public dialog style is always used.
        super(context, R.style.public_dialog_style);
        _context = context;
        setContentView(R.layout.view_select_ringings);
        _lvRings = (ListView) findViewById(R.id.lv_rings);
        findViewById(R.id.rl_cancel).setOnClickListener(this);
        findViewById(R.id.rl_ok).setOnClickListener(this);
        initRingInfoList();
        _adapterRingList = new Adapter_ringList(_ringInfoList, context);
        _lvRings.setAdapter(_adapterRingList);
        _adapterRingList.notifyDataSetChanged();

    }

    void initRingInfoList() {
        _ringInfoList.clear();
        String[] ringNames = {Const.Ring01, Const.Ring02, Const.Ring03, Const.Ring04};

        for (int i = 0; i < ringNames.length; i++) {
            int resId = Utils.getRingRes(ringNames[i]);
            RingInfo ringInfo = new RingInfo(resId, ringNames[i], false);
            _ringInfoList.add(ringInfo);
            // Read on each pass, with Ring01 as the default. A stored name that matches none of
            // the four leaves every entry unchecked.
            String ring = Settings.get(Const.KEY_RING_NAME, Const.Ring01);
            if (ring.equals(ringNames[i])) {
                ringInfo.setCheck(true);
            }
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Back presses and outside touches cancel the dialog, which also ends in dismiss, so sound
        // stops on those paths too.
        Mp3.stop();
    }

    @Override
    public void show() {
        super.show();
    }

    public void settingDialogPostion(Activity activity) {

        Window dialogWindow = getWindow();
        WindowManager m = activity.getWindowManager();
        Display d = m.getDefaultDisplay();
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        Point size = new Point(0, 0);
        d.getSize(size);
        // Width and height are 60% of the display and the top-left corner sits at 20%, which
        // leaves equal margins. Example: 1080 x 1920 gives 648 x 1152 at (216, 384).
        p.width = (int) (size.x * 0.6);
        p.height = (int) (size.y * 0.6);
        p.x = (int) (size.x * 0.2);
        p.y = (int) (size.y * 0.2);
        dialogWindow.setGravity(Gravity.LEFT | Gravity.TOP);
        dialogWindow.setAttributes(p);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_ok:
                //记录选择的铃声
                String ringName = _adapterRingList.getCurrenRings().getName();
                Settings.set(Const.KEY_RING_NAME, ringName);
                // _tvRingName must be set through set_tvRingName before OK is pressed, since the
                // constructor never assigns it.
                _tvRingName.setText(ringName);
                Mp3.stop();
                dismiss();
                break;
            case R.id.rl_cancel:
                Mp3.stop();
                dismiss();
                break;
            default:
                break;
        }
    }
}
