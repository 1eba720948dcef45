/*
 * Shows the list of maps from Adapter_mapList and, on OK, stores the adapter's _selectedMapName
 * under the map-choice key before closing. Only OK saves; closing the dialog any other way leaves
 * the stored choice as it was.
 */
package cn.dalbenor.ala.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import cn.dalbenor.ala.R;
import cn.dalbenor.ala.adpter.Adapter_mapList;
import cn.dalbenor.ala.data.Const;
import cn.dalbenor.ala.utils.Settings;

public class Dialog_select_map extends Dialog {


    Context _context;
    Adapter_mapList _adapter;

    public Dialog_select_map(Context context) {
        super(context, R.style.public_dialog_style);
        _context = context;

        setContentView(R.layout.view_select_map);

        _adapter = new Adapter_mapList(context);

        ListView list = ((ListView) findViewById(R.id.lv_maps));

        list.setAdapter(_adapter);

        findViewById(R.id.rl_ok).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Settings.set(Const.KEY_MAP_CHOOSE, _adapter._selectedMapName);
                dismiss();
            }
        });
    }
}
