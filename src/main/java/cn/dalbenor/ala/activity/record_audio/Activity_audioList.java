/*
 * Lists recorded audio files by scanning the recorded-audio folder on a background AsyncTask and
 * showing the results in a ListView through Adapter_recordAudioList. onCreate builds the views and
 * the adapter first, then sets the folder path and starts the scan. The task's onPostExecute
 * refills the shared _fileInfoList in place and notifies the adapter. scanFile turns each file
 * into a MediaFileInfo, splitting names of the form tick&&date@@duration.wav into name, date and
 * duration.
 */
package cn.dalbenor.ala.activity.record_audio;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import cn.dalbenor.ala.R;
import cn.dalbenor.ala.activity.Activity_base;
import cn.dalbenor.ala.adpter.Adapter_recordAudioList;
import cn.dalbenor.ala.data.MediaFileInfo;
import cn.dalbenor.ala.widget.ActionBar;
import cn.dalbenor.lib.PathHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This activity is for displaying recorded audio file list.<br/>
 * The way to get these lists is to scan the recorded audio folder.<br/>
 */
public class Activity_audioList extends Activity_base {
	/*********************************************************
	 * ↓↓↓↓↓↓↓↓ SubClasses, Instances, and Other Object ↓↓↓↓↓↓↓↓↓
	 */
	ActionBar _actionBar;
	Adapter_recordAudioList _audioListAdapter;

    /*********************************************************
     * ↓↓↓↓↓↓↓↓ UI Controls ↓↓↓↓↓↓↓↓↓
     */
	ListView _lvRecords;

	/*********************************************************
	 * ↓↓↓↓↓↓↓↓ Private-Defined Instances and Other Objects ↓↓↓↓↓↓↓↓↓
	 */
    String _recordFileDir = "";
    /**
     * Shared between the adapter and the scan task; it is changed only on the UI thread in
     * onPostExecute, where it is cleared and refilled rather than replaced.
     */
    List<MediaFileInfo> _fileInfoList = new ArrayList<MediaFileInfo>();
    Context _context = this;

	/*********************************************************
	 * ↓↓↓↓↓↓↓↓ Methods ↓↓↓↓↓↓↓↓↓
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_list);

		// Must run before the scan starts, since onPostExecute notifies the adapter created here.
		initView();

		// Set before scanAsyncTaskFile because doInBackground reads this field on the worker
		// thread.
		_recordFileDir = PathHelper.getRecordedAudioFolderPath();
		scanAsyncTaskFile();
	}

    void initView() {
	    _actionBar = (ActionBar) findViewById(R.id.actionbar);
		// config actionbar
		_actionBar.setLeftGongOrVisibility(View.VISIBLE);
		_actionBar.setRightGongOrVisibility(View.GONE);
		_actionBar.setLeftImage(R.drawable.back);
		_actionBar.setTitle(mContext.getResources().getString(R.string.record_audio_audio_list));
		_actionBar.setLeftLayoutListenner(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                // back
				finish();
			}
		});

        _lvRecords = (ListView) findViewById(R.id.lv_records);
	    _audioListAdapter = new Adapter_recordAudioList(_fileInfoList, mContext);
        _lvRecords.setAdapter(_audioListAdapter);
    }

	void scanAsyncTaskFile() {
		AsyncTask<Integer, Integer, List<MediaFileInfo>> asyncTask = new AsyncTask<Integer, Integer, List<MediaFileInfo>>(){
			ProgressDialog dlg;
			@Override
			protected void onPreExecute() {
				// Shown on the UI thread before the scan begins and dismissed in onPostExecute
				// once the results arrive.
				dlg = ProgressDialog.show(Activity_audioList.this, "", "Loading file list");
				super.onPreExecute();
			}

			@Override
			protected List<MediaFileInfo> doInBackground(Integer... params) {
				// Runs off the UI thread; scanFile builds a fresh local list, so the adapter's
				// list is not touched here.
				return scanFile(_recordFileDir);
			}
			
			@Override
			protected void onPostExecute(List<MediaFileInfo> filesFound) {
				dlg.dismiss();
				super.onPostExecute(_fileInfoList); 
				// Clearing first drops the results of any earlier scan, so each file appears only
				// once.
				_fileInfoList.clear();
                _fileInfoList.addAll(filesFound);
                _audioListAdapter.notifyDataSetChanged();
			}
		};
		asyncTask.execute(0);
	}
	
	List<MediaFileInfo> scanFile(String fileDir) {
        List<MediaFileInfo> mListMediaFile = new ArrayList<MediaFileInfo>();
        File file = new File(fileDir);
        MediaFileInfo mediaFile = null;
        String date = "2015-5-7";
        String filePath = null;
        String fileName = null;
        String longTime = "9:14";
        // listFiles returns null when the path does not exist or is not a directory; an empty list
        // is then returned and the list view shows nothing.
        if (file.listFiles() == null) {
        	return mListMediaFile;
        }
        for (File f : file.listFiles()) {
            // file names look like <tick>&&<date>@@<duration>.wav
            if (f.getPath().contains("&&") && f.getPath().contains("@@")) {
                filePath = f.getPath();
                // Example: for the path /rec/1431&&D@@1:5.wav the name becomes 1431.wav, the date
                // D and the duration 1:5; the text between the last slash and && is the recording
                // start tick.
                fileName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.indexOf("&&")) + ".wav";
                // A file without the "&&" and "@@" markers, such as an interrupted recording,
                // gets an empty date and duration in the else branch below.
                date = filePath.substring(filePath.indexOf("&&") + 2, filePath.indexOf("@@"));
                longTime = filePath.substring(filePath.indexOf("@@") + 2, filePath.indexOf(".wav"));
            } else {
                filePath = f.getPath();
                fileName = f.getName();
                date = "";
                longTime = "";
            }
            mediaFile = new MediaFileInfo(date, filePath, fileName, longTime);
            mListMediaFile.add(mediaFile);
        }
        return mListMediaFile;
    }
}
