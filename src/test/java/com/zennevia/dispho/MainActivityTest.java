/*
 * Drives MainActivity and its CameraCallback under Robolectric, with shadowed cameras, recorder,
 * storage and looper, and checks each user action by what reaches the camera, the recorder and the
 * stored settings. setUp registers two cameras and mounted storage. Each test then edits camera
 * parameters or settings before start(), which launches the activity and fires surfaceCreated so
 * the preview runs. The helpers deliver clicks, touches and keys, then idle the main looper so
 * posted work and handler messages finish before the assertions. Recording is polled for, because
 * the recorder appears asynchronously.
 */
package com.zennevia.dispho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.zennevia.dispho.dataBase.SharePreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private CameraCallback callback;
	private SharePreferenceUtil share;

	@Before
	public void setUp() {
		// Two cameras by default, so the switch control has something to switch to; facing equals
		// the id, 0 back and 1 front.
		addCamera(0);
		addCamera(1);
		// Mounted storage is the baseline; the recording test without storage overrides it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Built on the application context, this reads and writes the same settings file as the
		// activity's CameraCallback, so tests can preset values and check what was saved.
		share = new SharePreferenceUtil(RuntimeEnvironment.getApplication());
	}

	private static void addCamera(int id) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = id;
		ShadowCamera.addCameraInfo(id, info);
	}

	/** The parameters that camera id will open with. */
	private static Camera.Parameters params(int id) {
		// Opening and releasing at once only reaches the parameter object. Tests change it before
		// start(), and the activity's camera then opens with those values, as the assertions on
		// flash, zoom and sizes show.
		Camera camera = Camera.open(id);
		camera.release();
		return camera.getParameters();
	}

	private void start() {
		// setup() takes the activity through create, start and resume before any callback is
		// touched.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// The callback is read from the static field MainActivity keeps; the CameraCallback
		// constructor hands itself over through setOrientationCamera.
		callback = (CameraCallback) MainActivity.mOrientationCamera;
		SurfaceView preview = activity.findViewById(R.id.camera_preview_sview);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		// Each callback registered on the fake holder is told the surface exists. In
		// CameraCallback that starts the preview, which later checks such as isPreviewing depend
		// on.
		for (SurfaceHolder.Callback c : holder.getCallbacks()) {
			c.surfaceCreated(holder);
		}
	}

	private Camera camera() {
		return callback.getCamera();
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	/**
	 * Returns the drawable resource an ImageView was created from, which shows which mode's icon a
	 * button carries.
	 */
	private int imageRes(int id) {
		return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
	}

	private void touch(View view, int action, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		// Idling runs whatever the touch posted to the main thread before the test looks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void press(View view) {
		// A full down-up pair at (0, 0), so a handler that reacts to either action fires.
		touch(view, MotionEvent.ACTION_DOWN, 0, 0);
		touch(view, MotionEvent.ACTION_UP, 0, 0);
	}

	private void key(int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void shutter() {
		view(R.id.op_takePicture_IV).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void takePhoto() {
		shutter();
		// The shutter only starts focusing. Calling the focus callback with success goes on to set
		// the rotation, take the picture and save it.
		shadowOf(camera()).invokeAutoFocusCallback(true, camera());
		// Idling delivers the save-result message the picture callback sent to the activity's
		// handler.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void awaitRecorder() throws InterruptedException {
		// Up to 200 tries 10 ms apart, about two seconds. It returns either way, so the checks on
		// mRecorder decide success.
		for (int i = 0; i < 200 && callback.mRecorder == null; i++) {
			Thread.sleep(10);
		}
	}

	@Test
	public void startOpensCameraScreenInPhotoMode() {
		start();
		// No camera id is stored yet, so getCameraId's default of 0 is the camera opened.
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(camera()).isPreviewing());
		assertEquals(View.VISIBLE, view(R.id.op_switch_bt).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.op_flash_bt).getVisibility());
		// Disabled by default; only a camera marked zoom-supported enables it, as the next test
		// shows.
		assertFalse(view(R.id.op_add_focus_bt).isEnabled());
		assertFalse(activity.isRecordModel);
		assertEquals(R.drawable.ic_takepicture, imageRes(R.id.op_takePicture_IV));
		assertEquals(R.drawable.ic_package, imageRes(R.id.op_photo_IV));
	}

	@Test
	public void startHidesWhatTheCameraLacks() {
		// Only camera 0 is left, so there is nothing to switch to.
		ShadowCamera.clearCameraInfo();
		addCamera(0);
		// With no flash modes listed, isSupportedFlashMode returns false and the flash button is
		// hidden.
		params(0).remove("flash-mode-values");
		params(0).set("zoom-supported", "true");
		start();
		assertEquals(View.GONE, view(R.id.op_switch_bt).getVisibility());
		assertEquals(View.GONE, view(R.id.op_flash_bt).getVisibility());
		assertTrue(view(R.id.op_add_focus_bt).isEnabled());
	}

	@Test
	public void shutterSavesPhotoAsThumbnail() {
		start();
		takePhoto();
		String path = share.getThumbPath();
		assertTrue(path.endsWith(".jpg"));
		assertTrue(new File(path).exists());
		// Saving a photo broadcasts a media-scanner request for the file, the first broadcast the
		// app sends.
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(path, scan.getData().getPath());
	}

	@Test
	public void failedSaveRearmsShutter() throws Exception {
		File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		// A plain file named Camera takes the folder's place, so mkdirs in newMediaFile cannot
		// create it. Opening the .jpg then throws, and savePicture returns false.
		new FileOutputStream(new File(folder, "Camera")).close();
		start();
		takePhoto();
		// A failed save leaves the stored thumbnail path unset and the shutter idle again.
		assertNull(share.getThumbPath());
		assertTrue(activity.isCaptureIdle);
		shutter();
		// A second shutter press that reaches autofocus shows capture was rearmed after the
		// failure.
		assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
	}

	@Test
	public void rotationReachesSavedPhoto() {
		start();
		// A reading of 95 degrees reaches the camera as a picture rotation of 90.
		activity.myOrientationEventListener.onOrientationChanged(95);
		takePhoto();
		assertEquals(90, shadowOf(camera().getParameters()).getRotation());
	}

	@Test
	public void shutterRecordsVideoInVideoMode() throws Exception {
		// Stored in the form MainActivity uses; startmediaRecorder parses 1280x720(16:9) into
		// setVideoSize(1280, 720).
		share.setVideoSize("1280x720(16:9)");
		start();
		view(R.id.op_record_IV).performClick();
		// In video mode the Enter key acts as the shutter and starts recording.
		key(KeyEvent.KEYCODE_ENTER);
		awaitRecorder();
		ShadowMediaRecorder recorder = shadowOf(callback.mRecorder);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		assertEquals(1280, recorder.getVideoWidth());
		assertEquals(View.VISIBLE, view(R.id.op_record_time).getVisibility());
		// The next shutter press stops the recording: the recorder ends released and its output
		// file becomes the thumbnail path.
		shutter();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
		assertEquals(recorder.getOutputPath(), share.getThumbPath());
		assertTrue(share.getThumbPath().endsWith(".mp4"));
		assertTrue(activity.isCaptureIdle);
	}

	@Test
	public void leavingScreenStopsRecording() throws Exception {
		start();
		view(R.id.op_record_IV).performClick();
		shutter();
		awaitRecorder();
		ShadowMediaRecorder recorder = shadowOf(callback.mRecorder);
		// Pausing alone, with no stop press, must end the recording and keep its file as the
		// thumbnail.
		controller.pause();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
		assertEquals(recorder.getOutputPath(), share.getThumbPath());
	}

	@Test
	public void noRecordingWithoutMountedStorage() throws Exception {
		// checkSDCard compares this state with MEDIA_MOUNTED, so removed storage refuses
		// recording.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		start();
		view(R.id.op_record_IV).performClick();
		shutter();
		// Gives an asynchronous start 200 ms to show up before asserting that none did.
		Thread.sleep(200);
		assertNull(callback.mRecorder);
		// The press that would stop a recording must store no file and leave capture idle.
		shutter();
		assertNull(share.getThumbPath());
		assertTrue(activity.isCaptureIdle);
	}

	@Test
	public void recordButtonAndKey4SwitchMode() {
		start();
		// The record control turns video mode on, and the shutter and record buttons swap icons.
		view(R.id.op_record_IV).performClick();
		assertTrue(activity.isRecordModel);
		assertEquals(R.drawable.ic_record, imageRes(R.id.op_takePicture_IV));
		assertEquals(R.drawable.ic_takepicture, imageRes(R.id.op_record_IV));
		// Key 4 goes back to photo mode.
		key(KeyEvent.KEYCODE_4);
		assertFalse(activity.isRecordModel);
		assertEquals(R.drawable.ic_takepicture, imageRes(R.id.op_takePicture_IV));
	}

	@Test
	public void zoomStepsOfThreeWithinBounds() {
		params(0).set("zoom-supported", "true");
		params(0).set("max-zoom", "5");
		start();
		// Zoom moves in steps of 3, kept within 0..max; here 0 + 3 = 3.
		press(view(R.id.op_add_focus_bt));
		assertEquals(3, camera().getParameters().getZoom());
		key(KeyEvent.KEYCODE_1);
		// Key 1 zooms in: 3 + 3 = 6 is capped at the max-zoom of 5.
		assertEquals(5, camera().getParameters().getZoom());
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		// Volume down zooms out: 5 - 3 = 2.
		assertEquals(2, camera().getParameters().getZoom());
		press(view(R.id.op_cut_focus_bt));
		// Zooming out gives 2 - 3 = -1, which is raised to 0.
		assertEquals(0, camera().getParameters().getZoom());
	}

	@Test
	public void switchButtonAndKey3FlipCamera() {
		start();
		// The switch stores id 1 and reopens that camera, and the preview runs again.
		press(view(R.id.op_switch_bt));
		assertEquals(1, share.getCameraId());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(camera()).isPreviewing());
		// The flash button is hidden on camera 1 and shown again after key 3 returns to camera 0.
		assertEquals(View.GONE, view(R.id.op_flash_bt).getVisibility());
		key(KeyEvent.KEYCODE_3);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertEquals(View.VISIBLE, view(R.id.op_flash_bt).getVisibility());
	}

	@Test
	public void flashPopupSetsMode() {
		start();
		press(view(R.id.op_flash_bt));
		assertTrue(activity.mFlashPopuView.isShowing());
		// While the popup is open, the flash button is made invisible but keeps its space.
		assertEquals(View.INVISIBLE, view(R.id.op_flash_bt).getVisibility());
		// The On row calls setFlashModel(1), which maps to FLASH_MODES[1], the camera's on mode.
		activity.mFlashPopuView.getContentView().findViewById(R.id.flash_on_bt).performClick();
		assertEquals("on", camera().getParameters().getFlashMode());
		assertEquals(R.drawable.ic_flash_on,
				shadowOf(view(R.id.op_flash_bt).getBackground()).getCreatedFromResId());
		// Choosing a mode closes the popup, and the dismiss listener's setDismiss brings the flash
		// button back.
		assertFalse(activity.mFlashPopuView.isShowing());
		assertEquals(View.VISIBLE, view(R.id.op_flash_bt).getVisibility());
	}

	private ListView openRatioDialog(int rowId) {
		activity.mSettingPopuView.getContentView().findViewById(rowId).performClick();
		// Tapping the row opens a dialog, and the latest dialog shown is taken as the ratio list.
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog.findViewById(R.id.ratio_listview);
	}

	@Test
	public void settingsPopupChoosesPictureAndVideoSize() {
		params(0).set("picture-size-values", "640x480,1280x960,1920x1080,1000x1000,4096x2304");
		params(0).set("video-size-values", "1280x720,800x600");
		start();
		press(view(R.id.op_setting_bt));
		assertTrue(activity.mSettingPopuView.isShowing());
		ListView list = openRatioDialog(R.id.setting_pic_ratio_layout);
		// The five picture sizes come out as two rows; row 1 is 1920x1080, labelled 16:9.
		assertEquals(2, list.getAdapter().getCount());
		shadowOf(list).performItemClick(1);
		// The choice is stored in WxH(label) form and applied to the camera straight away.
		assertEquals("1920x1080(16:9)", share.getPicSize());
		assertEquals(1920, camera().getParameters().getPictureSize().width);
		// Row 1 of the video list is 800x600. It goes through onChangeVideoRatio into the stored
		// video size and into the popup's text.
		shadowOf(openRatioDialog(R.id.setting_video_ratio_layout)).performItemClick(1);
		assertEquals("800x600(4:3)", share.getVideoSize());
		TextView shown = activity.mSettingPopuView.getContentView()
				.findViewById(R.id.setting_video_ratio_tv);
		assertEquals("800x600(4:3)", shown.getText().toString());

		controller.pause().stop().destroy();
		// After teardown, camera 0 is reset to 640x480. A restart must bring back 1920 from the
		// stored choice, which openCamera applies through OnChangePicRatio.
		params(0).setPictureSize(640, 480);
		start();
		assertEquals(1920, camera().getParameters().getPictureSize().width);
		list = openRatioDialog(R.id.setting_pic_ratio_layout);
		// The stored size's row is the one checked when the dialog opens again.
		assertTrue(((CheckedTextView) list.getAdapter().getView(1, null, list)).isChecked());
	}

	@Test
	public void tapFocusesOutsideControls() {
		start();
		View preview = view(R.id.camera_preview_sview);
		// A tap at the top right does not request focus, while one at the top left does.
		touch(preview, MotionEvent.ACTION_UP, preview.getWidth() - 1, 0);
		assertFalse(shadowOf(camera()).hasRequestedAutoFocus());
		touch(preview, MotionEvent.ACTION_UP, 0, 0);
		assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
		// At x = 0 the focus centre fx is -1000, so left = max(-1000 - 100, -1000) = -1000.
		assertEquals(-1000, camera().getParameters().getFocusAreas().get(0).rect.left);
	}

	@Test
	public void thumbnailOpensLastCapture() throws Exception {
		// A real 40x30 JPEG in app storage is preset as the last capture.
		File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "last.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
					.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		share.setThumbPath(photo.getPath());
		start();
		// Tapping the thumbnail starts the viewer with the stored path in the pic_path extra.
		view(R.id.op_photo_IV).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(photo.getPath(), intent.getStringExtra("pic_path"));
		// The viewer is built from that same intent. A .jpg path is decoded as it is, so the
		// bitmap keeps its 40 px width.
		ImageSwitcherActivity viewer = Robolectric.buildActivity(ImageSwitcherActivity.class,
				intent).setup().get();
		ViewGroup content = viewer.findViewById(android.R.id.content);
		ImageView shown = (ImageView) ((ImageSwitcher) content.getChildAt(0)).getCurrentView();
		assertEquals(40, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void secondBackWithinTwoSecondsExits() {
		start();
		// The first Back only warns with a toast.
		key(KeyEvent.KEYCODE_BACK);
		assertEquals(activity.getString(R.string.press_again_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(activity.isFinishing());
		// The camera is kept before teardown so it can still be checked once released.
		Camera camera = camera();
		controller.pause().stop().destroy();
		// Destroying the activity must release the camera.
		assertTrue(shadowOf(camera).isReleased());
	}
}
