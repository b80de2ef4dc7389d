/*
 * Callback interface that delivers decoded QR text and returns a boolean to the caller.
 */
package com.lanlevan.component.qrcode;

public interface ScanCallback {
    boolean onScanResult(String qrText);
}
