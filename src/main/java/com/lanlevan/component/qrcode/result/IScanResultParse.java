/*
 * Turns raw scanned text into a ScanResult subtype, or throws ParseException.
 */
package com.lanlevan.component.qrcode.result;

public interface IScanResultParse<T extends ScanResult> {
    T parse(String input) throws ParseException;
}
