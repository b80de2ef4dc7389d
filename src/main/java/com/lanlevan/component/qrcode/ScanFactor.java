/*
 * Front end for QR scanning that picks a hardware scanner or a camera pipeline at init time, then
 * forwards lifecycle, frame-size, flash and beep calls to the inner QRCamera when one exists. On
 * the hardware path the IDataScan singleton is started and reports back through onIDataScanResult.
 * On the camera path, QRCamera opens the camera once its surface exists and lets a CaptureHandler
 * decode frames. Both paths end in postScanResult, which notifies the message callback, the static
 * LiveData and the ScanResultObserve singleton. The call order is initWithCamera, then onInit,
 * then onResume and onPause, and finally onDestroy.
 */
package com.lanlevan.component.qrcode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.widget.Toast;

import androidx.lifecycle.MutableLiveData;

import com.lanlevan.component.qrcode.core.camera.zxing.camera.CameraManager;
import com.lanlevan.component.qrcode.core.camera.zxing.decoding.CaptureHandler;
import com.lanlevan.component.qrcode.core.camera.zxing.decoding.IQRFrame;
import com.lanlevan.component.qrcode.core.camera.zxing.decoding.IQRMessageCallback;
import com.lanlevan.component.qrcode.core.camera.zxing.view.OnDrawFinder;
import com.lanlevan.component.qrcode.core.camera.zxing.view.ScanView;
import com.lanlevan.component.qrcode.core.idata.IDataScan;
import com.lanlevan.component.qrcode.core.idata.IDataScanResultCallback;
import com.lanlevan.component.qrcode.result.ScanResult;
import com.lanlevan.uni.component.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;

import java.io.IOException;
import java.util.Vector;

public class ScanFactor implements IDataScanResultCallback {
    final private static String TAG = "ScanFactor";
    /**
     * Shared by all instances; resetQRResultLiveData swaps in a new object, so anyone still
     * observing the old one stops getting results.
     */
    private static MutableLiveData<String> qrResult = new MutableLiveData<>();

    public static MutableLiveData<String> resetQRResultLiveData() {
        qrResult = new MutableLiveData<>();
        return qrResult;
    }
    public static boolean isIDataDevice() {
        // Exact, case-sensitive comparison of the manufacturer string; any other value selects the
        // camera path.
        return Build.MANUFACTURER.equals("idata");
    }


    /**
     * Returns whichever LiveData is current at call time, so call it again after a reset.
     */
    public static MutableLiveData<String> QRResultLiveData() {
        return qrResult;
    }

    public enum ScanType {
        TypeCamera,
        TypeIData
    }

    /**
     * Set only on the camera path; it stays null on the hardware path, which turns the flash
     * methods into no-ops.
     */
    private CameraManager cameraManager;
    private QRCamera qrCamera;
    private IQRMessageCallback messageCallback;
    /**
     * Defaults to the camera type until initWithCamera decides; onDestroy reads it to know whether
     * the hardware scanner must be shut down.
     */
    public ScanType scanType = ScanType.TypeCamera;


    public ScanFactor initWithCamera(SurfaceHolder surfaceHolder,
                                     Context context, ScanView<ResultPoint> scanView,
                                     IQRMessageCallback messageCallback
    ) {
        this.messageCallback = messageCallback;
        if (isIDataDevice()) {
            scanType = ScanType.TypeIData;
            // The context is cast to Activity, so on this path it must be an Activity or a
            // ClassCastException is thrown.
            IDataScan.getInstance().initScanner((Activity) context, this);
            IDataScan.getInstance().start();
        } else {
            cameraManager = CameraManager.create(context);
            scanType = ScanType.TypeCamera;
            // Without a holder no QRCamera is built, and every later method that forwards to it
            // silently does nothing.
            if (surfaceHolder != null) {
                qrCamera = new QRCamera(cameraManager,surfaceHolder, context, scanView);
            }
        }
        return this;
    }

    public QRCamera getQRCamera(){
        return this.qrCamera;
    }

    /**
     * Like the other forwarding methods below, this has no effect until the camera path has built
     * a QRCamera.
     */
    public void updateScanCenterPercentOffset(float centerOffset) {
        if (qrCamera != null) {
            qrCamera.updateScanCenterPercentOffset(centerOffset);
        }
    }

    public void setTopOffset(int offset) {
        if (qrCamera != null) {
            qrCamera.setScanTop(offset);
        }
    }

