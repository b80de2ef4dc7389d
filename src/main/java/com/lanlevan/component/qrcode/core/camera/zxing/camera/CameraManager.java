package com.lanlevan.component.qrcode.core.camera.zxing.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.Window;

import com.lanlevan.component.util.DisplayUtil;

import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This object wraps the Camera service object and expects to be the only one
 * talking to it. The implementation encapsulates the steps needed to take
 * preview-sized images, which are used for both preview and decoding.
 */

@SuppressWarnings("deprecation")
public final class CameraManager {

	private static final String TAG = "CameraManager.java";
	public static final int MAX_FRAME_SIZE = 220;

	private Context context;

	private int MIN_FRAME_WIDTH ;
	private int MIN_FRAME_HEIGHT ;
	private int MAX_FRAME_WIDTH ;
	private int MAX_FRAME_HEIGHT ;

	/**
	 * Process-wide holder so every CameraManager shares one Camera; the lock keeps open and close
	 * from interleaving across threads.
	 */
	private static class CameraSingle {

		private static CameraSingle cameraSingle;

		private Camera camera;

		Lock lock = new ReentrantLock();

		private CameraSingle() {
		}

		private static CameraSingle getInstance() {
			if (null == cameraSingle) {
				synchronized (CameraSingle.class) {
					if (null == cameraSingle) {
						cameraSingle = new CameraSingle();
					}
				}
			}
			return cameraSingle;
		}

		public Camera getCamera() {
			return camera;
		}

		public void openDriver(SurfaceHolder holder) throws IOException {
			Log.d(TAG, "openDriver()---->");
			// An already open camera is reused, so a second openDriver only moves the preview to
			// the new holder.
			lock.lock();
			try {
				if (camera == null) {
					camera = Camera.open();
					if (camera == null) {
						Log.d(TAG, "Camera.open() return null");
						throw new IOException("Camera.open() error");
					}
				}else {
					Log.d(TAG, "openDriver camera != null");
				}
				// Preview is stopped before the surface is attached and restarted after it, so a
				// reused camera switches cleanly to the new holder.
				camera.stopPreview();
				camera.setPreviewDisplay(holder);
				camera.startPreview();
			} finally {
				lock.unlock();
			}
		}

		public void closeDriver() {
			Log.d(TAG, "closeDriver()---->");
			lock.lock();
			if (camera != null) {
				FlashlightManager.disableFlashlight();
				// The preview callback is cleared before release so no frame is delivered for a
				// released camera; nulling the field makes the next openDriver call Camera.open
				// again.
				camera.setPreviewCallback(null);
				camera.stopPreview();
				camera.release();
				camera = null;
			}
			lock.unlock();
		}
	}

	private final CameraConfigurationManager configManager;

	private Rect framingRect;
	private Rect framingRectInPreview;

	private boolean initialized;
	private boolean previewing;

	private final boolean useOneShotPreviewCallback;

	/**
	 * Preview frames are delivered here, which we pass on to the registered
	 * handler.
	 */
	private final PreviewCallback previewCallback;
	/** Autofocus callbacks arrive here, and are dispatched to the Handler which requested them. */
	private final AutoFocusCallback autoFocusCallback;

	static final int SDK_INT;
	static {
		int sdkInt;
		try {
			sdkInt = Integer.parseInt(Build.VERSION.SDK);
		} catch (NumberFormatException nfe) {
			// An unparseable SDK string is treated as newer than any release.
			sdkInt = 10000;
		}
		SDK_INT = sdkInt;
	}

	public static CameraManager create(Context context) {
		return create(context, MAX_FRAME_SIZE);
	}

	public static CameraManager create(Context context, int frameSize) {
		return new CameraManager(context, frameSize);
	}

	/** Sets all frame size limits to the given pixel size. */
	public void updateSize(int size){
		MIN_FRAME_WIDTH = size;
		MIN_FRAME_HEIGHT = size;
		MAX_FRAME_WIDTH = size;
		MAX_FRAME_HEIGHT = size;
	}


