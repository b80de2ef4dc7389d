/*
 * A caller arms it with setHandler and setParseAble. The next frame is then rotated and sent as
 * one message, and the handler is dropped, so each arming yields at most one frame. Frames that
 * arrive unarmed, unparseable or before the camera resolution is known are only logged.
 */
package com.lanlevan.component.qrcode.core.camera.zxing.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Hands one preview frame to the handler that asked for it. The frame's luminance is turned to
 * portrait (as the preview is shown), so the message carries the camera's landscape width and
 * height in arg1 and arg2 while the data is height wide and width tall.
 */
@SuppressWarnings("deprecation")
final class PreviewCallback implements Camera.PreviewCallback {

	private static final String TAG = PreviewCallback.class.getSimpleName();

	private final CameraConfigurationManager configManager;
	private final boolean useOneShotPreviewCallback;
	private Handler previewHandler;
	private int previewMessage;
	/**
	 * Frames are passed on only while this is true.
	 */
	private boolean parseAble;

	PreviewCallback(CameraConfigurationManager configManager, boolean useOneShotPreviewCallback) {
		this.configManager = configManager;
		this.useOneShotPreviewCallback = useOneShotPreviewCallback;
	}

	void setHandler(Handler previewHandler, int previewMessage) {
		this.previewHandler = previewHandler;
		this.previewMessage = previewMessage;
	}

	void setParseAble(boolean parseAble) {
		this.parseAble = parseAble;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Point cameraResolution = configManager.getCameraResolution();
		// A repeating callback is removed after its first frame, so frames arrive one at a time
		// just as with a one-shot callback.
		if (!useOneShotPreviewCallback) {
			camera.setPreviewCallback(null);
		}
		if (parseAble && previewHandler != null && cameraResolution != null) {
			Message message = previewHandler.obtainMessage(previewMessage, cameraResolution.x,
					cameraResolution.y, rotate(data, cameraResolution.x, cameraResolution.y));
			message.sendToTarget();
			// Dropped so that no later frame reaches this handler until setHandler is called
			// again.
			previewHandler = null;
		} else {
			Log.d(TAG, "Got preview callback, but no handler for it");
		}
	}

	/** Turns the Y plane of a width x height frame clockwise by 90 degrees. */
	private static byte[] rotate(byte[] data, int width, int height) {
		// Only width × height bytes are read, which is the Y plane; the NV21 chroma after it is
		// left out.
		byte[] rotated = new byte[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Source (x, y) lands at row x, column height-1-y of an image height pixels wide.
				// In a 4x2 frame, (0, 0) goes to index 1 and (3, 1) to index 6.
				rotated[x * height + height - 1 - y] = data[y * width + x];
			}
		}
		return rotated;
	}
}
