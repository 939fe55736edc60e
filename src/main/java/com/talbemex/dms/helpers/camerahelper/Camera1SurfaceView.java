/*
 * Drives the Camera1 wrapper from a TextureView's lifecycle. When the texture becomes available
 * (Camera1 chosen, or forced), startCamera binds the camera to it, opens it with the view's size
 * and the display rotation, starts the preview and buffers, then launches a reader thread for the
 * frames. stopCamera1 undoes this in reverse order: stop the reader, stop and close the camera,
 * drop the listener, then discard queued frames. mCameraRunning guards both paths, so repeated
 * starts or stops do nothing, and mTexture is valid only between the available and destroyed
 * callbacks.
 */
package com.talbemex.dms.helpers.camerahelper;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * Camera1 preview on a TextureView: once the texture is available the camera is opened on it, its
 * preview started and its preview buffers configured, and a reader thread hands the frames to the
 * camera helper.
 */
public class Camera1SurfaceView extends TextureView implements TextureView.SurfaceTextureListener {

    private static final String TAG = "Camera1SurfaceView";
    /** CameraWrapper's UI message for a torch change; its other messages report a failed camera. */
    private static final int Ui_Msg_Torch_Success = 100;
    /**
     * Upper bound in ms on how long stopping waits for the reader thread to end.
     */
    private static final int Reader_Join_Time = 500;

    protected boolean mInitialized;
    protected boolean mCameraRunning;
    protected boolean mCameraSuccess;
    protected boolean mForceUseOfCamera1Api;
    protected final CameraNotify mNotify = new CameraNotify() {
        @Override
        public void onCameraAvailable() {
            // Set once the wrapper reports that the camera has opened.
            mCameraSuccess = true;
        }
    };

    /**
     * Runs on the main looper, so a failure reported from a camera thread stops the camera on the
     * UI thread. Every message code other than the torch one counts as a failure.
     */
    private final Handler mUIHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what != Ui_Msg_Torch_Success) {
                Log.e(TAG, "Camera failed: " + msg.what);
                stopCamera1();
            }
        }
    };
    private SurfaceTexture mTexture;
    private ReaderWorkerThread<byte[]> mReaderThread;

    public Camera1SurfaceView(Context context) {
        super(context);
        setupCamera1();
    }

    public Camera1SurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupCamera1();
    }

    private void setupCamera1() {
        // If any condition fails, mInitialized stays false and initializeSurface can retry later,
        // for example once a camera helper exists.
        if (!isInEditMode() && !CameraWrapperBase.useCamera2() && haveCameraObject()) {
            setSurfaceTextureListener(this);
            mInitialized = true;
        }
    }

    /**
     * Completes the set-up when the camera helper was created after this view.
     */
    public void initializeSurface() {
        if (!mInitialized) {
            setupCamera1();
        }
    }

    protected boolean haveCameraObject() {
        return CameraWrapperBase.get() != null && CameraWrapperBase.get().getCameraObject() != null;
    }

    public boolean isCameraRunning() {
        return mCameraRunning;
    }

    /**
     * Opens the Camera1 camera on the preview texture and starts its frames.
     *
     * @return true if the camera is running
     */
    public boolean startCamera() {
        CameraWrapper camera = CameraWrapper.get();
        // Returns the current state unchanged when a precondition is missing. For example, with no
        // texture yet it returns false, and onSurfaceTextureAvailable calls again later.
        if (mCameraRunning || mTexture == null || camera == null || !CameraWrapperBase.haveCameraPermission()) {
            return mCameraRunning;
        }
        camera.setSurfaceTexture(mTexture);
        // Removing first keeps the same listener from being registered twice across restarts.
        camera.removeCameraListener(mNotify);
        camera.setCameraListener(mNotify);
        // Clears frames left from an earlier session before new ones arrive.
        FrameQueue.getInstance().reset();
        int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        camera.open(getContext() instanceof Activity ? (Activity) getContext() : null, mTexture, getWidth(), getHeight(),
                getParent() instanceof ViewGroup ? (ViewGroup) getParent() : null, rotation, mUIHandler);
        // Preview and buffers are set up only after open, and the reader starts only once frames
        // can flow.
        camera.startPreview();
        camera.configureCameraBuffers();
        mReaderThread = new ReaderWorkerThread<>();
        mReaderThread.start();
        mCameraRunning = true;
        return true;
    }

    /**
     * Stops the frames and the preview, and closes the camera.
     */
    public void stopCamera() {
        stopCamera1();
    }

    private void stopCamera1() {
        if (!mCameraRunning) {
            return;
        }
        // Cleared first, so a second stop from the handler or the texture callback returns early.
        mCameraRunning = false;
        if (mReaderThread != null) {
            mReaderThread.stopReader();
            try {
                // Bounded wait: after 500 ms the camera is closed even if the reader hasn't
                // finished.
                mReaderThread.join(Reader_Join_Time);
            } catch (InterruptedException e) {
                Log.v(TAG, "Interrupted while waiting for the reader thread");
            }
            mReaderThread = null;
        }
        CameraWrapper camera = CameraWrapper.get();
        if (camera != null) {
            camera.stopPreview();
            camera.close(null);
            camera.removeCameraListener(mNotify);
        }
        // Frames still queued are dropped only after the camera can produce no more.
        FrameQueue.getInstance().cleanupPendingFrames();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        mTexture = surface;
        if (!CameraWrapperBase.useCamera2() || mForceUseOfCamera1Api) {
            startCamera();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        CameraWrapper camera = CameraWrapper.get();
        // Re-applies the rotation only while the camera runs, using the new texture size.
        if (mCameraRunning && camera != null) {
            int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            camera.setRotationToMatchScreen(getContext() instanceof Activity ? (Activity) getContext() : null,
                    width, height, rotation);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (!CameraWrapperBase.useCamera2() || mForceUseOfCamera1Api) {
            stopCamera1();
        }
        mTexture = null;
        // Returning true lets the TextureView release the texture, so the reference is dropped
        // above.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
