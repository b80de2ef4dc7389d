/*
 * Checked exception signalling that scanned text could not be parsed.
 */
package com.lanlevan.component.qrcode.result;

/**
 * 解析错误
 *
 */
public class ParseException extends Exception {
    public ParseException(){}
    public ParseException(String msg) {
        super(msg);
    }
}
