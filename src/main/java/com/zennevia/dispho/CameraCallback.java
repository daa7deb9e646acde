package com.zennevia.dispho;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.zennevia.dispho.dataBase.SharePreferenceUtil;
import com.zennevia.dispho.utils.CameraHardwareException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The camera side of MainActivity: opens the camera of the stored id, runs its preview on the
 * SurfaceView's holder, focuses, takes pictures and records videos into the camera folder.
 */
public class CameraCallback implements SurfaceHolder.Callback,
		MainActivity.onOrientationChangedCamera, MainActivity.onChangeRatioListener {
	/**
	 * Indexed by the flash mode 0 auto, 1 on, 2 off, as sent by the flash popup; the order must
	 * stay in step with SettingPopuWindow.onClick.
	 */
	private static final String[] FLASH_MODES = { Camera.Parameters.FLASH_MODE_AUTO,
			Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_OFF };
	public boolean isRecordRunning = false;
	/** The file saved last, a .jpg photo or a .mp4 video. */
	public String photo_path = null;
	private final SharePreferenceUtil mShare;
	private Camera mCamera;
	/**
	 * Volatile so a thread polling for the recorder sees it as soon as it is set; it stays null
	 * until start() has succeeded.
	 */
	volatile MediaRecorder mRecorder;
	/** The device's rotation, 0, 90, 180 or 270, given to saved photos and videos. */
	private int mOrientation = 0;

	public CameraCallback(Context context) {
		mShare = new SharePreferenceUtil(context);
		// The camera is opened before the listeners are registered, so an orientation or ratio
		// callback never finds mCamera unset.
		openCamera();
		MainActivity.setOrientationCamera(this);
		MainActivity.setChangeRatioListener(this);
	}

	private void openCamera() {
		mCamera = Camera.open(mShare.getCameraId());
		// Reapplies the stored picture size on every open, so it survives a restart or a camera
		// switch; null leaves the camera's own size.
		OnChangePicRatio(mShare.getPicSize());
	}

	public Camera getCamera() {
		return mCamera;
	}

	public int getNumberOfCameras() {
		return Camera.getNumberOfCameras();
	}

	private void startPreview(SurfaceHolder holder) {
		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		startPreview(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The preview is stopped before the holder is bound again, because the surface's size or
		// format has changed.
		mCamera.stopPreview();
		startPreview(holder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// mCamera is null here when closeCamera ran before the surface went away.
		if (mCamera != null) {
			mCamera.stopPreview();
		}
	}

	public void closeCamera() {
		mCamera.stopPreview();
		mCamera.release();
		mCamera = null;
	}

	/** Reopens the camera of the id just stored and resumes the preview on that view. */
	public void switchCamera(SurfaceView view, boolean isRecord) {
		// The old camera is released before the newly stored id is opened; holding one while
		// opening another can fail.
		closeCamera();
		openCamera();
		startPreview(view.getHolder());
	}

	public boolean isSupportedFlashMode() {
		List<String> modes = mCamera.getParameters().getSupportedFlashModes();
		return modes != null && !modes.isEmpty();
	}

	/** 0 = auto, 1 = on, 2 = off. */
	public void SetFlashMode(int mode) {
		Camera.Parameters params = mCamera.getParameters();
		// A mode outside 0..2 throws ArrayIndexOutOfBoundsException.
		params.setFlashMode(FLASH_MODES[mode]);
		mCamera.setParameters(params);
	}

	public boolean isSupportedZoom() {
		return mCamera.getParameters().isZoomSupported();
	}

	public int getMaxZoom() {
		return mCamera.getParameters().getMaxZoom();
	}

	public int getCurrentZoom() {
		return mCamera.getParameters().getZoom();
	}

	public void setZoom(int zoom) {
		Camera.Parameters params = mCamera.getParameters();
		params.setZoom(zoom);
		mCamera.setParameters(params);
	}

	public List<Size> getPictureSizeList() {
		return mCamera.getParameters().getSupportedPictureSizes();
	}

	/** The camera's video sizes, or its preview sizes where it lists none. */
	public List<Size> getRecordSizeList() {
		Camera.Parameters params = mCamera.getParameters();
		List<Size> sizes = params.getSupportedVideoSizes();
		// getSupportedVideoSizes returns null when video has no sizes of its own, and then the
		// preview sizes apply.
		return sizes != null ? sizes : params.getSupportedPreviewSizes();
	}

	public void setPictureSize(Size size) {
		Camera.Parameters params = mCamera.getParameters();
		params.setPictureSize(size.width, size.height);
		mCamera.setParameters(params);
	}

	/** Width and height of a size stored as "WxH(label)". */
	private static int[] parseSize(String stored) {
		// Example: "1920x1080(16:9)" becomes "1920x1080", then {1920, 1080}; text without an "x"
		// or with non-digits throws.
		String[] size = stored.split("\\(")[0].split("x");
		return new int[] { Integer.parseInt(size[0]), Integer.parseInt(size[1]) };
	}

	/** Applies a picture size stored as "WxH(label)" where this camera has it. */
	@Override
	public void OnChangePicRatio(String picRatio) {
		if (picRatio == null) {
			return;
		}
		int[] size = parseSize(picRatio);
		// A stored size this camera lacks, such as one chosen on the other camera, is skipped and
		// the current size stays.
		for (Size s : getPictureSizeList()) {
			if (s.width == size[0] && s.height == size[1]) {
				setPictureSize(s);
			}
		}
	}

	@Override
	public void onChangeVideoRatio(String videoRatio) {
		mShare.setVideoSize(videoRatio);
	}

	@Override
	public void OnOrientationCamera(int orientation) {
		mOrientation = orientation;
	}

	/** Focuses at the tapped point of the preview. */
	public void autoFocus(View view, MotionEvent event) {
		focusAt(view, event.getX(), event.getY(), null);
	}

	/**
	 * Focuses at (x, y) of the view, then takes the picture and tells the handler whether it was
	 * saved.
	 */
	public void autoFocusPicture(View view, int x, int y, final Handler handler) {
		focusAt(view, x, y, new Camera.AutoFocusCallback() {

			@Override
			public void onAutoFocus(boolean success, Camera camera) {
				Camera.Parameters params = camera.getParameters();
				// Rotation is set just before the shot, so the JPEG gets the orientation of that
				// moment; this runs whether or not focus succeeded.
				params.setRotation(mOrientation);
				camera.setParameters(params);
				camera.takePicture(null, null, new Camera.PictureCallback() {

					@Override
					public void onPictureTaken(byte[] data, Camera camera) {
						handler.sendEmptyMessage(savePicture(data)
								? MainActivity.PICTURE_MESSAGE_SAVE_SUCCESS
								: MainActivity.PICTURE_MESSAGE_SAVE_FAILURE);
						// The preview stops after takePicture, so it is started again here.
						camera.startPreview();
					}
				});
			}
		});
	}

	/** Sets the focus area, in the camera's -1000..1000 space, around (x, y) of the view. */
	private void focusAt(View view, float x, float y, Camera.AutoFocusCallback callback) {
		Camera.Parameters params = mCamera.getParameters();
		// A camera without focus areas still focuses, only not at the tapped point.
		if (params.getMaxNumFocusAreas() > 0) {
			// Example: on a view 1080 wide, x 540 gives fx 0 and x 0 gives -1000; the area is 200
			// square, clipped to the -1000..1000 range.
			int fx = (int) (x * 2000 / view.getWidth()) - 1000;
			int fy = (int) (y * 2000 / view.getHeight()) - 1000;
			Rect area = new Rect(Math.max(fx - 100, -1000), Math.max(fy - 100, -1000),
					Math.min(fx + 100, 1000), Math.min(fy + 100, 1000));
			params.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000)));
			mCamera.setParameters(params);
		}
		// Cancelling first lets a tap restart a focus that is still running; a null callback only
		// focuses.
		mCamera.cancelAutoFocus();
		mCamera.autoFocus(callback);
	}

	private boolean savePicture(byte[] data) {
		File file = newMediaFile(".jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		} catch (IOException e) {
			// On failure photo_path and the stored thumbnail path keep the previous capture.
			return false;
		}
		photo_path = file.getPath();
		mShare.setThumbPath(photo_path);
		return true;
	}

	/** A new file in the camera folder of external storage. */
	private File newMediaFile(String extension) {
		File dir = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DCIM), "Camera");
		// If the folder can't be made, the failure shows up later as an IOException when the file
		// is written.
		dir.mkdirs();
		// Millisecond names keep two captures in one second apart; Locale.US keeps the digits
		// ASCII.
		return new File(dir, new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US)
				.format(new Date()) + extension);
	}

	public boolean checkSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Records the camera with sound into a new .mp4 at the stored video size. */
	public void startmediaRecorder() {
		File file = newMediaFile(".mp4");
		MediaRecorder recorder = new MediaRecorder();
		// MediaRecorder can only use the camera once it is unlocked; lock() hands it back after a
		// failure and after stop.
		mCamera.unlock();
		recorder.setCamera(mCamera);
		// MediaRecorder needs this order: sources, output format, size and encoders, output file,
		// then prepare and start.
		recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		// With no stored video size the recorder keeps its own default.
		if (mShare.getVideoSize() != null) {
			int[] size = parseSize(mShare.getVideoSize());
			recorder.setVideoSize(size[0], size[1]);
		}
		recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		recorder.setOrientationHint(mOrientation);
		recorder.setOutputFile(file.getPath());
		try {
			recorder.prepare();
			recorder.start();
		} catch (IOException e) {
			e.printStackTrace();
			recorder.release();
			mCamera.lock();
			return;
		}
		// Both are set only after start() succeeds, so after a failed start stopRecord finds no
		// recorder and returns.
		photo_path = file.getPath();
		mRecorder = recorder;
	}

	/** Stops a running recording and stores its file as the thumbnail path. */
	public void stopRecord() throws CameraHardwareException {
		if (mRecorder == null) {
			return;
		}
		try {
			// stop() throws a RuntimeException when nothing valid was recorded, and the thumbnail
			// path then keeps its old value.
			mRecorder.stop();
			mShare.setThumbPath(photo_path);
		} catch (RuntimeException e) {
			throw new CameraHardwareException(e);
		} finally {
			// Runs even when stop failed, so the camera is locked again and the mode flag clears.
			mRecorder.release();
			mRecorder = null;
			mCamera.lock();
			isRecordRunning = false;
		}
	}

	/** A width x height thumbnail of the photo, or null where there is none. */
	public Bitmap getImageThumbnail(String path, int width, int height) {
		return fit(BitmapFactory.decodeFile(path), width, height);
	}

	/** A width x height thumbnail of a frame of the video, or null where there is none. */
	public Bitmap getVideoThumbnail(String path, int width, int height, int kind) {
		return fit(ThumbnailUtils.createVideoThumbnail(path, kind), width, height);
	}

	private static Bitmap fit(Bitmap bitmap, int width, int height) {
		// OPTIONS_RECYCLE_INPUT frees the full-size bitmap once the thumbnail is cut from it.
		return bitmap == null ? null : ThumbnailUtils.extractThumbnail(bitmap, width,
				height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}
}
