// Stand-in for zxing-lite's MultiFormatAnalyzer (this fork is not served): decodes a preview frame's
// luminance with ZXing's MultiFormatReader, with the extra passes its DecodeConfig asks for.
package com.king.zxing.analyze;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.king.zxing.DecodeConfig;

public class MultiFormatAnalyzer {
    private final MultiFormatReader reader = new MultiFormatReader();
    private DecodeConfig decodeConfig = new DecodeConfig();

    public void setDecodeConfig(DecodeConfig decodeConfig) {
        this.decodeConfig = decodeConfig;
    }

    /** Decodes the Y plane of an NV21 frame; null when it holds no code. */
    public Result analyze(byte[] data, int width, int height) {
        // Reads the whole frame with no format hints or scan area, both of which zxing-lite's
        // DecodeConfig can set for its analyzer.
        LuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        Result result = decode(source, decodeConfig.isMultiDecode());
        if (result == null && decodeConfig.isSupportVerticalCode()) {
            byte[] rotated = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) rotated[x * height + height - 1 - y] = data[y * width + x];
            }
            result = decode(new PlanarYUVLuminanceSource(rotated, height, width, 0, 0, height, width, false),
                    decodeConfig.isSupportVerticalCodeMultiDecode());
        }
        if (result == null && decodeConfig.isSupportLuminanceInvert()) {
            result = decode(source.invert(), decodeConfig.isSupportLuminanceInvertMultiDecode());
        }
        return result;
    }

    private Result decode(LuminanceSource source, boolean multiDecode) {
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            if (!multiDecode) return null;
        } finally {
            reader.reset();
        }
        try {
            return reader.decodeWithState(new BinaryBitmap(new GlobalHistogramBinarizer(source)));
        } catch (ReaderException e) {
            return null;
        } finally {
            reader.reset();
        }
    }
}
