// Stand-in for the iData scanner device's ScannerInterface (a device, not served): keeps the state the
// app sets; a real device answers a scan with the android.intent.action.SCANRESULT broadcast ("value").
package com.lanlevan.component.qrcode.core.idata;

import android.content.Context;

/**
 * Only records flags: settings like enablePlayBeep have empty bodies and scan_start just sets
 * scanning when open, so unlike the device nothing beeps, vibrates or scans.
 */
public class ScannerInterface {
    private Context context;
    private boolean open;
    private boolean scanning;
    private boolean continuous;
    private int outputMode;

    public ScannerInterface(Context context) {
        this.context = context;
    }

    public void updateContext(Context context) {
        this.context = context;
    }

    public void open() {
        open = true;
    }

    public void close() {
        open = false;
        scanning = false;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOutputMode(int mode) {
        outputMode = mode;
    }

    public void unlockScanKey() {
    }

    public void enablePlayBeep(boolean enable) {
    }

    public void enableFailurePlayBeep(boolean enable) {
    }

    public void enablePlayVibrate(boolean enable) {
    }

    public void timeOutSet(int seconds) {
    }

    public void intervalSet(int interval) {
    }

    public void lightSet(boolean on) {
    }

    public void enableAddKeyValue(int value) {
    }

    public void SetErrorBroadCast(boolean enable) {
    }

    public void scan_start() {
        if (open) scanning = true;
    }

    public void scan_stop() {
        scanning = false;
    }

    public boolean isScanning() {
        return scanning;
    }

    public void continceScan(boolean enable) {
        continuous = enable;
    }

    public boolean isContinuous() {
        return continuous;
    }
}