	private CameraManager(Context context, int frameSize) {

		this.context = context;
		this.configManager = new CameraConfigurationManager(context);

		// With min and max equal, the clamps in the framing methods always give a square of
		// frameSize dp, e.g. 220 dp at density 3 gives 660 px.
		MIN_FRAME_WIDTH = DisplayUtil.dip2px(context, frameSize);
		MIN_FRAME_HEIGHT = DisplayUtil.dip2px(context, frameSize);
		MAX_FRAME_WIDTH = DisplayUtil.dip2px(context, frameSize);
		MAX_FRAME_HEIGHT = DisplayUtil.dip2px(context, frameSize);

		// One-shot preview callbacks are used on releases after Cupcake.
		useOneShotPreviewCallback = Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.CUPCAKE;
		previewCallback = new PreviewCallback(configManager, useOneShotPreviewCallback);
		autoFocusCallback = new AutoFocusCallback();
	}

	public Rect cameraPreviewSize() {

		return new Rect(0, 0, MAX_FRAME_WIDTH, MAX_FRAME_HEIGHT);
	}

	/**
	 * Opens the camera driver and initializes the hardware parameters.
	 * 
	 * @param holder
	 *            The surface object which the camera will draw preview frames
	 *            into.
	 * @throws IOException
	 *             Indicates the camera driver failed to open.
	 */
	public void openDriver(SurfaceHolder holder) throws IOException {
		CameraSingle.getInstance().openDriver(holder);

		if (!initialized) {
			initialized = true;
		}

		// Parameters are read only after the camera is open, because they come from the live
		// Camera.
		configManager.initFromCameraParameters(CameraSingle.getInstance().getCamera());
		configManager.setDesiredCameraParameters(CameraSingle.getInstance().getCamera());

		FlashlightManager.enableFlashlight();
		// Hardware preview is already running from CameraSingle.openDriver; this call only sets
		// the previewing flag when it is false.
		startPreview();

		// A continuous callback is set here, and parsing is enabled so its frames are decoded.
		CameraSingle.getInstance().camera.setPreviewCallback(previewCallback);
		if(previewCallback != null){
			previewCallback.setParseAble(true);
		}

	}

	public void flashHandler() {
		if(CameraSingle.getInstance().getCamera() == null){
			return;
		}

		Camera.Parameters p = CameraSingle.getInstance().getCamera().getParameters();
		// Only OFF and TORCH are toggled; any other flash mode is left as it is.
		if (Camera.Parameters.FLASH_MODE_OFF.equals(p.getFlashMode())) {
			turnOn(p);
		} else if (Camera.Parameters.FLASH_MODE_TORCH.equals(p.getFlashMode())) {
			turnOff(p);
		}
	}

	public void flashOff() {
		if(CameraSingle.getInstance().getCamera() == null){
			return;
		}

		Camera.Parameters p = CameraSingle.getInstance().getCamera().getParameters();
		if (Camera.Parameters.FLASH_MODE_TORCH.equals(p.getFlashMode())) {
			turnOff(p);
		}
	}
	public void flashOn() {
		if(CameraSingle.getInstance().getCamera() == null){
			return;
		}

		Camera.Parameters p = CameraSingle.getInstance().getCamera().getParameters();
		if (Camera.Parameters.FLASH_MODE_OFF.equals(p.getFlashMode())) {
			turnOn(p);
		}
	}

	private void turnOn(Camera.Parameters paramters) {
		if(CameraSingle.getInstance().getCamera() == null){
			return;
		}

		paramters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		CameraSingle.getInstance().getCamera().setParameters(paramters);
	}

	private void turnOff(Camera.Parameters paramters) {
		if(CameraSingle.getInstance().getCamera() == null){
			return;
		}

		paramters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		CameraSingle.getInstance().getCamera().setParameters(paramters);
	}

