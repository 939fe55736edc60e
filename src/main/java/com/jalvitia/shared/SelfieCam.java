/*
 * Shows the front camera's preview in a SurfaceView placed behind the web view, and captures a
 * still photo from it. The camera opens only when the lifecycle is resumed and the surface exists,
 * so openCamera is called from both onResume and surfaceCreated, and only the later of the two
 * gets through. onPause and surfaceDestroyed each close the camera, and openCamera can open it
 * again afterwards. takePicture needs the camera to be open.
 */
package com.jalvitia.shared;

import android.hardware.Camera;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

/**
 * The front camera's preview in a view under the web view, which the plugin makes transparent while
 * the camera is open. takePicture answers the page's callback with the photo, a JPEG in base64.
 */
public class SelfieCam implements ScannerInterface, SurfaceHolder.Callback {
    private static final String TAG = "SelfieCam";

    private final CordovaWebView webView;
    private SurfaceView surfaceView;
    private Camera camera;
    private boolean hasSurface = false;
    private boolean resumed = false;

    public SelfieCam(CordovaWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onStart() {
        // Each onStart builds a new view, and onStop takes it out again.
        surfaceView = new SurfaceView(webView.getContext());
        surfaceView.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
        ((FrameLayout) webView.getView().getParent()).addView(surfaceView, 0);
        // The surface is created only after the view is attached, so surfaceCreated usually
        // arrives after onResume has already returned without opening the camera.
        surfaceView.getHolder().addCallback(this);
    }

    @Override
    public void onResume() {
        resumed = true;
        openCamera();
    }

    @Override
    public void onPause() {
        resumed = false;
        closeCamera();
    }

    @Override
    public void onStop() {
        SharedCameraHelper.hideAndRemoveView(surfaceView);
    }

    public void takePicture(final CordovaInterface cordova, final CallbackContext callbackContext) {
        if (camera == null) {
            callbackContext.error("Camera isn't open");
            return;
        }
        // Only the JPEG callback is given; the shutter and raw callbacks are null.
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(final byte[] jpeg, Camera taken) {
                // Taking the picture stopped the preview; it goes on for the next one.
                taken.startPreview();
                // The base64 encoding and the reply run on Cordova's thread pool, off the thread
                // that delivered the picture.
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        callbackContext.success(Base64.encodeToString(jpeg, Base64.NO_WRAP));
                    }
                });
            }
        });
    }

    private void openCamera() {
        // All three conditions must hold; e.g. onResume before surfaceCreated finds hasSurface
        // false and returns, then surfaceCreated opens the camera.
        if (camera != null || !resumed || !hasSurface) {
            return;
        }
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // The loop stops at the first front-facing camera, because the camera is no longer
            // null.
            for (int id = 0; id < Camera.getNumberOfCameras() && camera == null; id++) {
                Camera.getCameraInfo(id, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    camera = Camera.open(id);
                    // The front camera's picture is mirrored; this turns it upright in portrait.
                    camera.setDisplayOrientation((360 - info.orientation) % 360);
                }
            }
            // With no front camera, Camera.open() opens the first back-facing one.
            if (camera == null) {
                camera = Camera.open();
            }
            camera.setPreviewDisplay(surfaceView.getHolder());
            camera.startPreview();
        } catch (Exception e) {
            // Camera.open throws when another app holds the camera.
            Log.e(TAG, "The camera could not be opened", e);
            // Releases a camera that was opened before a later step failed, so a later openCamera
            // can try again.
            closeCamera();
        }
    }

    private void closeCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            // Clearing the field lets openCamera open a new camera and makes takePicture report
            // the camera as closed.
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
        closeCamera();
    }
}