    public void updateScanFrameSize(int scanFrameSize) {
        if (qrCamera != null) {
            qrCamera.updateScanFrameSize(scanFrameSize);
        }
    }

    public void updateSize(float centerOffset, int scanFrameSize) {
        if (qrCamera != null) {
            qrCamera.updateSize(centerOffset,scanFrameSize);
        }
    }

    public void onInit() {
        if (qrCamera != null) {
            qrCamera.onInit();
        }
    }

    public void onResume() {
        if (qrCamera != null) {
            qrCamera.onResume();
        }
    }


    public void onPause() {
        if (qrCamera != null) {
            qrCamera.onPause();
        }

    }

    /**
     * Camera resources are released first; the hardware scanner is stopped only when that path was
     * chosen at init.
     */
    public void onDestroy() {
        if (qrCamera != null) {
            qrCamera.onDestroy();
        }
        if (scanType == ScanType.TypeIData) {
            IDataScan.getInstance().onDestroy();
        }
    }

    /**
     * Asks the decode handler to resume preview and decoding, e.g. after a result was handled; it
     * has no effect before initCamera has created the handler.
     */
    public void scanContinue() {
        if (qrCamera != null) {
            qrCamera.startRestartPreviewAndDecode();
        }

    }

    public void toggleFlashLight() {
        // Both checks are needed, because cameraManager can exist without a QRCamera when no
        // holder was given.
        if (qrCamera != null && cameraManager != null) {
            cameraManager.flashHandler();
        }
    }


    public void flashToggle(boolean isOn) {
        if (qrCamera != null && cameraManager != null) {
            if (isOn) {
                cameraManager.flashOn();
            } else {
                cameraManager.flashOff();
            }
        }
    }


    public void playBeepSound() {
        if (qrCamera != null) {
            qrCamera.playBeepSound();
        }
    }

    public void onKeyDown(int keyCode, KeyEvent event) {
    }

    public void onKeyUp(int keyCode, KeyEvent event) {
    }

    @Override
    public void onIDataScanResult(String text) {
        postScanResult(text);
    }


    private void postScanResult(String text) {
        Log.e(TAG, "postScanResult()" + text);
        // The callback runs first, then the LiveData and ScanResultObserve. postValue may be called
        // from any thread and delivers on the main thread; rapid posts may collapse to the latest
        // value.
        if (messageCallback != null) {
            messageCallback.onScanResult(text);
        }
        qrResult.postValue(text);
        // ScanResultObserve drops the result if nobody has called observe yet; no second value is
        // attached here.
        ScanResultObserve.getInstance().postResult(new ScanResult(text, null));
    }


