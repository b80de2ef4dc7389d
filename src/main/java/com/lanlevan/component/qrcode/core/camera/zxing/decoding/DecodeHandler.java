/*
 * Decodes camera frames on the decode thread and reports each outcome to the capture handler. A
 * frame first goes to ZBar, limited to the camera's crop rectangle. If ZBar yields no text and the
 * camera supports planar YUV, the frame is built into a luminance source and passed to a shared
 * ZXing MultiFormatReader. Successes carry a Result and, where available, a cropped greyscale
 * bitmap. Frames come one at a time, because the capture handler requests the next one only after
 * a failure message. A quit message stops this thread's looper.
 */
package com.lanlevan.component.qrcode.core.camera.zxing.decoding;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.lanlevan.component.qrcode.core.camera.zxing.camera.CameraManager;
import com.lanlevan.component.qrcode.core.camera.zxing.camera.PlanarYUVLuminanceSource;
import com.lanlevan.uni.component.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import detu.net.sourceforge.zbar.Image;
import detu.net.sourceforge.zbar.ImageScanner;
import detu.net.sourceforge.zbar.Symbol;

import java.util.Hashtable;

final class DecodeHandler extends Handler {
	private static final String TAG = DecodeHandler.class.getSimpleName();

	private final Handler messageHandler;
	/**
	 * One reader serves every frame; its hints are set once in the constructor, and it is reset
	 * after each ZXing attempt.
	 */
	private final MultiFormatReader multiFormatReader = new MultiFormatReader();
	
	private CameraManager cameraManager;

	DecodeHandler(CameraManager cameraManager, Handler messageHandler,
			Hashtable<DecodeHintType, Object> hints) {
		multiFormatReader.setHints(hints);
		this.messageHandler = messageHandler;
		this.cameraManager = cameraManager;
	}

	@Override
	public void handleMessage(Message message) {
		if (message.what == R.id.dt_uni_decode) {
			// The message object is read as the raw preview bytes and arg1 and arg2 as the frame
			// width and height.
			decode((byte[]) message.obj, message.arg1, message.arg2);
		} else if (message.what == R.id.dt_uni_quit) {
			// Ending the looper lets the decode thread finish, which is what CaptureHandler's join
			// waits for.
			Looper.myLooper().quit();
		}
	}

	/**
	 * 1.使用ZBar识别二维码，且成功得到A: 成功的运行ZBar库 B:识别得到图片中t解析失败
	 */
	private void decode(byte[] data, int width, int height) {
		long start = System.currentTimeMillis();
		Result rawResult = null;
		if (null != cameraManager) {
			// Y800 treats the buffer as 8-bit greyscale; sizes are passed in height, width order,
			// the same order used for getCropRect and buildLuminanceSource below.
			Image barcode = new Image(height, width, "Y800");
			barcode.setData(data);
			Rect rect = cameraManager.getCropRect(height, width);
			barcode.setCrop(rect.top, rect.left, rect.width(), rect.height());

			// A new scanner is made for each frame and released with destroy once its results are
			// read.
			ImageScanner scanner = new ImageScanner();

			String code = null;
			int result = scanner.scanImage(barcode);
			if (result != 0) {
				// When several symbols are found, only the last one's data is kept in code.
				for (Symbol sym : scanner.getResults()) {
					code = sym.getData();
					
					Log.d(TAG,"DecodeHandler.java --> 1. ZBar sym.getData:" + (Object) null);
				}
			}
			scanner.destroy();
			//识别成功
			if (!TextUtils.isEmpty(code)) {
				// The ZBar text is wrapped in a ZXing Result with no points, so the capture
				// handler can read it with getText like a ZXing result.
				rawResult = new Result(code.toString(), data,
            			new ResultPoint[]{}, BarcodeFormat.AZTEC);
            	long end = System.currentTimeMillis();
            	Log.d(TAG, "Found barcode (" + (end - start) + " ms):\n" + rawResult.toString());
            	Message message = Message.obtain(messageHandler, R.id.dt_uni_decode_succeeded, rawResult);
            	Bundle bundle = new Bundle();
            	// The cropped frame goes along, as on the ZXing path, where its format allows it.
            	if (cameraManager.isSupportPlanarYUV()) {
            		bundle.putParcelable("barcode_bitmap", cameraManager.buildLuminanceSource(data, height, width).renderCroppedGreyscaleBitmap());
            	}
            	message.setData(bundle);
            	message.sendToTarget();
			}else{
				//qrcode
				Log.d(TAG,"DecodeHandler.java --> 2. ZBar PlanarYUVLuminanceSource parse start");
				// Without planar YUV support only ZBar is tried, and the frame is reported failed
				// without a bitmap.
				if(cameraManager.isSupportPlanarYUV()==false){
					 Log.d(TAG,"DecodeHandler.java -->PlanarYUVLuminanceSource isSupportPlanarYUV() == NO");
					 Message.obtain(messageHandler, R.id.dt_uni_decode_failed).sendToTarget();
					 return;
				}
				PlanarYUVLuminanceSource source = null;
            	try {
            		// The second attempt builds a luminance source from the same bytes and in the
            		// same height, width order.
            		source = cameraManager.buildLuminanceSource(data, height, width);
            		
            		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
                    try {
                    	// The decode uses the hints set once in the constructor.
                    	rawResult = multiFormatReader.decodeWithState(bitmap);
                    } catch (ReaderException notFound) {
                    	// No code in this frame: rawResult stays null, so the next frame is asked for.
                    }
                    
                    if(null != rawResult){
                    	long end = System.currentTimeMillis();
                    	Log.d(TAG, "Found barcode (" + (end - start) + " ms):\n" + rawResult.toString());
                    	Message message = Message.obtain(messageHandler, R.id.dt_uni_decode_succeeded, rawResult);
                    	Bundle bundle = new Bundle();
                    	// The cropped greyscale image travels with the result under the key that
                    	// CaptureHandler reads.
                    	bundle.putParcelable("barcode_bitmap", source.renderCroppedGreyscaleBitmap());
                    	message.setData(bundle);
                    	message.sendToTarget();
                    }else{
                    	 Message message = Message.obtain(messageHandler, R.id.dt_uni_decode_failed);
                    	 if(null != message){
                    		 Bundle bundle = new Bundle();
                         	 // A failed ZXing attempt also sends the cropped frame, so the
                         	 // callback gets a bitmap for every frame tried this way.
                         	 bundle.putParcelable("barcode_bitmap", source.renderCroppedGreyscaleBitmap());
                         	 message.setData(bundle);
                         	 message.sendToTarget();
                    	 }
                    }
                    
            	} catch (Exception exception) {
            	} finally {
            		// Resetting in finally clears reader state between frames, even when decoding
            		// throws.
            		multiFormatReader.reset();
            	}
			 }
		}
	}
}
