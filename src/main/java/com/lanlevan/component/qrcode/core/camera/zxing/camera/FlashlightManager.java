/*
 * Static-only helper: both public methods go to setFlashlight. setFlashlight finds the service by
 * name, turns the binder into its interface and calls setFlashlightEnabled, all by reflection.
 */
package com.lanlevan.component.qrcode.core.camera.zxing.camera;

import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * The weak scan light some older devices have besides the camera's torch. It is reached through
 * the hidden "hardware" service by reflection; where that service is missing, as on current
 * Android, nothing happens. It is on while the camera is open; the torch itself is switched through
 * the camera's flash mode (CameraManager.flashHandler).
 */
final class FlashlightManager {

	private static final String TAG = FlashlightManager.class.getSimpleName();

	/**
	 * Not instantiable; everything here is static.
	 */
	private FlashlightManager() {
	}

	static void enableFlashlight() {
		setFlashlight(true);
	}

	static void disableFlashlight() {
		setFlashlight(false);
	}

	private static void setFlashlight(boolean active) {
		try {
			Method getService = Class.forName("android.os.ServiceManager").getMethod("getService", String.class);
			IBinder binder = (IBinder) getService.invoke(null, "hardware");
			// No binder means the device has no such service, and that is not treated as an error.
			if (binder == null) {
				return;
			}
			Object service = Class.forName("android.os.IHardwareService$Stub")
					.getMethod("asInterface", IBinder.class).invoke(null, binder);
			service.getClass().getMethod("setFlashlightEnabled", boolean.class).invoke(service, active);
		} catch (Exception e) {
			Log.d(TAG, "No flashlight service: " + e);
		}
	}
}