    /**
     * Camera-backed scanner that owns the decode handler and the beep player. As a SurfaceHolder
     * callback it opens the camera when the surface appears. As the handler's frame and message
     * target, it supplies the framing rect and forwards results to the outer class.
     */
    public class QRCamera implements SurfaceHolder.Callback,
            ScanView.IonScan<ResultPoint>, IQRFrame, IQRMessageCallback {

        private CaptureHandler handler;
        /**
         * Tracks whether the surface is alive, so onResume can reopen the camera at once and
         * surfaceCreated opens it only on the first create after a destroy.
         */
        private boolean hasSurface = false;
        /**
         * 相机扫描视图管理器
         */
        private ScanView<ResultPoint> scanView;
        /**
         * zxing二维码解码支持格式
         */
        private Vector<BarcodeFormat> decodeFormats;
        /**
         * zxing二维码解码字符集
         */
        private String characterSet;
        private SurfaceHolder surfaceHolder;
        private SoundPlay soundPlay;
        private Context context;
        private CameraManager cameraManager;
        /**
         * Passed to getFramingRect to place the scan frame; 0.5 by default.
         */
        private float scanCenterPercentOffset = 0.5f;
        /**
         * Default frame size, pushed to the CameraManager in onInit and in updateScanFrameSize.
         */
        private int scanFrameSize = 150;

        /**
         * This constructor leaves context and cameraManager null, so initCamera skips openDriver
         * and getSlideOffset returns an empty Rect.
         */
        public QRCamera(SurfaceHolder surfaceHolder, ScanView<ResultPoint> scanView) {
            this.surfaceHolder = surfaceHolder;
            this.decodeFormats = null;
            this.characterSet = "ISO-8859-1";
            this.scanView = scanView;
            // Registers this object for scan-view callbacks, so scanView must not be null here.
            this.scanView.setListener(this);
            soundPlay = new SoundPlay();

        }

        public QRCamera(CameraManager cameraManager, SurfaceHolder surfaceHolder, Context context, ScanView<ResultPoint> scanView) {
            this.surfaceHolder = surfaceHolder;
            this.context = context;
            this.cameraManager = cameraManager;
            this.decodeFormats = null;
            this.characterSet = "ISO-8859-1";
            this.scanView = scanView;
            this.scanView.setListener(this);
            soundPlay = new SoundPlay();
        }

        public void updateScanCenterPercentOffset(float centerOffset) {
            scanCenterPercentOffset = centerOffset;
            drawViewfinder();
        }

        public void updateScanFrameSize(int scanFrameSize) {
            this.scanFrameSize = scanFrameSize;
            if(cameraManager!=null){
                cameraManager.updateSize(scanFrameSize);
            }
            drawViewfinder();
        }

        /**
         * Unlike updateScanFrameSize, this method does not pass the new size to the CameraManager;
         * it only stores both values and redraws.
         */
        public void updateSize(float centerOffset, int scanFrameSize) {
            this.scanCenterPercentOffset = centerOffset;
            this.scanFrameSize = scanFrameSize;
            drawViewfinder();
        }

        /**
         * Also gives SoundPlay the context that its onResume reads, where the beep player is built
         * once playBeep is set.
         */
        public void onInit() {
            if(this.cameraManager!=null){
                cameraManager.updateSize(scanFrameSize);
            }
            if (soundPlay != null) {
                soundPlay.initBeepSound(this.context);
            }
        }

        public void setScanTop(int topOffset) {
            if(cameraManager!=null){
                cameraManager.setTopOffset(topOffset);
            }
        }

        /**
         * Stops the decode thread before closing the camera, then drops the handler so initCamera
         * builds a new one on resume.
         */
        public void onPause() {
            if (handler != null) {
                handler.quitSynchronously();
                handler = null;
            }
            releaseCamera();
        }

        /**
         * If the surface is still alive the camera reopens here; otherwise it opens in
         * surfaceCreated, once addCallback below has been registered.
         */
        protected void onResume() {
            if (surfaceHolder != null) {
                //surface 相机已经打开
                if (hasSurface) {
                    initCamera(surfaceHolder, new IErrorCallback() {
                        @Override
                        public void onError(String msg) {
                            Toast.makeText(context, "相机打开失败:" + msg, Toast.LENGTH_LONG).show();
                        }
                    });
                }


                surfaceHolder.addCallback(this);
                surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                //播放声音初始化
                soundPlay.onResume();
            }
        }


        /**
         * Here the camera closes first, then pending handler messages are cleared, the thread
         * stops and the beep player is released.
         */
        public void onDestroy() {
            releaseCamera();
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
                handler.quitSynchronously();
                handler = null;
            }
            // soundPlay is dereferenced without a null check; both constructors always create it.
            if (soundPlay.mediaPlayer != null) {
                soundPlay.mediaPlayer.release();
                soundPlay.mediaPlayer = null;
            }
        }

        public void playBeepSound() {
            if (soundPlay != null) {
                soundPlay.playBeepSound();
            }
        }

        /**
         * 关闭相机
         */
        private void releaseCamera() {
            if (cameraManager != null) {
                cameraManager.closeDriver();
            }
        }

        /**
         * 初始化打开相机,准备扫描
         */
        private void initCamera(SurfaceHolder surfaceHolder, IErrorCallback errorCallback) {
            // Decode settings reset on each open: decodeFormats becomes null and ISO-8859-1 is the
            // character set handed to CaptureHandler.
            this.decodeFormats = null;
            this.characterSet = "ISO-8859-1";
            try {
                // 打开相机,并开启预览
                if (cameraManager != null && surfaceHolder != null) {
                    cameraManager.openDriver(surfaceHolder);
                }
            } catch (IOException ioe) {
                Log.e(TAG, "相机打开异常");
                ioe.printStackTrace();
                if (errorCallback != null) {
                    errorCallback.onError(ioe.getMessage());
                }

            } catch (RuntimeException e) {
                Log.e(TAG, "相机打开异常");
                e.printStackTrace();
                // 打开相机失败
                if (errorCallback != null) {
                    errorCallback.onError(e.getMessage());
                }
            }
            // 初始化扫码线程
            if (handler == null) {
                handler = new CaptureHandler(cameraManager, this, this, decodeFormats, characterSet);
            }
            // 发送重新开启预览的消息
            handler.restartPreviewAndDecode(1);
        }

