/*
 * Must be used in order. initFromCameraParameters reads the screen size and picks a preview size
 * once the camera is open. setDesiredCameraParameters can apply that size only afterwards, because
 * cameraResolution is null until then. The getters expose the chosen sizes and the preview format
 * to the rest of the camera code.
 */
package com.lanlevan.component.qrcode.core.camera.zxing.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.List;

/**
 * Reads the screen and camera sizes and sets the camera up for a portrait preview: the preview
 * size nearest the screen, the torch off, the picture turned by 90 degrees.
 */
@SuppressWarnings("deprecation")
final class CameraConfigurationManager {

	private static final String TAG = CameraConfigurationManager.class.getSimpleName();

	private final Context context;
	private Point screenResolution;
	private Point cameraResolution;
	private int previewFormat;
	private String previewFormatString;

	CameraConfigurationManager(Context context) {
		this.context = context;
	}

	/**
	 * Reads the values the app needs from the camera and the screen once, when the camera opens.
	 */
	void initFromCameraParameters(Camera camera) {
		Camera.Parameters parameters = camera.getParameters();
		previewFormat = parameters.getPreviewFormat();
		// The raw preview-format parameter as the driver reports it, kept beside the numeric
		// format.
		previewFormatString = parameters.get("preview-format");
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		screenResolution = new Point(metrics.widthPixels, metrics.heightPixels);
		// The camera's sizes are landscape, so the screen is compared with its long side first.
		cameraResolution = findBestPreviewSize(parameters, Math.max(screenResolution.x, screenResolution.y),
				Math.min(screenResolution.x, screenResolution.y));
		Log.d(TAG, "Screen " + screenResolution + ", camera " + cameraResolution);
	}

	void setDesiredCameraParameters(Camera camera) {
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
		List<String> flashModes = parameters.getSupportedFlashModes();
		// Devices without a flash report null or leave out the off mode, and then the flash mode
		// is left untouched.
		if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		}
		// All the changes reach the camera in this one setParameters call.
		camera.setParameters(parameters);
		// This turns only the on-screen preview; frames delivered to preview callbacks stay in the
		// camera's orientation.
		camera.setDisplayOrientation(90);
	}

	private static Point findBestPreviewSize(Camera.Parameters parameters, int width, int height) {
		// Starts from the current preview size, which is what comes back when the camera lists no
		// sizes.
		Camera.Size best = parameters.getPreviewSize();
		int bestDiff = Integer.MAX_VALUE;
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		if (sizes != null) {
			for (Camera.Size size : sizes) {
				// Scores each size by the summed width and height distance, and the strict
				// less-than keeps the first of equal scores. For a 720x1280 screen the target is
				// 1280x720, so 1280x720 scores 0 and beats 1920x1080, which scores 1000.
				int diff = Math.abs(size.width - width) + Math.abs(size.height - height);
				if (diff < bestDiff) {
					bestDiff = diff;
					best = size;
				}
			}
		}
		return new Point(best.width, best.height);
	}

	Point getCameraResolution() {
		return cameraResolution;
	}

	Point getScreenResolution() {
		return screenResolution;
	}

	int getPreviewFormat() {
		return previewFormat;
	}

	String getPreviewFormatString() {
		return previewFormatString;
	}
}
