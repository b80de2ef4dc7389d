package detu.net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ZBar's ImageScanner (a native library, not served): decodes the image's crop with
 * ZXing and keeps the symbol found.
 */
public class ImageScanner {
    private final List<Symbol> results = new ArrayList<>();

    /** Returns the number of symbols found. */
    public int scanImage(Image image) {
        results.clear();
        if (image.data == null || image.cropWidth == 0 || image.cropHeight == 0) {
            return 0;
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height,
                image.cropX, image.cropY, image.cropWidth, image.cropHeight, false);
        try {
            // At most one symbol is kept here, so the count is only 0 or 1, unlike ZBar, which
            // reports every symbol it finds.
            results.add(new Symbol(new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText()));
        } catch (ReaderException e) {
            // nothing found
        }
        return results.size();
    }

    public List<Symbol> getResults() {
        return results;
    }

    public void destroy() {
        results.clear();
    }
}
