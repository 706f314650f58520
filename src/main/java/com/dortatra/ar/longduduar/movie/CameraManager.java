/*
 * Shows a camera preview on a surface and feeds each preview frame to a QrCodeDetector, passing
 * any decoded text to the ScanResultListener. Surface callbacks only post MSG_START_SCAN or
 * MSG_STOP_SCAN to a dedicated HandlerThread, so opening, configuring and releasing the camera all
 * happen on that worker. setSurfaceHolder must be called first for the surface events to arrive,
 * and the listener must be set before the first code is decoded. dispose ends the worker.
 */
package com.dortatra.ar.longduduar.movie;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import com.dortatra.ar.longduduar.qrcode.QrCodeDetector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CameraManager implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private final static String TAG = "CameraManager";

    private final static int MSG_START_SCAN = 0x0001;
    private final static int MSG_STOP_SCAN = 0x0002;
    private final static int MSG_EXE_SCAN = 0x0003;

    private QrCodeDetector mQrDetector;
    private ScanResultListener mResultListener;

    private Handler mHandler;
    private HandlerThread mHandlerThread;

    private SurfaceHolder mSurfaceHolder;
    private boolean mIsPreviewing;
    private Camera mCamera;
    private byte[] mBuffer;

    /**
     * Runs on the worker thread; messages with any other code are consumed and ignored.
     */
    private Handler.Callback mHandlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Log.d(TAG, "handleMessage: msg=" + msg.what);

            switch (msg.what) {
                case MSG_START_SCAN:
                    start();
                    break;
                case MSG_STOP_SCAN:
                    stop();
                    break;
                default:
                    break;
            }

            return true;
        }
    };

    public CameraManager() {
        Log.d(TAG, "CameraManager: ");
        mQrDetector = new QrCodeDetector();
        mIsPreviewing = false;

        // Camera delivers preview callbacks to the looper of the thread that called open(), and
        // start() runs here, so frame decoding also happens on this worker.
        mHandlerThread = new HandlerThread("camera_qr_thread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper(), mHandlerCallback);
    }

    private void sendMessageToBackground(int what, Object data) {
        Log.d(TAG, "sendMessageToBackground: ");
        Message msg = mHandler.obtainMessage(what);
        msg.obj = data;
        msg.sendToTarget();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated: ");
    }

    /**
     * Every size or format change queues a start; start() skips while mIsPreviewing, so repeated
     * changes do not reopen the camera.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, "surfaceChanged: ");
        mSurfaceHolder = holder;
        sendMessageToBackground(MSG_START_SCAN, null);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed: ");
        sendMessageToBackground(MSG_STOP_SCAN, null);
    }

    /**
     * The detector takes a Bitmap, so the NV21 preview bytes are compressed whole to JPEG at
     * quality 100 and decoded back. The preview size is read from the camera so the conversion
     * matches the buffer's layout.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Log.d(TAG, "onPreviewFrame: " + data.length);

        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = parameters.getPreviewSize();
        int w = size.width;
        int h = size.height;
        YuvImage image = new YuvImage(data, ImageFormat.NV21, w, h, null);
        ByteArrayOutputStream os = new ByteArrayOutputStream(data.length);
        if (image.compressToJpeg(new Rect(0, 0, w, h), 100, os)) {
            byte[] jpeg = os.toByteArray();
            Bitmap bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            String info = mQrDetector.decode(bmp);
            if (info != null) {
                mResultListener.onScanCompleted(info);
            }
        }

        // The single buffer is handed back only after decoding; with setPreviewCallbackWithBuffer
        // the camera drops frames while no buffer is queued, so the next frame can only arrive
        // after this.
        if (camera != null) {
            camera.addCallbackBuffer(mBuffer);
        }
    }

    /**
     * Registering this object as the holder's callback is what lets surfaceChanged and
     * surfaceDestroyed start and stop scanning.
     */
    public void setSurfaceHolder(SurfaceHolder holder) {
        Log.d(TAG, "setSurfaceHolder: holder=" + holder);
        holder.addCallback(this);
        mSurfaceHolder = holder;
    }

    public void setScanResultListener(ScanResultListener listener) {
        Log.d(TAG, "setScanResultListener: listener=" + listener);
        mResultListener = listener;
    }

    /**
     * Opens the camera, binds it to the current surface, sets a portrait rotation of 90 degrees
     * and continuous video focus, then sizes one callback buffer from the preview format. For 640
     * x 480 NV21 at 12 bits per pixel: 640 * 480 * 12 / 8 = 460800 bytes.
     */
    public synchronized void start() {
        Log.d(TAG, "start: ");
        if (!mIsPreviewing) {
            mCamera = Camera.open();
            try {
                mCamera.setPreviewDisplay(mSurfaceHolder);
            } catch (IOException e) {
                // The failure is only logged and setup carries on.
                Log.e(TAG, "Set camera preview failed", e);
            }

            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            parameters.set("orientation", "portrait");
            parameters.set("rotation", 90);

            mCamera.setDisplayOrientation(90);
            mCamera.setParameters(parameters);

            Camera.Size previewSize = mCamera.getParameters().getPreviewSize();
            int bitsPerPixel = ImageFormat.getBitsPerPixel(mCamera.getParameters().getPreviewFormat());
            int bufSize = previewSize.width * previewSize.height * bitsPerPixel / 8;
            mBuffer = new byte[bufSize];

            mCamera.addCallbackBuffer(mBuffer);
            mCamera.setPreviewCallbackWithBuffer(this);
            mCamera.startPreview();

            mIsPreviewing = true;
        }
    }

    /**
     * Clears the preview callback before release so no further frames reach onPreviewFrame; does
     * nothing while no preview runs.
     */
    public synchronized void stop() {
        Log.d(TAG, "stop: ");
        if (mIsPreviewing) {
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.setPreviewCallbackWithBuffer(null);
                mCamera.release();
            }
            mIsPreviewing = false;
        }
    }

    public void dispose() {
        Log.d(TAG, "dispose: ");
        // The queued stop releases the camera before the worker quits; join() blocks the caller until
        // the worker exits.
        sendMessageToBackground(MSG_STOP_SCAN, null);
        mHandlerThread.quitSafely();
        try {
            mHandlerThread.join();
        } catch (InterruptedException ex) {
            Log.e(TAG, "Background worker thread was interrupted while joined", ex);
        }
    }

    public interface ScanResultListener {
        void onScanCompleted(String info);
    }
}
