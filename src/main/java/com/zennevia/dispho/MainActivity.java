/*
 * Runs a camera screen: a SurfaceView preview driven by CameraCallback, plus on-screen buttons and
 * hardware keys for capture, zoom, camera switching, flash and photo/video mode, and a dialog for
 * choosing picture or video size. Input handlers set shared flags (isCaptureIdle, isRecordModel,
 * isLongPress, saved) and post messages to mHandler. mHandler starts and stops recording, scans
 * saved files, refreshes the thumbnail and repeats zoom steps during a long press. Camera id,
 * chosen sizes and the last thumbnail path persist through SharePreferenceUtil. initView must run
 * before initData, because initData reads mCallback, the thumbnail size and the image views;
 * initData then runs again on every resume.
 */
package com.zennevia.dispho;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.hardware.SensorManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore.Images;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zennevia.dispho.adpter.NavDrawerItem;
import com.zennevia.dispho.adpter.NavDrawerListAdapter;
import com.zennevia.dispho.dataBase.SharePreferenceUtil;
import com.zennevia.dispho.utils.CameraHardwareException;
import com.zennevia.dispho.utils.L;
import com.zennevia.dispho.view.SettingPopuWindow;
import com.zennevia.dispho.view.SettingPopuWindow.OnPopuWindowListen;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends Activity implements OnClickListener,
		OnPopuWindowListen, OnTouchListener {
	/**
	 * Ratios compared against roundToTwoDecimals output, so each is rounded to two decimals: 1920/1080
	 * gives 1.78 and 640/480 gives 1.33.
	 */
	public static final double[] ratioPict = { 1.78, 1.33, 1.5 };
	/**
	 * Labels matched to ratioPict by index and stored in each size item, so both arrays must keep
	 * the same length and order.
	 */
	public static final String[] ratioStr = { "(16:9)", "(4:3)", "(3:2)" };
	 
	private ImageView mTakePictureIV, mPhotoIV, mRecordIV;
	private Button mSettingBt, mFlashBt, mAddFocusBt, mCutFocusBt,
			mSwitchBt;
	private LinearLayout op_parent_layout, Image_parent_layout;
	/**
	 * False while a photo request is pending; takePhoto refuses to start another until mHandler
	 * receives any message and resets it.
	 */
	private boolean saved = true;
	/**
	 * Set to false when capture starts and back to true by mHandler; the zoom and camera-switch
	 * keys are ignored while it is false.
	 */
	public boolean isCaptureIdle = true;
	/**
	 * Written by the UI thread and read by the long-press zoom threads started in mHandler, hence
	 * volatile.
	 */
	private volatile boolean isLongPress = false;

	/**
	 * The message "what" codes that mHandler switches on; the two long-press codes are also
	 * removed from its queue on key or touch release.
	 */
	public final static int PICTURE_MESSAGE_SAVE_SUCCESS = 0;
	public final static int PICTURE_MESSAGE_SAVE_FAILURE = 1;
	public final static int RECORD_MESSAGE_SAVE_SUCCESS = 2;
	public final static int RECORD_MESSAGE_SAVE_FAILURE = 3;
	public final static int RECORD_START_MESSAGE = 4;
	public final static int RECORD_STOP_MESSAGE = 5;
	public final static int LONG_PRESS_ZOOM_ADD = 6;
	public final static int LONG_PRESS_ZOOM_CUT = 7;
	public final static int SWITCH_RECORD_MODEL = 8;
	/**
	 * True means video mode: the shutter records instead of taking a photo.
	 */
	public boolean isRecordModel = true;

	/**
	 * These ids match the values passed to setFlashModel by the flash popup.
	 */
	private final int FLASH_MODE_AUTO = 0;
	private final int FLASH_MODE_ON = 1;
	private final int FLASH_MODE_OFF = 2;
	private int mFlashMode = FLASH_MODE_AUTO; 
	public static onOrientationChangedCamera mOrientationCamera;
	public static onChangeRatioListener mRatioCamera;

	private int zoomBarValues = 0;
	/**
	 * Zoom index sent to the camera, kept between 0 and iMaxZoom by addZoom and cutZoom.
	 */
	private int iCurrentZoom = zoomBarValues;
	/**
	 * Stays 0 when the camera reports no zoom support, so addZoom then clamps every step to 0.
	 */
	private int iMaxZoom = 0;
	private Chronometer mChronometer = null;
	public String mCurrentPath = null;
	public Bitmap mImageThumb = null;
	/**
	 * Width and height of the currently chosen size, parsed from stored text in showRatioDialog;
	 * this one array serves both picture and video sizes.
	 */
	public int[] PicSize = { 1920, 1080 };
	private Camera mCamera;
	ListView mRatioLV;
	SharePreferenceUtil mShare;
	private CameraCallback mCallback;
	public SettingPopuWindow mSettingPopuView, mFlashPopuView;
	/**
	 * Thumbnail bounds taken from the ic_package drawable, so a generated thumbnail matches the
	 * placeholder icon's size.
	 */
	private int mThumbWidth, mThumbHeight;

	private SurfaceView mSurfaceView;
	private SurfaceHolder mSurHolder;
	private ToneGenerator tone;
	private Dialog mRatioDialog;
	private ArrayList<NavDrawerItem> mNavDrawerItems;
	private NavDrawerListAdapter mAdapter;
	private View mOperaView;
	private static final int CAMERA_FACING_BACK = 0;
	private static final int CAMERA_FACING_FRONT = 1;

	@Override
	public void onClick(View mView) {
		// Only the image views reach here; the buttons registered in initView use onTouch instead.
		switch (mView.getId()) {
		case R.id.op_switch_bt:
			switchCameraView();
			break;
		case R.id.op_setting_bt:
			// Setting and flash popups are blocked while recording so sizes and flash mode cannot
			// change mid-record.
			if (!mCallback.isRecordRunning) {
				if (mSettingPopuView != null && !mSettingPopuView.isShowing()) {
					L.v(mShare.getPicSize() + "&&op_setting_bt&&"
							+ mShare.getVideoSize());
					mSettingPopuView.showPopu(mSettingBt);
					mSettingPopuView.setPicRatio(mShare.getPicSize());
					mSettingPopuView.setVideoRatio(mShare.getVideoSize());
				} else {
					if (mSettingPopuView != null) {
						mSettingPopuView.dismiss();
					}
				}
			}
			break;
		case R.id.op_flash_bt:
			if (!mCallback.isRecordRunning) {
				if (mFlashPopuView != null && !mFlashPopuView.isShowing()) {
					mFlashPopuView.showFlashPopu(mFlashBt);
					mFlashBt.setVisibility(View.INVISIBLE);
				}
			}
			break;
		case R.id.op_add_focus_bt:
			if (isCaptureIdle) {
				addZoom();
			}
			break;
		case R.id.op_cut_focus_bt:
			if (isCaptureIdle) {
				cutZoom();
			}
			break;
		case R.id.op_photo_IV:
			if (!mCallback.isRecordRunning) {
				showThumbPicture();
			}
			break;
		case R.id.op_takePicture_IV:
			// Cleared before branching; mHandler sets it back once the photo or recording result
			// arrives.
			isCaptureIdle = false;
			if (isRecordModel) {
				takeRecord();
			} else {
				takePhoto();
			}

			break;
		case R.id.op_record_IV:
			if (!mCallback.isRecordRunning) {
				switchRecordModel();
			}
			break;
		default:
			break;
		}

	}

	// Keys 1/2 and the volume keys zoom, 3 switches camera, 4 toggles photo/video mode
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean final_boolean;
		if ((keyCode == KeyEvent.KEYCODE_2)
				&& (event.getRepeatCount() == 0)) {
			if (isCaptureIdle && !mCallback.isRecordRunning) {
				isLongPress = true;
				cutZoom();
				sendMsg(LONG_PRESS_ZOOM_CUT, 1);

			}
			final_boolean = true;
		} else if ((keyCode == KeyEvent.KEYCODE_1)
				&& (event.getRepeatCount() == 0)) {
			if (isCaptureIdle && !mCallback.isRecordRunning) {
				isLongPress = true;
				addZoom();
				sendMsg(LONG_PRESS_ZOOM_ADD, 1);
			}
			final_boolean = true;
		} else if ((keyCode == KeyEvent.KEYCODE_3)
				&& (event.getRepeatCount() == 0)) {
			if (isCaptureIdle && !mCallback.isRecordRunning) {
				switchCameraView();
			}
			final_boolean = true;
		} else if ((keyCode == KeyEvent.KEYCODE_4)
				&& (event.getRepeatCount() == 0)) {
			if (isCaptureIdle) {
				mTakePictureIV.requestFocus();
				if (!mCallback.isRecordRunning) {
					switchRecordModel();
				}
			}
			final_boolean = true;
		} else if ((keyCode == KeyEvent.KEYCODE_ENTER)
				&& (event.getRepeatCount() == 0)) {
			L.v("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&");
			final_boolean = true;

		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// mExitTime starts at 0, so the first Back press always shows the toast; a second
			// press within 2000 ms finishes the activity.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(this, getResources().getString(R.string.press_again_exit),
						Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				finish();
			}

			final_boolean = true;
		} else if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
				&& (event.getRepeatCount() == 0)) {
			if (isCaptureIdle && !mCallback.isRecordRunning) {
				isLongPress = true;
				cutZoom();
				sendMsg(LONG_PRESS_ZOOM_CUT, 1);

			}
			final_boolean = true;
		} else if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP)
				&& (event.getRepeatCount() == 0)) {
			if (isCaptureIdle && !mCallback.isRecordRunning) {
				isLongPress = true;
				addZoom();
				sendMsg(LONG_PRESS_ZOOM_ADD, 1);
			}
			final_boolean = true;
		} else {
			final_boolean = super.onKeyDown(keyCode, event);
		}
		return final_boolean;
	}

	/**
	 * Time of the last Back press that showed the exit toast.
	 */
	private long mExitTime;

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent mEvent) {
		// Releasing a zoom key ends the repeat loop and cancels a long-press message that has not
		// fired yet; every key-up is reported as handled.
		if ((keyCode == KeyEvent.KEYCODE_2)) {
			isLongPress = false;
			mHandler.removeMessages(LONG_PRESS_ZOOM_CUT);
		} else if ((keyCode == KeyEvent.KEYCODE_1)) {
			isLongPress = false;
			mHandler.removeMessages(LONG_PRESS_ZOOM_ADD);
		} else if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
			isLongPress = false;
			mHandler.removeMessages(LONG_PRESS_ZOOM_CUT);
		} else if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
			isLongPress = false;
			mHandler.removeMessages(LONG_PRESS_ZOOM_ADD);
		}

		return true;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display on for as long as this window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		L.v("%%%%%%%%%%%oncreate");
		setContentView(R.layout.main_camera_bt);

		initView();
		initData();

	}

	public void initData() {
		// Recreated on every call, because onResume also runs initData.
		mShare = new SharePreferenceUtil(this);
		if (mCallback != null) {
			iCurrentZoom = mCallback.getCurrentZoom();
		}
		String path = mShare.getThumbPath();
		L.v(path + "%%%%%%%%%%+initData");
		// The stored path's extension picks the thumbnail kind; a path with any other extension
		// leaves mImageThumb unchanged.
		if (path != null && path.endsWith(".jpg")) {
			mImageThumb = mCallback.getImageThumbnail(path, mThumbWidth,
					mThumbHeight);
		} else if (path != null && path.endsWith(".mp4")) {
			mImageThumb = mCallback.getVideoThumbnail(path, mThumbWidth,
					mThumbHeight, Images.Thumbnails.MINI_KIND);
		}
		if (path == null) {
			mImageThumb = null;
		}
		// Forcing true and then toggling always leaves photo mode active, so each resume starts in
		// photo mode with the thumbnail refreshed.
		isRecordModel = true;
		switchRecordModel();
	}

	private void initView() {
		mOperaView = findViewById(R.id.camera_opera_layout);

		// The buttons get touch listeners rather than click listeners so that ACTION_DOWN can
		// start a long-press zoom.
		mFlashBt = (Button) mOperaView.findViewById(R.id.op_flash_bt);
		mFlashBt.setOnTouchListener(this);
		mSettingBt = (Button) mOperaView.findViewById(R.id.op_setting_bt);
		mSettingBt.setOnTouchListener(this);
		mSwitchBt = (Button) mOperaView.findViewById(R.id.op_switch_bt);
		mSwitchBt.setOnTouchListener(this);
		mAddFocusBt = (Button) mOperaView.findViewById(R.id.op_add_focus_bt);
		mAddFocusBt.setOnTouchListener(this);
		mCutFocusBt = (Button) mOperaView.findViewById(R.id.op_cut_focus_bt);
		mCutFocusBt.setOnTouchListener(this);
		mTakePictureIV = (ImageView) mOperaView
				.findViewById(R.id.op_takePicture_IV);
		mTakePictureIV.setOnClickListener(this);
		mRecordIV = (ImageView) mOperaView.findViewById(R.id.op_record_IV);
		mRecordIV.setOnClickListener(this);
		mPhotoIV = (ImageView) mOperaView.findViewById(R.id.op_photo_IV);
		mPhotoIV.setOnClickListener(this);
		op_parent_layout = (LinearLayout) mOperaView
				.findViewById(R.id.op_parent_layout);
		Image_parent_layout = (LinearLayout) mOperaView
				.findViewById(R.id.image_parent_layout);
		mChronometer = (Chronometer) mOperaView.findViewById(R.id.op_record_time);
		mThumbWidth = getResources().getDrawable(R.drawable.ic_package)
				.getMinimumWidth();
		mThumbHeight = getResources().getDrawable(R.drawable.ic_package)
				.getMinimumHeight();
		// Creates mCallback, which the popups and later handlers depend on.
		initSurfaceView();
		initSettingPopuView();
		initFlashPopuView();
		mSettingPopuView.setListen(this);
		mFlashPopuView.setListen(this);
		initOrientation();
	}

	MyOrientationEventListener myOrientationEventListener;

	public void initOrientation() {
		myOrientationEventListener = new MyOrientationEventListener(this,
				SensorManager.SENSOR_DELAY_NORMAL);
		// The listener is enabled only when the device has a sensor that can report orientation.
		if (myOrientationEventListener.canDetectOrientation()) {
			myOrientationEventListener.enable();
		}
	}

	class MyOrientationEventListener extends OrientationEventListener {
		public MyOrientationEventListener(Context context, int rate) {
			super(context, rate);

		}

		// Snaps the sensor angle to 0/90/180/270; angles outside the snap windows are ignored
		@Override
		public void onOrientationChanged(int mOrientation) {
			// OrientationEventListener reports -1 when the device lies flat; that value falls
			// outside 10..350 and so reports 0. Angles between the windows, such as 45, report
			// nothing.
			if ((mOrientation <= 350) && (mOrientation >= 10)) {
				if ((mOrientation > 80) && (mOrientation < 100)) {
					if (mOrientationCamera != null) {
						mOrientationCamera.OnOrientationCamera(90);
					}
				} else if ((mOrientation > 170) && (mOrientation < 190)) {
					if (mOrientationCamera != null) {
						mOrientationCamera.OnOrientationCamera(180);
					}
				} else if ((mOrientation > 260) && (mOrientation < 280)) {
					if (mOrientationCamera != null) {
						mOrientationCamera.OnOrientationCamera(270);
					}
				}
			} else if (mOrientationCamera != null) {
				mOrientationCamera.OnOrientationCamera(0);
			}
		}
	}

	private void initSurfaceView() {
		L.v("%%%%%%%%%%%initSurfaceView%%%%%%%%%%%%%%");
		mSurfaceView = (SurfaceView) findViewById(R.id.camera_preview_sview);
		mSurHolder = mSurfaceView.getHolder();
		mCallback = new CameraCallback(this);
		mSurHolder.addCallback(mCallback);
		mCamera = mCallback.getCamera();
		mSurfaceView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View sView, MotionEvent mEvent) {
				if (mEvent.getAction() == MotionEvent.ACTION_UP) {
					// Tap-to-focus works only on the back camera, when not recording, and outside
					// the control strips on the right and bottom. For example, with a 1280 px wide
					// display and a 200 px op_parent_layout, taps with x > 1080 are ignored.
					if (mShare.getCameraId() == CAMERA_FACING_BACK
							&& !mCallback.isRecordRunning
							&& !(mEvent.getX() > getWindowManager()
									.getDefaultDisplay().getWidth()
									- op_parent_layout.getWidth())
							&& !(mEvent.getY() > getWindowManager()
									.getDefaultDisplay().getHeight()
									- Image_parent_layout.getHeight())) {
						View view = findViewById(R.id.main_view);
						mCallback.autoFocus(view, mEvent);

					}
				}
				return true;
			}

		});

		int cameraNumber = mCallback.getNumberOfCameras();
		// With one camera or none there is nothing to switch to, so the switch button is removed
		// from the layout.
		if (cameraNumber <= 1) {
			mSwitchBt.setVisibility(View.GONE);
		}
		if (!mCallback.isSupportedFlashMode()) {
			mFlashBt.setVisibility(View.GONE);
		}
		// iMaxZoom is read only when zoom is supported; otherwise both zoom buttons are disabled.
		if (mCallback.isSupportedZoom()) {
			iMaxZoom = mCallback.getMaxZoom();
			mAddFocusBt.setEnabled(true);
			mCutFocusBt.setEnabled(true);
		} else {
			mAddFocusBt.setEnabled(false);
			mCutFocusBt.setEnabled(false);
		}

	}

	public void initSettingPopuView() {
		// The second argument selects the popup variant: 1 for the settings popup, 2 for the
		// flash-mode popup.
		mSettingPopuView = new SettingPopuWindow(this, 1);
		mSettingPopuView.setContentView(R.layout.setting_popu_view);
	}

	public void initFlashPopuView() {
		mFlashPopuView = new SettingPopuWindow(this, 2);
		mFlashPopuView.setContentView(R.layout.flash_model_popu_view);
	}

	@Override
	protected void onPause() {
		try {
			// Ends any running recording before the activity leaves the foreground.
			mCallback.stopRecord();
		} catch (CameraHardwareException e) {
			e.printStackTrace();
		}


		super.onPause();
	}

	@Override
	protected void onStop() {

		super.onStop();
	}

	@Override
	protected void onResume() {
		initData();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Releases the camera and stops orientation callbacks so they no longer reach
		// mOrientationCamera.
		mCallback.closeCamera();
		myOrientationEventListener.disable();
		super.onDestroy();
	}

	@Override
	public void showPopuWindow() {

	}

	@Override
	public void setPicRatio() {
		L.v("show---------------");
		showRatioDialog(false);
	}

	@Override
	public void setPicContinue() {

	}

	/**
	 * Builds a list of supported sizes whose aspect ratio is 16:9, 4:3 or 3:2, marks the stored
	 * size as current, and saves the user's pick. isVideo chooses the video or the picture size
	 * list.
	 */
	private void showRatioDialog(final boolean isVideo) {
		mRatioDialog = new Dialog(this);
		mRatioDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View mView = ((LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.ratio_listview, null);
		mRatioLV = (ListView) mView.findViewById(R.id.ratio_listview);
		TextView mTitle = (TextView) mView.findViewById(R.id.ratio_title);
		mNavDrawerItems = new ArrayList<NavDrawerItem>();
		List<Size> sizeList;
		if (isVideo) {
			if (mShare.getVideoSize() != null) {
				// A stored size such as "1920x1080(16:9)" splits on "x" into "1920" and
				// "1080(16:9)", and the second part splits on "(" to give 1080. A null stored size
				// keeps the previous PicSize.
				PicSize[0] = Integer.parseInt(mShare.getVideoSize().split("x")[0]);
				PicSize[1] = Integer.parseInt(mShare.getVideoSize().split("x")[1]
						.split("\\(")[0]);
			}
			sizeList = mCallback.getRecordSizeList();
			mTitle.setText(R.string.setting_video_ratio);
		} else {
			if (mShare.getPicSize() != null) {
				PicSize[0] = Integer.parseInt(mShare.getPicSize().split("x")[0]);
				PicSize[1] = Integer.parseInt(mShare.getPicSize().split("x")[1]
						.split("\\(")[0]);
			}
			sizeList = mCallback.getPictureSizeList();
			mTitle.setText(R.string.setting_pictrue_ratio);
		}

		if (sizeList != null) {
			L.v(PicSize[0] + "&&&&&&&&&&" + PicSize[1] + "$$$$"
					+ sizeList.size());
			mNavDrawerItems.clear();
			// Keep only sizes between 640 and 4000 px whose aspect ratio is one of ratioPict
			for (Size size : sizeList) {
				boolean isCurrent = false;
				if ((PicSize[0] == size.width)
						&& (PicSize[1] == size.height)) {
					isCurrent = true;
				} else {
					isCurrent = false;
				}
				// For example, 1280x720 gives 1.777…, which rounds to 1.78 and is listed as
				// (16:9), while 640x480 fails width > 640 and is skipped.
				if (size.width < 4000 && size.height < 4000
						&& size.width > 640) {
					double ratio = roundToTwoDecimals((float) size.width / size.height);
					for (int i = 0; i < ratioPict.length; i++) {
						if (ratio == ratioPict[i]) {
							mNavDrawerItems.add(new NavDrawerItem(size,
									isCurrent, ratioStr[i]));
							break;
						}
					}
				}
			}
			mAdapter = new NavDrawerListAdapter(this, mNavDrawerItems);
			mRatioLV.setAdapter(mAdapter);
			mRatioLV.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						final int position, long id) {
					String mTitle = mNavDrawerItems.get(position).getTitle();
					// A picture pick is applied to the camera at once; a video pick is only stored
					// and shown in the popup. Both act only when a ratio listener is registered;
					// otherwise the click just closes the dialog.
					if (!isVideo) {
						if (mRatioCamera != null) {
							mCallback.setPictureSize(mNavDrawerItems.get(
									position).getmSize());
							mShare.setPicSize(mTitle);
							mSettingPopuView.setPicRatio(mTitle);
						}
					} else {
						if (mRatioCamera != null) {
							mSettingPopuView.setVideoRatio(mTitle);
							mShare.setVideoSize(mTitle);

						}
					}
					mRatioDialog.dismiss();
				}
			});

			mRatioDialog.setContentView(mView);
			Window dialogWindow = mRatioDialog.getWindow();
			dialogWindow.setLayout((int) getResources().getDimension(
					R.dimen.list_dialog_width), (int) getResources()
					.getDimension(R.dimen.list_dialog_height));
			mRatioDialog.show();
		} else {
			L.v("this is null----------------");
		}
	}

	@SuppressLint("DefaultLocale")
	public double roundToTwoDecimals(float value) {
		// Locale.US keeps the decimal point as '.', so parseDouble can read the result; for
		// example, 1.7777 becomes "1.78" and then 1.78.
		return Double.parseDouble(String.format(Locale.US, "%.2f", value));
	}

	/**
	 * Implementations are registered through the static setters below; they outlive any single
	 * activity instance because the fields are static.
	 */
	public interface onChangeRatioListener {
		void OnChangePicRatio(String picRatio);

		void onChangeVideoRatio(String videoRatio);
	}

	public interface onOrientationChangedCamera {
		/**
		 * Receives 0, 90, 180 or 270 from MyOrientationEventListener.
		 */
		void OnOrientationCamera(int orientation);
	}

	public static void setOrientationCamera(onOrientationChangedCamera mC) {
		mOrientationCamera = mC;
	}

	public static void setChangeRatioListener(onChangeRatioListener mC) {
		mRatioCamera = mC;
	}

	@Override
	public void setFlashModel(int flashModelId) {
		// The id goes to the camera first; only ids 0, 1 and 2 change the button icon.
		mCallback.SetFlashMode(flashModelId);
		if (flashModelId == FLASH_MODE_AUTO) {
			mFlashBt.setBackgroundResource(R.drawable.ic_flash_auto);
		} else if (flashModelId == FLASH_MODE_ON) {
			mFlashBt.setBackgroundResource(R.drawable.ic_flash_on);
		} else if (flashModelId == FLASH_MODE_OFF) {
			mFlashBt.setBackgroundResource(R.drawable.ic_flash_off);
		}
		mFlashPopuView.dismiss();
	}

	@Override
	public void setDismiss() {
		// Restores the flash button that was hidden when its popup opened.
		mFlashBt.setVisibility(View.VISIBLE);

	}

	@Override
	public void setVideoRatio() {
		showRatioDialog(true);

	}

	public void ScanFile(String Path) {
		Uri contentUri = Uri.fromFile(new File(Path));
		// Asks the media scanner to index the new file so galleries can show it.
		Intent mediaScanIntent = new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
		MainActivity.this.sendBroadcast(mediaScanIntent);

	}

	public void switchCameraView() {
		if (!mCallback.isRecordRunning) {
			// Flash is hidden for the front camera and shown again for the back one. The current
			// zoom is read before the switch so it can be carried over.
			boolean isBack = (mShare.getCameraId() == CAMERA_FACING_BACK);
			if (isBack) {
				mShare.setCameraId(CAMERA_FACING_FRONT);
				mFlashBt.setVisibility(View.GONE);
			} else {
				mShare.setCameraId(CAMERA_FACING_BACK);
				mFlashBt.setVisibility(View.VISIBLE);
			}
			iCurrentZoom = mCallback.getCurrentZoom();
			mCallback.switchCamera(mSurfaceView, false);
		}
	}

	public void recordTimer() {
		mChronometer.setVisibility(View.VISIBLE);
		// Resets the base to now so the timer counts from zero for each recording.
		mChronometer.setBase(SystemClock.elapsedRealtime());
		mChronometer.start();
		mTakePictureIV.setImageResource(R.drawable.ic_recording);
	}

	public void cancelRecord() {
		mChronometer.stop();
		mChronometer.setBase(SystemClock.elapsedRealtime());
		mChronometer.setVisibility(View.INVISIBLE);
		mTakePictureIV.setImageResource(R.drawable.ic_record);
	}

	public void takePhoto() {
		if (saved && !mCallback.isRecordRunning) {
			saved = false;
			View view = findViewById(R.id.main_view);
			// The focus point is the screen centre; the photo result comes back through mHandler,
			// which resets saved and isCaptureIdle.
			mCallback
					.autoFocusPicture(view, getWindowManager()
							.getDefaultDisplay().getWidth() / 2,
							getWindowManager().getDefaultDisplay().getHeight()/2, mHandler);
		}

	}

	public void takeRecord() {
		// Only the flag and the timer change here; the recorder itself is started or stopped when
		// mHandler processes the posted message.
		if (mCallback.isRecordRunning) {
			mCallback.isRecordRunning = false;
			cancelRecord();
			mHandler.sendEmptyMessage(RECORD_STOP_MESSAGE);

		} else {
			recordTimer();
			mCallback.isRecordRunning = true;
			mHandler.sendEmptyMessage(RECORD_START_MESSAGE);

		}

	}

	public void showThumbPicture() {
		if (mShare.getThumbPath() != null && !mCallback.isRecordRunning) {

			Intent intent = new Intent(MainActivity.this,
					ImageSwitcherActivity.class);
			// The viewer receives the last saved file path under "pic_path".
			intent.putExtra("pic_path", mShare.getThumbPath());
			startActivity(intent);
		}
	}

	public void switchRecordModel() {
		// Toggles the mode and swaps icons: in video mode the shutter shows the record icon and
		// the mode button shows the camera icon. The thumbnail falls back to ic_package when there
		// is none.
		if (!isRecordModel) {
			isRecordModel = true;
			mRecordIV.setImageResource(R.drawable.ic_takepicture);
			mTakePictureIV.setImageResource(R.drawable.ic_record);
			if (mImageThumb == null) {
				mPhotoIV.setImageResource(R.drawable.ic_package);
			} else {
				mPhotoIV.setImageBitmap(mImageThumb);
			}
			
		} else {
			isRecordModel = false;
			if (mImageThumb == null) {
				mPhotoIV.setImageResource(R.drawable.ic_package);
			} else {
				mPhotoIV.setImageBitmap(mImageThumb);
			}
			mTakePictureIV.setImageResource(R.drawable.ic_takepicture);
			mRecordIV.setImageResource(R.drawable.ic_record);
		}
	}

	public void addZoom() {
		if (!mCallback.isRecordRunning) {
			// Steps by 3 and clamps; for example, with iMaxZoom 30, 29 becomes 32 and is then
			// clamped to 30.
			iCurrentZoom += 3;
			if (iCurrentZoom >= iMaxZoom) {
				iCurrentZoom = iMaxZoom;
			}
			mCallback.setZoom(iCurrentZoom);
		}
	}

	public void cutZoom() {
		if (!mCallback.isRecordRunning) {
			// Steps down by 3 and stops at 0, so 2 becomes -1 and then 0.
			iCurrentZoom -= 3;
			if (iCurrentZoom <= 0) {
				iCurrentZoom = 0;
			}
			mCallback.setZoom(iCurrentZoom);
		}
	}

	@Override
	public boolean onTouch(View mView, MotionEvent mEvent) {
		L.v("&&&&&" + mEvent.getAction());
		// Buttons act on press, not release; the zoom buttons also schedule the long-press repeat.
		if (mEvent.getAction() == MotionEvent.ACTION_DOWN) {
			L.v("&&ACTION_DOWN&&&");
			switch (mView.getId()) {
			case R.id.op_switch_bt:
				switchCameraView();
				break;

			case R.id.op_setting_bt:
				if (!mCallback.isRecordRunning) {
					if (mSettingPopuView != null
							&& !mSettingPopuView.isShowing()) {
						L.v(mShare.getPicSize() + "&&op_setting_bt&&"
								+ mShare.getVideoSize());
						mSettingPopuView.setPicRatio(mShare.getPicSize());
						mSettingPopuView.setVideoRatio(mShare.getVideoSize());

						mSettingPopuView.showPopu(mSettingBt);
					} else {
						if (mSettingPopuView != null) {
							mSettingPopuView.dismiss();
						}
					}
				}
				break;
			case R.id.op_flash_bt:
				if (!mCallback.isRecordRunning) {
					if (mFlashPopuView != null && !mFlashPopuView.isShowing()) {
						mFlashPopuView.showFlashPopu(mFlashBt);
						mFlashBt.setVisibility(View.INVISIBLE);
					}
				}
				break;
			case R.id.op_add_focus_bt:
				if (isCaptureIdle) {
					isLongPress = true;
					addZoom();
					sendMsg(LONG_PRESS_ZOOM_ADD, mView.getId());
				}
				break;
			case R.id.op_cut_focus_bt:
				if (isCaptureIdle) {
					isLongPress = true;
					cutZoom();
					sendMsg(LONG_PRESS_ZOOM_CUT, mView.getId());
				}
				break;
			default:
				break;
			}

		} else if (mEvent.getAction() == MotionEvent.ACTION_UP) {
			// Any release ends a long press, but pending zoom messages are removed only when the
			// released view is a zoom button.
			isLongPress = false;
			L.v("&&&&&&ACTION_UP&&&&&" + isLongPress);
			if (mView.getId() == R.id.op_cut_focus_bt
					|| mView.getId() == R.id.op_add_focus_bt) {
				mHandler.removeMessages(LONG_PRESS_ZOOM_ADD);
				mHandler.removeMessages(LONG_PRESS_ZOOM_CUT);
			}
		}
		return true;
	}

	// Posts the message after the long-press timeout; the view id is unused
	public void sendMsg(int what, int viewId) {
		Message message = Message.obtain();
		message.what = what;
		mHandler.sendMessageDelayed(message,
				ViewConfiguration.getLongPressTimeout());
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs for every message, including zoom messages, so any message re-enables
			// takePhoto.
			saved = true;
			switch (msg.what) {
			case PICTURE_MESSAGE_SAVE_SUCCESS:
				ScanFile(mCallback.photo_path);
				mImageThumb = mCallback.getImageThumbnail(mCallback.photo_path,
						mThumbWidth, mThumbHeight);
				isRecordModel = true;
				switchRecordModel();
				isCaptureIdle = true;
				break;
			case PICTURE_MESSAGE_SAVE_FAILURE:
				isCaptureIdle = true;
				break;
			case RECORD_MESSAGE_SAVE_SUCCESS:
				isCaptureIdle = true;
				break;
			case RECORD_START_MESSAGE:
				// Recording starts only if the SD card check passes, on a worker thread after a 50
				// ms pause.
				if (mCallback.checkSDCard()) {
					new Thread() {
						public void run() {
							SystemClock.sleep(50);
							mCallback.startmediaRecorder();
						};
					}.start();
				}
				break;

			case RECORD_STOP_MESSAGE:
				try {
					mCallback.stopRecord();
					// With no output path nothing is scanned and the thumbnail stays as it was,
					// but isCaptureIdle is still re-enabled below.
					if (mCallback.photo_path != null) {
						ScanFile(mCallback.photo_path);
						mImageThumb = mCallback.getVideoThumbnail(
								mCallback.photo_path, mThumbWidth, mThumbHeight,
								Images.Thumbnails.MINI_KIND);
						isRecordModel = false;
						switchRecordModel();
					}
				} catch (CameraHardwareException e) {
					e.printStackTrace();
				}
				isCaptureIdle = true;

				break;
			case LONG_PRESS_ZOOM_ADD:
				// Keep zooming in while the key or button stays pressed
				new Thread(new Runnable() {
					public void run() {
						do {
							try {
								Thread.sleep(50);
								// Each step runs on the UI thread, as the other zoom and camera calls do.
								runOnUiThread(new Runnable() {
									public void run() {
										addZoom();
									}
								});
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} while (isLongPress);
					}
				}).start();

				break;
			case LONG_PRESS_ZOOM_CUT:
				// Same loop as LONG_PRESS_ZOOM_ADD but zooming out; do-while makes at least one
				// step even if the key was just released.
				new Thread(new Runnable() {
					public void run() {
						do {
							try {
								Thread.sleep(50);
								runOnUiThread(new Runnable() {
									public void run() {
										cutZoom();
									}
								});
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} while (isLongPress);
					}
				}).start();

				break;

			case RECORD_MESSAGE_SAVE_FAILURE:
				break;
			case SWITCH_RECORD_MODEL:
				// Toggles the mode, just as the mode button does.
				switchRecordModel();
				break;

			}
		}
	};

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean final_boolean;
		// ENTER key-down is consumed here before onKeyDown sees it. There is no repeat check, so
		// each auto-repeated key-down toggles recording or takes another photo.
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			isCaptureIdle = false;
			L.v("this is -----------------enter");
			if (isRecordModel) {
				takeRecord();
			} else {
				takePhoto();
			}
			final_boolean = true;
		} else {

			final_boolean = super.dispatchKeyEvent(event);
		}
		return final_boolean;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Logs the returned intent's action only; the result is not otherwise used.
		Log.v("hede", data.getAction() + "&&&&&&&&&&&&&&");
	}

}
