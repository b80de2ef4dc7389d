package detu.net.sourceforge.zbar;

/**
 * Stand-in for ZBar's Image (a native library, not served): a Y800 (greyscale, one byte a pixel)
 * picture with the crop the scanner reads.
 */
public class Image {
    final int width;
    final int height;
    byte[] data;
    int cropX, cropY, cropWidth, cropHeight;

    public Image(int width, int height, String format) {
        // Any format other than Y800 throws in this stub, unlike ZBar, whose Image also takes
        // other formats.
        if (!"Y800".equals(format)) {
            throw new UnsupportedOperationException("only Y800 is read: " + format);
        }
        this.width = width;
        this.height = height;
        setCrop(0, 0, width, height);
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    /** As ZBar does, a crop reaching past the picture is cut to it. */
    public void setCrop(int x, int y, int width, int height) {
        cropX = Math.max(0, Math.min(x, this.width));
        cropY = Math.max(0, Math.min(y, this.height));
        cropWidth = Math.max(0, Math.min(x + width, this.width) - cropX);
        cropHeight = Math.max(0, Math.min(y + height, this.height) - cropY);
    }
}