        public void startRestartPreviewAndDecode() {
            if (handler != null) {
                handler.restartPreviewAndDecode(1);
            }

        }


        @Override
        public OnDrawFinder<ResultPoint> getViewfinderView() {
            return scanView;
        }

        @Override
        public void drawViewfinder() {
            if (scanView != null) {
                scanView.onRedraw();
            }
        }


        /**
         * SurfaceHolder创建成功后,初始化设置相关参数并开启扫描
         *
         * @param holder
         */
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The guard keeps a second create without an intervening destroy from opening the
            // camera twice.
            if (!hasSurface) {
                hasSurface = true;
                // 相机尚未打开
                initCamera(holder, new IErrorCallback() {
                    @Override
                    public void onError(String msg) {
                        // 打开相机失败
                        Toast.makeText(context, "相机打开失败,请检查摄像头权限是否开启", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Only the flag is reset here; the camera is closed by onPause or onDestroy.
            hasSurface = false;
        }


        @Override
        public Rect getSlideOffset() {
            // Falls back to an empty Rect when this QRCamera has no CameraManager.
            if(cameraManager!=null){
                return cameraManager.getFramingRect(scanCenterPercentOffset);
            }else{
                return new Rect();
            }

        }

        @Override
        public float getX(ResultPoint result) {
            return result.getX();
        }

        @Override
        public float getY(ResultPoint result) {
            return result.getY();
        }

        @Override
        public void onNoCameraPermission() {
            if (messageCallback != null) {
                messageCallback.onNoCameraPermission();
            }
        }

        @Override
        public void onScanResult(String text) {
            // Decoded text from the handler goes to the outer postScanResult, the same route the
            // hardware path uses.
            postScanResult(text);
        }

        @Override
        public void onReadBitmap(Bitmap bitmap) {
            if (messageCallback != null) {
                messageCallback.onReadBitmap(bitmap);
            }
        }

        @Override
        public void onLaunchProduct(Uri uri) {
            if (messageCallback != null) {
                messageCallback.onLaunchProduct(uri);
            }
        }

        @Override
        public void onReturn(Intent result) {
            if (messageCallback != null) {
                messageCallback.onReturn(result);
            }
        }


    }

    /**
     * Holds the beep MediaPlayer and the vibration setting. playBeep is recomputed in onResume
     * from the ringer mode, and the player is built at most once while it stays non-null.
     */
    private class SoundPlay {
        private boolean playBeep;
        private boolean vibrateEnable;
        private Context context;
        private MediaPlayer mediaPlayer;
        private final MediaPlayer.OnCompletionListener beepListener = (mediaPlayer) -> {
            // Rewinds after each play so that the next start begins from the beginning.
            mediaPlayer.seekTo(0);
        };
        /**
         * 时间
         */
        private static final long VIBRATE_DURATION = 200L;
        /**
         * 音量
         */
        private static final float BEEP_VOLUME = 0.10F;

        public void initBeepSound(Context context) {
            this.context = context;
            // Built only once, and only when playBeep is already true (onResume sets it).
            if (playBeep && mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setOnCompletionListener(beepListener);
                // The raw resource descriptor is closed right after setDataSource has taken its
                // offset and length.
                AssetFileDescriptor file = this.context.getResources().openRawResourceFd(R.raw.beep);
                try {
                    mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                    file.close();
                    mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                    mediaPlayer.prepare();
                } catch (IOException ignored) {
                    // If preparing fails the player is dropped, so playBeepSound then skips the
                    // sound without error.
                    mediaPlayer = null;
                }
            }
        }

        public void onResume() {
            playBeep = true;
            // Reads this.context, which stays null until initBeepSound has run, so onInit must
            // come before onResume.
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // A missing AudioManager maps to 0, which is not RINGER_MODE_NORMAL, so the beep is
            // switched off; silent or vibrate mode disables it the same way.
            int ringerMode = audioManager != null ? audioManager.getRingerMode() : 0;
            if (ringerMode != AudioManager.RINGER_MODE_NORMAL) {
                playBeep = false;
            }
            initBeepSound(context);
        }

        public void enableVibrate(boolean vibrate) {
            vibrateEnable = vibrate;
        }

        public void playBeepSound() {
            if (playBeep && mediaPlayer != null) {
                mediaPlayer.start();
            }
            // Vibration does not depend on the ringer check; vibrateEnable stays false until
            // enableVibrate(true) is called.
            if (vibrateEnable) {
                ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VIBRATE_DURATION);
            }
        }
    }
}
