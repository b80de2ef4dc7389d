/*
 * Encodes a string as a ZXing QR code using UTF-8, then converts the bit matrix into an RGB_565
 * bitmap of the requested width and height, returning null when encoding fails.
 */
package com.lanlevan.component.qrcode;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

public class QRCode {

    /***
     * @param content 字符串内容
     * @param width 宽度
     * @param height 高度
     * @return bitmap
     */
    public static Bitmap generateBitmap(String content,int width,int height){
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        Map<EncodeHintType,String> hints = new HashMap<EncodeHintType, String>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        try {
            BitMatrix encode = qrCodeWriter.encode(content, BarcodeFormat.QR_CODE, width,height,hints);
            // Row-major buffer: module (x=j, y=i) lands at i*width+j, e.g. width 3, row 1, column
            // 2 gives index 5.
            int[] pixels = new int[width*height];
            for (int i = 0; i < height; i++) {
                for (int j = 0; j < width; j++) {
                    if(encode.get(j, i)){
                        // Set modules become black and clear ones white; RGB_565 stores no alpha,
                        // so the zero alpha in 0x00000000 does not make the pixel transparent.
                        pixels[i * width + j] = 0x00000000;
                    }else{
                        pixels[i * width + j] = 0xffffffff;
                    }
                }
            }
            return Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.RGB_565);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }
}
