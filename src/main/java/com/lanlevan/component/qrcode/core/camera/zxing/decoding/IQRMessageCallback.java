package com.lanlevan.component.qrcode.core.camera.zxing.decoding;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * 识别相关的消息
 */
public interface IQRMessageCallback {

	/** 扫描到结果 */
	public void onScanResult(String info);
	
	/** 识别到的二维码图片 */
	public void onReadBitmap(Bitmap bitmap);
	
	/** 返回拍照之前的页面 */
	public void onReturn(Intent intent);
	
	/** lanuch for product */
	public void onLaunchProduct(Uri uri);
	
	/** 要求打开权限 */
	public void onNoCameraPermission();
	
}