	/**
	 * Closes the camera driver if still in use.
	 */
	public void closeDriver() {
		// Parsing is disabled first so frames already in flight are ignored during shutdown.
		if(previewCallback != null){
			previewCallback.setParseAble(false);
		}

		if (CameraSingle.getInstance().getCamera() != null) {
			FlashlightManager.disableFlashlight();
			stopPreview();
			previewing = false;

		}

		stopPreview();
		CameraSingle.getInstance().closeDriver();
	}

	/**
	 * Asks the camera hardware to begin drawing preview frames to the screen.
	 */
	public void startPreview() {
		if (CameraSingle.getInstance().getCamera() != null && !previewing) {
			CameraSingle.getInstance().getCamera().startPreview();
			previewing = true;
		}
	}

	/**
	 * Tells the camera to stop drawing preview frames.
	 */
	public void stopPreview() {
		if (CameraSingle.getInstance().getCamera() != null && previewing) {
			// A one-shot callback clears itself after one frame, so only the continuous one needs
			// removing.
			if (!useOneShotPreviewCallback) {
				CameraSingle.getInstance().getCamera().setPreviewCallback(null);
			}
			CameraSingle.getInstance().getCamera().stopPreview();
			// Handlers are dropped so no stale frame or focus result reaches a handler after the
			// preview stops.
			previewCallback.setHandler(null, 0);
			autoFocusCallback.setHandler(null, 0);
			previewing = false;
		}
	}

	/**
	 * A single preview frame will be returned to the handler supplied.
	 * 
	 * @param handler
	 *            The handler to send the message to.
	 * @param message
	 *            The what field of the message to be sent.
	 */
	public void requestPreviewFrame(Handler handler, int message) {
		if (CameraSingle.getInstance().getCamera() != null && previewing) {
			previewCallback.setHandler(handler, message);
			// A one-shot callback must be armed again for each requested frame.
			if (useOneShotPreviewCallback) {
				CameraSingle.getInstance().getCamera().setOneShotPreviewCallback(previewCallback);
			} else {
				CameraSingle.getInstance().getCamera().setPreviewCallback(previewCallback);
			}
		}
	}

	/**
	 * Asks the camera hardware to perform an autofocus.
	 * 
	 * @param handler
	 *            The Handler to notify when the autofocus completes.
	 * @param message
	 *            The message to deliver.
	 */
	public void requestAutoFocus(Handler handler, int message) {
		if (CameraSingle.getInstance().getCamera() != null && previewing) {
			autoFocusCallback.setHandler(handler, message);
			CameraSingle.getInstance().getCamera().autoFocus(autoFocusCallback);
		}
	}

	//获取状态栏高度
	public int getStateBarHeight(Context mContext){
		int result = 0;
		int resourceId = mContext.getResources().getIdentifier("status_bar_height", "dimen",
				"android");
		// Gives 0 when the platform has no status_bar_height resource.
		if (resourceId > 0) {
			result = mContext.getResources().getDimensionPixelSize(resourceId);
		}
		Log.d(TAG,"状态栏高度:"+result);
		return result;
	}

	/**
	 * Always returns 49 dp; the context must be an Activity because of the casts.
	 */
	public int getTitleBarHeight(Context context){

		Rect outRect1 = new Rect();
		((Activity)context).getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect1);
		Rect contentRect1 = new Rect();
		((Activity)context).getWindow().findViewById(Window.ID_ANDROID_CONTENT).getDrawingRect(contentRect1);

		((Activity)context).getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();

