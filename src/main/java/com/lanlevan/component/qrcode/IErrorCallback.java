/*
 * Reports a failure as one message string, which may be null.
 */
package com.lanlevan.component.qrcode;

public interface IErrorCallback {
    void onError(String msg);
}
