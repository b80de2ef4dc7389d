/*
 * Static helpers that show a short toast, recolor every non-zero pixel of a bitmap to one color,
 * and load a bitmap from a content URI.
 */
package com.lanlevan.component.qrcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.Toast;

import java.io.InputStream;

public class Utils {
    private static String TAG = "Utils";
    public static void toast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static Bitmap changeBitmapColor(Bitmap sourceBitmap, int color) {
        int width = sourceBitmap.getWidth();
        int height = sourceBitmap.getHeight();

        int[] pixels = new int[width * height];
        int k = 0;

        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // 获得Bitmap 图片中每一个点的color颜色值
                int pixelColor = sourceBitmap.getPixel(col, row);
                // Only pixels whose ARGB value is exactly 0 stay unchanged; any other pixel, even
                // a partly transparent one, becomes color with color's own alpha.
                if (pixelColor != 0) {
                    pixelColor = color;
                }
                pixels[k] = pixelColor;
                k++;
            }
        }
        // k advanced row by row, so the array is row-major, matching createBitmap with a stride
        // equal to width.
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    public static Bitmap uri2Bitmap(Context context, Uri uri) {
        Bitmap bitmap = null;
        try {
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            if (inputStream != null) {
                // A null stream, an undecodable image or any thrown exception all leave the result
                // null.
                bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
            }
        } catch (Exception e) {
        }
        return bitmap;
    }
}