		// Fixed title bar height
		return DisplayUtil.dip2px(context, 49);
	}

	private int contentViewTop;
	public void setTopOffset(int topOffSet){
		this.contentViewTop = topOffSet;
	}

	/**
	 * Calculates the framing rect which the UI should draw to show the user
	 * where to place the barcode.
	 * 
	 * @return The rectangle to draw on screen in window coordinates.
	 */
	public Rect getFramingRect() {

		Point screenResolution = configManager.getScreenResolution();
		// Computed once and cached; null is returned until the camera is open. Example: screen
		// 1080x1920, limits 660 px: width 810 clamps to 660, left is (1080-660)/2 = 210, and top
		// is (1920 - contentViewTop - 660)/2.
		if (framingRect == null) {
			if (CameraSingle.getInstance().getCamera() == null) {
				return null;
			}
			int width = screenResolution.x * 3 / 4;
			if (width < MIN_FRAME_WIDTH) {
				width = MIN_FRAME_WIDTH;
			} else if (width > MAX_FRAME_WIDTH) {
				width = MAX_FRAME_WIDTH;
			}
			int height = screenResolution.y * 3 / 4;
			if (height < MIN_FRAME_HEIGHT) {
				height = MIN_FRAME_HEIGHT;
			} else if (height > MAX_FRAME_HEIGHT) {
				height = MAX_FRAME_HEIGHT;
			}
			int leftOffset = (screenResolution.x - width) / 2;
			int topOffset;
			topOffset = (screenResolution.y - contentViewTop - height) / 2;

			framingRect = new Rect(leftOffset, topOffset, leftOffset + width, topOffset + height);

		}
		return framingRect;
	}

	public Rect getFramingRect(float topRatio) {

		int contentViewTop = this.contentViewTop;
		// A zero offset means none was set, so status bar plus title bar height is used.
		if(contentViewTop == 0){
			contentViewTop = getStateBarHeight(context) + getTitleBarHeight(context);
		}

		if(configManager == null){
			return new Rect();
		}
		Point screenResolution = configManager.getScreenResolution();

		if(screenResolution == null){
			return new Rect();
		}

		int width = screenResolution.x * 3 / 4;
		if (width < MIN_FRAME_WIDTH) {
			width = MIN_FRAME_WIDTH;
		} else if (width > MAX_FRAME_WIDTH) {
			width = MAX_FRAME_WIDTH;
		}
		int height = screenResolution.y * 3 / 4;
		if (height < MIN_FRAME_HEIGHT) {
			height = MIN_FRAME_HEIGHT;
		} else if (height > MAX_FRAME_HEIGHT) {
			height = MAX_FRAME_HEIGHT;
		}
		int leftOffset = (screenResolution.x - width) / 2;
		int topOffset;

		// Always recomputes and replaces the cached framingRect. A topRatio of 0.5 centres the
		// frame in the height left below contentViewTop, and 0 puts it at the top.
		topOffset = (int) ((screenResolution.y - contentViewTop - height) * topRatio);

		framingRect = new Rect(leftOffset, topOffset, leftOffset + width, topOffset + height);

		return framingRect;
	}

	public Rect getFramingRectWithTop(int top) {

		Point screenResolution = configManager.getScreenResolution();
		// The top argument is used only when no rect is cached yet; after that the cached rect is
		// returned unchanged.
		if (framingRect == null) {
			if (CameraSingle.getInstance().getCamera() == null) {
				return null;
			}

			int width = screenResolution.x * 3 / 4;
			if (width < MIN_FRAME_WIDTH) {
				width = MIN_FRAME_WIDTH;
			} else if (width > MAX_FRAME_WIDTH) {
				width = MAX_FRAME_WIDTH;
			}

			int height = screenResolution.y * 3 / 4;
			if (height < MIN_FRAME_HEIGHT) {
				height = MIN_FRAME_HEIGHT;
			} else if (height > MAX_FRAME_HEIGHT) {
				height = MAX_FRAME_HEIGHT;
			}

			int leftOffset = (screenResolution.x - width) / 2;

			framingRect = new Rect(leftOffset, top, leftOffset + width, top + height);
		}
		return framingRect;
	}

	/**
	 * Like {@link #getFramingRect()} but coordinates are in terms of the preview
	 * frame, not UI / screen.
	 * 
	 * @return {@link Rect} expressing barcode scan area in terms of the preview
	 *         size
	 */
	public Rect getFramingRectInPreview() {
		if (framingRectInPreview == null) {
			Rect rect = new Rect(getFramingRect());
			Point cameraResolution = configManager.getCameraResolution();
			Point screenResolution = configManager.getScreenResolution();
			// The result is cached only when both resolutions are known; otherwise null is
			// returned and the next call tries again.
			if (cameraResolution != null && screenResolution != null) {
				// The camera resolution is in landscape, the screen in portrait
				rect.left = rect.left * cameraResolution.y / screenResolution.x;
				rect.right = rect.right * cameraResolution.y / screenResolution.x;
				rect.top = rect.top * cameraResolution.x / screenResolution.y;
				rect.bottom = rect.bottom * cameraResolution.x / screenResolution.y;

				framingRectInPreview = rect;
			}
		}
		return framingRectInPreview;
	}

	/**
	 * Returns the framing rect grown by a quarter of its size on each side,
	 * clipped to the given frame size.
	 * 
	 * @param width
	 *            The width of the frame.
	 * @param height
	 *            The height of the frame.
	 */

	public Rect getCropRect(int width, int height) {
		// Returns an empty rect until a framing rect has been computed.
		if (framingRect == null) {
			return new Rect(0, 0, 0, 0);
		}

		int frameWidth = framingRect.width();
		int frameHeight = framingRect.height();
		// The frame grows by a quarter of its size on each side, e.g. a width of 660 adds 165 per
		// side, giving 990 before clipping. frameWidth / 2 is integer division, so odd sizes round
		// down first.
		int x = (int) (framingRect.left - (frameWidth / 2) * 0.5f);
		int y = (int) (framingRect.top - (frameHeight / 2) * 0.5f);

		int right = (int) (framingRect.right + (frameWidth / 2) * 0.5f);
		int bottom = (int) (framingRect.bottom + (frameHeight / 2) * 0.5f);

		// Clipping keeps the crop inside a width x height frame.
		if (x < 0) {
			x = 0;
		}

		if (y < 0) {
			y = 0;
		}

		if (right > width) {
			right = width;
		}
		if (bottom > height) {
			bottom = height;
		}
		return new Rect(x, y, right, bottom);

	}

	/**
	 * Returns whether the preview format can be read as planar YUV luminance.
	 */
	public boolean isSupportPlanarYUV() {
		int previewFormat = configManager.getPreviewFormat();
		String previewFormatString = configManager.getPreviewFormatString();
		// Keep these cases in step with buildLuminanceSource, which accepts the same formats.
		switch (previewFormat) {
		case PixelFormat.YCbCr_420_SP:
		case PixelFormat.YCbCr_422_SP:
			return true;
		default:
			// Fall through and try the preview format string.
			if ("yuv420p".equals(previewFormatString)) {
				return true;
			}
		}
		Log.d(TAG, "Unsupported picture format: " + previewFormat + '/' + previewFormatString);
		return false;
	}

	/**
	 * A factory method to build the appropriate LuminanceSource object based on
	 * the format of the preview buffers, as described by Camera.Parameters.
	 * 
	 * @param data
	 *            A preview frame.
	 * @param width
	 *            The width of the image.
	 * @param height
	 *            The height of the image.
	 * @return A PlanarYUVLuminanceSource instance.
	 */
	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
		// The crop comes from the framing rect and is clipped to the frame size passed in.
		Rect rect = getCropRect(width, height);

		int previewFormat = configManager.getPreviewFormat();
		String previewFormatString = configManager.getPreviewFormatString();
		switch (previewFormat) {
		// YCbCr 4:2:0 semi-planar (NV21).
		case PixelFormat.YCbCr_420_SP:
		// YCbCr 4:2:2 semi-planar; only the Y channel is used.
		case PixelFormat.YCbCr_422_SP:
			return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height());
		default:
			// Fall through and try the preview format string.
			if ("yuv420p".equals(previewFormatString)) {
				return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(),rect.height());
			}
		}
		// Reached for any format that isSupportPlanarYUV rejects; callers may check that first.
		throw new IllegalArgumentException("Unsupported picture format: " +previewFormat + '/' + previewFormatString);
	}
}
