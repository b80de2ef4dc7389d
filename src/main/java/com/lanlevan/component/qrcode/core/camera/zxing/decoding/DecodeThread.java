/*
 * The decode hints are built on the caller's thread. run then makes a Looper and a DecodeHandler
 * on the new thread, and getHandler blocks on a one-shot latch until that handler exists. The
 * thread lasts as long as its Looper loops, so messages sent to the handler are decoded off the
 * caller's thread.
 */
package com.lanlevan.component.qrcode.core.camera.zxing.decoding;

import android.os.Handler;
import android.os.Looper;

import com.lanlevan.component.qrcode.core.camera.zxing.camera.CameraManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ResultPointCallback;

import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * The looper thread that decodes frames. Its DecodeHandler reads the given formats (all when none
 * are given) in the given charset and reports possible result points to the callback.
 */
final class DecodeThread extends Thread {

	private final CameraManager cameraManager;
	private final Handler captureHandler;
	private final Hashtable<DecodeHintType, Object> hints = new Hashtable<>();
	/**
	 * Counted down once, after the handler is assigned, so a caller that gets past await sees the
	 * handler.
	 */
	private final CountDownLatch handlerInitLatch = new CountDownLatch(1);
	private Handler handler;

	DecodeThread(CameraManager cameraManager, Handler captureHandler, Vector<BarcodeFormat> decodeFormats,
			String characterSet, ResultPointCallback resultPointCallback) {
		this.cameraManager = cameraManager;
		this.captureHandler = captureHandler;
		if (decodeFormats != null && !decodeFormats.isEmpty()) {
			hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		}
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		// Hashtable rejects null values, so resultPointCallback must not be null.
		hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointCallback);
	}

	/** Waits until the thread has made its handler. */
	Handler getHandler() {
		try {
			// If the wait is interrupted the call returns at once, and the handler may still be
			// null.
			handlerInitLatch.await();
		} catch (InterruptedException ie) {
			// continue
		}
		return handler;
	}

	@Override
	public void run() {
		// prepare must come first, because a Handler needs this thread's Looper.
		Looper.prepare();
		handler = new DecodeHandler(cameraManager, captureHandler, hints);
		handlerInitLatch.countDown();
		// Blocks here, handling messages, until the Looper is quit.
		Looper.loop();
	}
}
