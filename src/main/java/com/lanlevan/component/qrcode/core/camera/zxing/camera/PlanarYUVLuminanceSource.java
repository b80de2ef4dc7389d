/*
 * Delegates every read to the wrapped ZXing source, which is never mirrored because false is
 * passed for horizontal reversal. crop wraps the cropped ZXing source again, so the result keeps
 * this type and its bitmap method.
 */
package com.lanlevan.component.qrcode.core.camera.zxing.camera;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

/**
 * The luminance (Y plane) of a camera frame cropped to the scan area, read by ZXing's own
 * PlanarYUVLuminanceSource; it can also draw the crop as a greyscale bitmap.
 */
public final class PlanarYUVLuminanceSource extends LuminanceSource {

	private final com.google.zxing.PlanarYUVLuminanceSource source;

	/**
	 * yuvData must hold at least dataWidth × dataHeight luminance bytes, and the crop rectangle
	 * must lie within them; ZXing rejects a crop that does not fit.
	 */
	public PlanarYUVLuminanceSource(byte[] yuvData, int dataWidth, int dataHeight, int left, int top,
			int width, int height) {
		this(new com.google.zxing.PlanarYUVLuminanceSource(yuvData, dataWidth, dataHeight, left, top,
				width, height, false));
	}

	private PlanarYUVLuminanceSource(com.google.zxing.PlanarYUVLuminanceSource source) {
		super(source.getWidth(), source.getHeight());
		this.source = source;
	}

	@Override
	public byte[] getRow(int y, byte[] row) {
		return source.getRow(y, row);
	}

	@Override
	public byte[] getMatrix() {
		return source.getMatrix();
	}

	@Override
	public boolean isCropSupported() {
		return true;
	}

	@Override
	public LuminanceSource crop(int left, int top, int width, int height) {
		return new PlanarYUVLuminanceSource((com.google.zxing.PlanarYUVLuminanceSource) source.crop(left, top, width, height));
	}

	public Bitmap renderCroppedGreyscaleBitmap() {
		int width = getWidth();
		int height = getHeight();
		// getMatrix yields exactly width × height bytes of the crop, one per pixel, row by row.
		byte[] matrix = getMatrix();
		int[] pixels = new int[width * height];
		for (int i = 0; i < pixels.length; i++) {
			int grey = matrix[i] & 0xff;
			// Multiplying by 0x00010101 copies the grey value into red, green and blue: grey 0x80
			// gives 0xFF808080, an opaque mid-grey.
			pixels[i] = 0xFF000000 | (grey * 0x00010101);
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
