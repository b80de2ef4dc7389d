// Stand-in for the mPaaS scanner's code types (the mPaaS scan SDK is not served): each names the ZXing
// formats the stand-in scanner decodes for it.
package com.alipay.android.phone.scancode.export.adapter;

import com.google.zxing.BarcodeFormat;

public enum MPRecognizeType {
    QR_CODE(BarcodeFormat.QR_CODE),
    BAR_CODE(BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
            BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODABAR,
            BarcodeFormat.ITF),
    DM_CODE(BarcodeFormat.DATA_MATRIX),
    PDF417_CODE(BarcodeFormat.PDF_417);

    final BarcodeFormat[] formats;

    MPRecognizeType(BarcodeFormat... formats) {
        this.formats = formats;
    }
}
