/*
 * Runs the scan loop as a state machine on a Handler. The constructor starts a DecodeThread and
 * requests the first preview frame and auto focus. After that, each decode failure asks the camera
 * for one more frame, and each finished focus pass starts another while the state is PREVIEW. A
 * success hands the text and bitmap to the IQRMessageCallback and pauses scanning until the
 * preview is restarted. quitSynchronously stops the camera preview, shuts down the decode thread
 * and waits for it to end.
 */
package com.lanlevan.component.qrcode.core.camera.zxing.decoding;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lanlevan.component.qrcode.core.camera.zxing.camera.CameraManager;
import com.lanlevan.component.qrcode.core.camera.zxing.view.ViewfinderResultPointCallback;
import com.lanlevan.uni.component.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.Vector;

/**
 * This class handles all the messaging which comprises the state machine for capture.
 */
public final class CaptureHandler extends Handler {

	private static final String TAG = CaptureHandler.class.getSimpleName();

	private final IQRMessageCallback messageCallback;
	private final DecodeThread decodeThread;
	/**
	 * PREVIEW while frames are being decoded, SUCCESS after a hit until the preview restarts, DONE
	 * after quitSynchronously; restartPreviewAndDecode acts only from SUCCESS.
	 */
	private State state;
	private CameraManager cameraManager;
	private IQRFrame iqrFrame;

	private enum State {
		PREVIEW, SUCCESS, DONE
	}

	public CaptureHandler(CameraManager cameraManager, IQRMessageCallback messageCallback,
			IQRFrame iqrFrame, Vector<BarcodeFormat> decodeFormats,
			String characterSet) {
		this.messageCallback = messageCallback;
		this.iqrFrame = iqrFrame;
		this.cameraManager = cameraManager;
		// The decode thread posts its results back to this handler, and the result point callback
		// forwards candidate points to the viewfinder view.
		decodeThread = new DecodeThread(cameraManager, this, decodeFormats, characterSet,
				new ViewfinderResultPointCallback(iqrFrame.getViewfinderView()));
		decodeThread.start();
		// Starting in SUCCESS lets the restartPreviewAndDecode call below pass its state check and
		// issue the first frame and focus requests.
		state = State.SUCCESS;

		// Start ourselves capturing previews and decoding.
		restartPreviewAndDecode();
	}

	@Override
	public void handleMessage(Message message) {
		if (message.what == R.id.dt_uni_auto_focus) {
			// When one auto focus pass finishes, start another.
			if (state == State.PREVIEW && cameraManager != null) {
				cameraManager.requestAutoFocus(this, R.id.dt_uni_auto_focus);
			}
		} else if (message.what == R.id.dt_uni_restart_preview) {
			Log.d(TAG, "Got restart preview message");
			restartPreviewAndDecode();
		} else if (message.what == R.id.dt_uni_decode_succeeded) {
			Log.d(TAG, "Got decode succeeded message");
			// Leaving PREVIEW also stops the focus loop, and no new frame is requested here, so
			// scanning stays paused until a restart preview message or a restartPreviewAndDecode
			// call.
			state = State.SUCCESS;
			Bundle bundle = message.getData();
			Bitmap barcode = bundle == null ? null : (Bitmap) bundle
					.getParcelable("barcode_bitmap");
			//当识别成功
			messageCallback
					.onScanResult(((Result) message.obj).getText());
			messageCallback.onReadBitmap(barcode);
		} else if (message.what == R.id.dt_uni_decode_failed) {
			// We're decoding as fast as possible, so when one decode fails,
			// start another.
			state = State.PREVIEW;
            // Requesting exactly one frame per failure keeps at most one frame queued for the
            // decode thread at a time.
            if(cameraManager!=null) {
                cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.dt_uni_decode);
            }
			
			Bundle bundle = message.getData();
			// If the decode thread attached no bitmap, getData yields an empty bundle and
			// onReadBitmap receives null.
			Bitmap barcode = (Bitmap) bundle
					.getParcelable("barcode_bitmap");
			messageCallback.onReadBitmap(barcode);
		} else if (message.what == R.id.dt_uni_return_scan_result) {
			Log.d(TAG, "Got return scan result message");
			messageCallback.onReturn((Intent) message.obj);
		} else if (message.what == R.id.dt_uni_launch_product_query) {
			Log.d(TAG, "Got product query message");
			String url = (String) message.obj;
			messageCallback.onLaunchProduct(Uri.parse(url));
		} else if (message.what == R.id.dt_uni_CHECK_STATE) {
			Log.d(TAG, CAMERA_PERMISSION);
			if (state != State.PREVIEW && state != State.DONE
					&& state != State.SUCCESS)
				messageCallback.onNoCameraPermission();
		}
	}

	public void quitSynchronously() {
		// DONE is set first so that late focus callbacks do not re-arm focus and
		// restartPreviewAndDecode does nothing.
		state = State.DONE;
        if(cameraManager!=null) {
            cameraManager.stopPreview();
        }
        Handler handler = decodeThread.getHandler();
        // The quit message makes DecodeHandler stop its looper; join then waits for the thread to
        // finish, and an interrupt just ends the wait.
        Message quit = Message.obtain(handler, R.id.dt_uni_quit);
        quit.sendToTarget();
		
		try {
			decodeThread.join();
		} catch (InterruptedException e) {
			// continue
		}
        
		// Be absolutely sure we don't send any queued up messages
		removeMessages(R.id.dt_uni_decode_succeeded);
		removeMessages(R.id.dt_uni_decode_failed);
	}

    private static final String CAMERA_PERMISSION = "需要检查权限 !!!!";
    /**
     * From SUCCESS this switches to PREVIEW before requesting a frame and focus, so repeated calls
     * while previewing add no duplicate requests.
     */
    private void restartPreviewAndDecode() {
		Log.i(TAG, "restartPreviewAndDecode: ");
		if (state == State.SUCCESS) {
			state = State.PREVIEW;
            if(cameraManager!=null) {
                cameraManager.requestPreviewFrame(decodeThread.getHandler(),
                        R.id.dt_uni_decode);
                cameraManager.requestAutoFocus(this, R.id.dt_uni_auto_focus);
            }
            // Redraws the scan frame for the new pass.
            iqrFrame.drawViewfinder();
		}
	}

	/**
	 * Public entry for callers to resume scanning after a success; it uses the same state check
	 * and requests as the private overload.
	 */
	public void restartPreviewAndDecode(int delayMills) {
		Log.i(TAG, "restartPreviewAndDecode: " + delayMills);
		if (state == State.SUCCESS) {
			state = State.PREVIEW;
            if(cameraManager!=null) {
                cameraManager.requestPreviewFrame(decodeThread.getHandler(),
                        R.id.dt_uni_decode);
                cameraManager.requestAutoFocus(this, R.id.dt_uni_auto_focus);
            }
            iqrFrame.drawViewfinder();
		}
	}
}
