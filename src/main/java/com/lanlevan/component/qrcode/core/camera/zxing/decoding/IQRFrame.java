/*
 * Lets the capture handler redraw the scan frame and reach the viewfinder view that receives
 * candidate result points.
 */
package com.lanlevan.component.qrcode.core.camera.zxing.decoding;

import com.lanlevan.component.qrcode.core.camera.zxing.view.OnDrawFinder;
import com.google.zxing.ResultPoint;

//识别区域，framing rect activity
public interface IQRFrame {

	/**
	 * Draw qrcode rectangle
	 */
	public void drawViewfinder();
	
	public OnDrawFinder<ResultPoint> getViewfinderView();
	
}
