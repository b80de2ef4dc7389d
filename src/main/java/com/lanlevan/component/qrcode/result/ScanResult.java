/*
 * Scanned text paired with a mode object, where equality and hashing use only the text.
 */
package com.lanlevan.component.qrcode.result;

/**
 * 二维码结果
 */
public class ScanResult {
    private String text;
    private Object mode;

    public ScanResult(String text, Object mode) {
        this.text = text;
        this.mode = mode;
    }

    public Object getMode() {
        if (mode == null) {
            // A null mode gives a new Object on every call, so two reads never compare equal.
            return new Object();
        }
        return mode;
    }

    public String getText() {
        if (text == null) {
            return "";
        }
        return text;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ScanResult) {
            // Mode is ignored: any two ScanResult objects, subclasses included, with the same text
            // are equal.
            return ((ScanResult) obj).getText().equals(this.getText());
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return getText().hashCode();
    }
}
