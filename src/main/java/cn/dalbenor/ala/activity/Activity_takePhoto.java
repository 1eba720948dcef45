/*
 * Full-screen camera screen that shows a live preview and saves a photo when a button is tapped or
 * when the tag whose MAC came in the intent sends an alert. The camera is opened by startPreview
 * from surfaceCreated, and stopPreview releases it on pause or when the surface goes away.
 * _cameraIndex decides which camera startPreview opens. A shot runs autofocus, plays a shutter
 * sound and takes the picture; OnPictureTaken then decodes and writes it to the photo folder a
 * second later and asks the media scanner to index it. MainService's find-phone mode is off while
 * this screen is in front.
 */
package cn.dalbenor.ala.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import cn.dalbenor.ala.MainService;
import cn.dalbenor.ala.R;
import cn.dalbenor.ala.data.Const;
import cn.dalbenor.ala.utils.Mp3;
import cn.dalbenor.lib.PathHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Activity_takePhoto extends Activity_base implements SurfaceHolder.Callback, OnClickListener{
	Context mContext = this;
	Button _bnTakePhoto;
	SurfaceHolder _surfaceHolder;
	SurfaceView _svCameraPreview;
	Camera _camera;
	/**
	 * The starting value 1 is replaced in onCreate by selectBackCamera before any camera is
	 * opened.
	 */
	int _cameraIndex = 1;
	
	String _tagMac;
	String _tagName;
	
	Toast toast;
	ImageView _ivTakePhoto;
	ImageView back;
	ImageView iv_selectCamera;
	ImageView iv_selectFlashLight;
	ImageView iv_imageCategory;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without these extras both fields fall back to the fixed string "LOVE", which onTagData
		// then compares against incoming tag addresses.
		_tagMac = getIntent().hasExtra(Const.KEY_DEVICES_MAC)?getIntent().getStringExtra(Const.KEY_DEVICES_MAC):"LOVE";
		_tagName = getIntent().hasExtra(Const.KEY_DEVICES_NAME)?getIntent().getStringExtra(Const.KEY_DEVICES_NAME):"LOVE";
		
		// Window features must be requested before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);//防止横竖屏切换
	    
		this.setContentView(R.layout.activity_camera);
		initView();
		_ivTakePhoto.setVisibility(View.INVISIBLE);
		// The camera is opened later, in surfaceCreated, once the preview surface exists. If no
		// back camera exists, the first camera (index 0) is used.
		selectBackCamera();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Find-phone is turned off while the camera is shown; onPause turns it back on.
		if(MainService.getInstance()!=null)MainService.getInstance().EnableFindPhone(false);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(MainService.getInstance()!=null)MainService.getInstance().EnableFindPhone(true);
		
		// The camera is released on pause so it can be opened again later; Camera.open fails on a
		// camera that is still held.
		stopPreview();
	}
	
	void initView(){
		back = (ImageView) findViewById(R.id.iv_back);
		iv_selectCamera=(ImageView) findViewById(R.id.iv_selectCamera);
		iv_selectCamera.setOnClickListener(this);
		iv_selectCamera.setVisibility(View.INVISIBLE);
		iv_selectFlashLight=(ImageView) findViewById(R.id.iv_selectFlashLight);
		iv_selectFlashLight.setOnClickListener(this);
		iv_imageCategory=(ImageView) findViewById(R.id.iv_imageCatagory);
		_svCameraPreview = (SurfaceView) findViewById(R.id.surfaceView);
		_surfaceHolder = _svCameraPreview.getHolder();
		_surfaceHolder.addCallback(this);
		// Push buffers were required for camera preview on older Android versions; newer versions
		// ignore this setting.
		_surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		_bnTakePhoto = (Button)findViewById(R.id.btn_recordVideo);
		_bnTakePhoto.setBackgroundResource(R.drawable.button_paizhao_dianji);
		_bnTakePhoto.setOnClickListener(this);
		
		_ivTakePhoto = (ImageView)findViewById(R.id.iv_takePhoto);
		_ivTakePhoto.setImageResource( R.drawable.xiangji);
		_ivTakePhoto.setOnClickListener(this);
		
		findViewById(R.id.tv_time).setVisibility(View.INVISIBLE);
		
		back.setOnClickListener(this);
	}
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	void changeCamera(){
		// Cycles through the cameras: with 2 cameras, index 1 becomes 2, which is >= 2, so it
		// wraps to 0.
		_cameraIndex++;
		if(_cameraIndex >= Camera.getNumberOfCameras())
			_cameraIndex = 0;
		
		// A camera must be released before another is opened, so the stop comes before the start.
		stopPreview();
		startPreview();
	}
	
	int _orientationDisplay = 90;
	void adjustCameraOrientationForDisplay(){
		Camera.CameraInfo info = new Camera.CameraInfo(); 
        Camera.getCameraInfo(_cameraIndex, info);
        
        // Both the back and the front camera get 90 degrees, which matches the locked portrait
        // display.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
        	_orientationDisplay = 90;
        }else if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
        	_orientationDisplay = 90;
        }
		_camera.setDisplayOrientation(_orientationDisplay);	
	}

	/**
	 * Returns the index of the first back-facing camera, or -1 when there is none.
	 */
	int getBackCameraIndex(){
		int index = -1;
		for(int i=0; i<Camera.getNumberOfCameras(); i++){
			Camera.CameraInfo info = new Camera.CameraInfo(); 
			Camera.getCameraInfo(i, info);
			if(info.facing == Camera.CameraInfo.CAMERA_FACING_BACK){
				index = i;
				break;
			}
		}
		return index;
	}
	
	void selectBackCamera(){
		_cameraIndex = Math.max(getBackCameraIndex(), 0);
	}
	
	/**
	 * Returns false when the camera cannot be opened or bound to the surface, and surfaceCreated
	 * then closes the screen. The orientation is set before the preview starts.
	 */
	boolean startPreview(){

		try{
			_camera = Camera.open(_cameraIndex);
		}catch(Exception ex){
			return false;
		}
		
		adjustCameraOrientationForDisplay();
		
		try{
			_camera.setPreviewDisplay(this._surfaceHolder);
		}catch(IOException ex){
			Toast.makeText(mContext, "_camera.setPreviewDisplay(_surfaceHolder)  failed", Toast.LENGTH_SHORT).show();;
			return false;
		}
		
		_camera.startPreview();
		return true;
	}
	
	void takePictrue(){
		// The callback ignores the success flag, so the picture is taken whether or not focus
		// succeeded.
		_camera.autoFocus(new AutoFocusCallback() {
			@Override
			public void onAutoFocus(boolean success, Camera camera) {
				Mp3.play(R.raw.camera_click, false);
				// Only the JPEG callback is given; the shutter and raw callbacks are null.
				camera.takePicture(null,null,OnPictureTaken);
			}
		});
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		this._surfaceHolder = holder;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		this._surfaceHolder = holder;
		if(!startPreview()){
			this.finish();
		}
	}

	void stopPreview(){
		// Because of the null check, a second call, for example from surfaceDestroyed after
		// onPause, does nothing.
		if(_camera != null){
			_camera.stopPreview();
			_camera.release();
			_camera = null;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		stopPreview();
		_svCameraPreview = null;
	}
	
	Camera.PictureCallback OnPictureTaken = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(final byte[] data, Camera camera) {
			
			// The preview is stopped here and restarted at the end of this callback, so live view
			// returns while the save is still pending.
			_camera.stopPreview();
			
			// Decoding and saving are posted to the main looper 1000 ms later; the final data
			// array is captured for that runnable.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					Bitmap bmp = null;
					try{
						bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
						// decodeByteArray returns null on bad data instead of throwing, so null is
						// turned into an exception and one catch handles both cases.
						if(bmp == null) throw new IllegalArgumentException("not an image");
					}catch(Exception ex){
						if(bmp != null) bmp.recycle();
						Toast.makeText(mContext, "decode photo data failed !", Toast.LENGTH_SHORT).show();
						return;
					}
					if(_cameraIndex == getBackCameraIndex()){
					}
					
					try{
						// The file name is the current time in milliseconds, placed in
						// PathHelper's photo folder.
						String filepath = PathHelper.getPhotoFolderPath()+"/"+(System.currentTimeMillis())+".png";
						File file = new File(filepath);
						// try-with-resources closes the stream even when compress fails; a false
						// result from compress becomes an IOException, which the outer catch
						// reports with a toast.
						try(BufferedOutputStream oStream = new BufferedOutputStream(new FileOutputStream(file))){
							if(!bmp.compress(Bitmap.CompressFormat.JPEG, 100, oStream)) throw new IOException("photo not written");
							oStream.flush();
						}
						bmp.recycle();
						
						//let the media scanner pick up the new photo
						Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			            Uri uri = Uri.fromFile(file);
			            intent.setData(uri);
			            mContext.sendBroadcast(intent);
					}catch(Exception ex){
						Toast.makeText(mContext, "save photo failed !", Toast.LENGTH_SHORT).show();
					}
				}
			}, 1000);
			
			_camera.startPreview();
		}
	};
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.iv_back:
			this.finish();
			break;
		case R.id.iv_selectFlashLight:
			iv_selectFlashLight.setImageResource(R.drawable.shanguangdeng_guanbi);
			break;
			
		case R.id.iv_selectCamera:
			changeCamera();
			break;
		case R.id.btn_recordVideo:
		case R.id.iv_takePhoto:
			// takePictrue returns as soon as focus is requested, so the icon is re-enabled before
			// the photo is taken; any exception from autoFocus is swallowed here.
			_ivTakePhoto.setEnabled(false);
			try{
				takePictrue();
			}catch(Exception ex){
			}
			_ivTakePhoto.setEnabled(true);
			break;
		}
		
	}
	
	long _tmLastTagData = 0;
	@Override
	public void onTagData(String tagAddress, byte[] data_bytes, String data_string) {
		super.onTagData(tagAddress, data_bytes, data_string);
		// The address is compared ignoring case, while the data string must match exactly.
		if(tagAddress.equalsIgnoreCase(_tagMac) &&data_string.equals("Alert=True")){
			// Alerts are spaced at least 500 ms apart: alerts at 1000 and 1600 fire, but one at
			// 1300 is ignored. The time is stored only when an alert fires.
			if(System.currentTimeMillis()-_tmLastTagData > 500){
				_ivTakePhoto.performClick();
				_tmLastTagData = System.currentTimeMillis();
			}
		}
	}
	public void showMsg(String message){
		// A single Toast is reused; cancelling it first makes the new text replace any message
		// still showing.
		if(toast==null){
			toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		}else{
			toast.cancel();
			toast.setText(message);
		}
		toast.show();
	}
	
}
