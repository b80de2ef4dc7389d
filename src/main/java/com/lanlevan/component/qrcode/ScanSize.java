/*
 * Holds a scan-frame center offset and a frame size, both set once in the constructor with no
 * setters.
 */
package com.lanlevan.component.qrcode;

public class ScanSize {
    public ScanSize(float scanCenterPercentOffset,int scanFrameSize){
        this.scanCenterPercentOffset = scanCenterPercentOffset;
        this.scanFrameSize = scanFrameSize;
    }
    private float scanCenterPercentOffset ;
    private int scanFrameSize ;

    public float getScanCenterPercentOffset() {
        return scanCenterPercentOffset;
    }

    public int getScanFrameSize() {
        return scanFrameSize;
    }
}
