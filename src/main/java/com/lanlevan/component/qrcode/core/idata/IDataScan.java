/*
 * Drives the hardware scanner on devices whose manufacturer is reported as "idata", through one
 * shared instance. initScanner registers a receiver for scan-result broadcasts, routes the
 * activity's window key events here, and opens and configures the ScannerInterface once. Keys are
 * handled only between start() and pause(): pressing key 139 starts a scan and releasing it stops
 * the scan, while releasing key 140 toggles continuous scanning. Decoded text goes to the
 * IDataScanResultCallback and empty results show a toast. onDestroy closes the scanner,
 * unregisters the receiver and drops the callback, so a later initScanner sets everything up
 * again.
 */
package com.lanlevan.component.qrcode.core.idata;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.lanlevan.component.key.KeyEventCallbackWrapper;
import com.lanlevan.component.key.KeyEventListener;

/**
 * iData 扫描枪
 */
public class IDataScan implements KeyEventListener {


	private static final String TAG = "IDataScan";

	public static boolean isIDataDevice() {

		// Exact, case-sensitive comparison with the reported manufacturer.
		return Build.MANUFACTURER.equals("idata");
	}

	private ScannerInterface scanner;
	private IDataScanResultCallback scanResultCallback;
	private ScannerResultReceiver scanReceiver;
	private Context receiverContext;

	private boolean isContinue = false;

	private IDataScan() {

	}

	private static IDataScan instance;

	public static IDataScan getInstance() {
		if (instance == null) {
			instance = new IDataScan();
		}
		return instance;
	}

	public void initScanner(Activity activity, IDataScanResultCallback resultCallback) {

		// The receiver is registered once, on the application context, so it outlives the activity
		// that first asked; later calls only replace the result callback.
		if (scanReceiver == null) {
			// setup receiver
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.intent.action.SCANRESULT");
			scanReceiver = new ScannerResultReceiver();
			receiverContext = activity.getApplication();
			// the scanner service of the device sends it: exported (required from Android 14 on)
			ContextCompat.registerReceiver(receiverContext, scanReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
		}

		// Only the most recent callback receives results.
		this.scanResultCallback = resultCallback;
		// Each window that asks gets the key callback; the scanner itself is opened once.
		KeyEventCallbackWrapper callback = new KeyEventCallbackWrapper(activity);
		activity.getWindow().setCallback(callback);
		callback.setKeyEventListener(this);
		if (scanner == null) {

			init(activity);
		}
		// Runs on every call, so the open scanner is rebound to the newest activity.
		scanner.updateContext(activity);


	}

	private void init(Activity activity) {
		if (scanner != null) return;
		scanner = new ScannerInterface(activity);
		scanner.open();
		scanner.setOutputMode(1);       // set output mode
		scanner.unlockScanKey();        // unlock scan button
		scanner.enablePlayBeep(true);
		scanner.enableFailurePlayBeep(true);
		scanner.enablePlayVibrate(true);
		scanner.timeOutSet(5);           // set timeout time
		scanner.intervalSet(0);          // the interval for decoding
		scanner.lightSet(true);
		scanner.enableAddKeyValue(1);
		scanner.SetErrorBroadCast(true);
	}

	public void onKeyDown(int keyCode, KeyEvent event) {


		Log.d(TAG, "onKeyDown:-- keyCode:" + keyCode + " getRepeatCount:" + event.getRepeatCount() + " class hash:" + this.getClass().hashCode());
		if (scanner != null) {
			// 0x008b is 139, the same key whose release stops the scan. A repeat count of 0 keeps
			// a held key from restarting the scan.
			if ((keyCode == 0x008b) && (event.getRepeatCount() == 0)) {
				scanner.scan_start();
			}

		}
	}

	public void onKeyUp(int keyCode, KeyEvent event) {
		Log.d(TAG, "onKeyUp:-- keyCode:" + keyCode + " getRepeatCount:" + event.getRepeatCount());

		if (scanner != null) {

			if (keyCode == 139) {

				if (event.getRepeatCount() == 0) {
					scanner.scan_stop();
				}


			} else if (keyCode == 140) {
				// Stops any running scan and flips continuous mode; the first press turns it on
				// because isContinue starts false.
				if (event.getRepeatCount() == 0) {
					scanner.scan_stop();
					isContinue = !isContinue;
					if (isContinue) {

						scanner.continceScan(true);
					} else {
						scanner.continceScan(false);
					}
				}
			}
		}

	}

	private boolean startState;

	public void start() {
		Log.w(TAG, "start()");
		startState = true;
		if (scanner != null) {
			// Before initScanner has created the scanner, this only sets the flag.
			scanner.open();
		}

	}

	public void pause() {
		Log.w(TAG, "pause()");
		startState = false;

	}

	public void onDestroy() {
		startState = false;
		if (scanner != null) {
			scanner.close();
			scanner = null;
		}
		if (scanReceiver != null) {
			// Unregistered from the same application context it was registered on.
			receiverContext.unregisterReceiver(scanReceiver);
			scanReceiver = null;
		}
		scanResultCallback = null;
	}


	private class ScannerResultReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			Log.d(TAG, "intent.getAction()-->" + intent.getAction());
			String value = intent.getStringExtra("value");
			if ("android.intent.action.SCANRESULT".equals(intent.getAction())) {//自带广播
				if (value != null && value.length() > 0) {
					Log.d(TAG, "----->扫描成功！");

					if (scanResultCallback != null) {
						scanResultCallback.onIDataScanResult(value);
					}
				} else {
					Log.d(TAG, "----->扫描失败！");
					Toast.makeText(context, "解码失败！", Toast.LENGTH_SHORT).show();
				}
			}

		}
	}

	@Override
	public void onKeyEvent(KeyEvent event) {
		// Key events are dropped until start() runs, and again after pause() or onDestroy().
		if (!startState) {
			Log.w(TAG, "onKeyEvent()" + " " + " is pause state, not response !!!-->");
			return;
		}
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			onKeyDown(event.getKeyCode(), event);
		}

		if (event.getAction() == KeyEvent.ACTION_UP) {
			onKeyUp(event.getKeyCode(), event);
		}
	}
}
