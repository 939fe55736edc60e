package com.manateeworks;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * Stand-in for the Manatee Works camera driver (com.manateeworks, not served): the back camera on
 * android.hardware.Camera, shown on the caller's surface. Each requestPreviewFrame hands the next
 * preview frame to the caller's handler once, as a message with the frame (NV21, grey plane first)
 * in obj and its width and height in arg1 and arg2; each requestAutoFocus focuses once and then
 * tells the handler, a little later so that a caller that asks again at once does not refocus
 * without pause.
 */
public final class CameraManager {
    private static final long AUTO_FOCUS_INTERVAL_MS = 1500;

    private static CameraManager cameraManager;
    private static int desiredWidth = 800;
    private static int desiredHeight = 480;

    private Camera camera;
    private boolean previewing = false;
    private int width;
    private int height;
    private Handler previewHandler;
    private int previewMessage;

    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            Handler handler = previewHandler;
            previewHandler = null;
            if (handler != null) {
                handler.obtainMessage(previewMessage, width, height, data).sendToTarget();
            }
        }
    };

    private CameraManager() {
    }

    /**
     * The driver needs no context here; the one instance is made on the first call.
     */
    public static void init(Context context) {
        if (cameraManager == null) {
            cameraManager = new CameraManager();
        }
    }

    public static CameraManager get() {
        return cameraManager;
    }

    /**
     * The preview size that openDriver asks for: the camera's nearest.
     */
    public static void setDesiredPreviewSize(int width, int height) {
        desiredWidth = width;
        desiredHeight = height;
    }

    /**
     * Opens the camera on the surface, or, when it is open already, only moves it there.
     *
     * @param portrait whether the preview is shown upright in portrait
     */
    public void openDriver(SurfaceHolder holder, boolean portrait) throws IOException {
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("No back camera");
            }
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size best = null;
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            if (sizes != null) {
                for (Camera.Size size : sizes) {
                    if (best == null || distance(size) < distance(best)) {
                        best = size;
                    }
                }
            }
            if (best != null) {
                parameters.setPreviewSize(best.width, best.height);
                camera.setParameters(parameters);
            }
            Camera.Size size = camera.getParameters().getPreviewSize();
            width = size.width;
            height = size.height;
            camera.setDisplayOrientation(portrait ? 90 : 0);
        }
        camera.setPreviewDisplay(holder);
    }

    private static int distance(Camera.Size size) {
        return Math.abs(size.width - desiredWidth) + Math.abs(size.height - desiredHeight);
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
        previewHandler = null;
    }

    public void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    public void requestPreviewFrame(Handler handler, int message) {
        if (camera != null && previewing) {
            previewHandler = handler;
            previewMessage = message;
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }

    public void requestAutoFocus(final Handler handler, final int message) {
        if (camera != null && previewing) {
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    handler.sendMessageDelayed(handler.obtainMessage(message, success), AUTO_FOCUS_INTERVAL_MS);
                }
            });
        }
    }
}
