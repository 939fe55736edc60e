package com.codecorp.decoder;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.codecorp.licensing.LicenseCallback;
import com.codecorp.licensing.LicenseStatusCode;
import com.codecorp.symbology.SymbologyType;

/**
 * Stand-in for Code Corp's Cortex decoder (com.codecorp, not served). Its licence activation is a
 * licence check, and here it always refuses (LicenseStatus_LicenseInvalid), since no licence can be
 * checked; an unlicensed decoder decodes nothing, so decoding never calls back. The camera preview
 * is real: the camera that the camera mode names ("front", else the back one) on
 * android.hardware.Camera, shown in getCameraPreview's view once its surface is there.
 */
public class CortexDecoderLibrary implements SurfaceHolder.Callback {
    private static final String TAG = "CortexDecoderLibrary";

    private static CortexDecoderLibrary shared;

    private final Context context;
    private final int facing;
    private SurfaceView preview;
    private Camera camera;
    private boolean previewWanted = false;
    private boolean hasSurface = false;
    private LicenseCallback licenseCallback;

    private CortexDecoderLibrary(Context context, String cameraMode) {
        this.context = context;
        facing = "front".equals(cameraMode) ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    /**
     * @return the decoder of this context, made on the first call
     */
    public static CortexDecoderLibrary sharedObject(Context context, String cameraMode) {
        if (shared == null || shared.context != context) {
            shared = new CortexDecoderLibrary(context, cameraMode);
        }
        return shared;
    }

    public static String stringFromSymbologyType(SymbologyType type) {
        return type.name();
    }

    public void setLicenseCallback(LicenseCallback callback) {
        licenseCallback = callback;
    }

    public void activateLicense(String key) {
        if (licenseCallback != null) {
            licenseCallback.onActivationResult(LicenseStatusCode.LicenseStatus_LicenseInvalid);
        }
    }

    // The decoder's settings and its decode callback, which only a licensed decoder would use.

    public void setEDKCustomerID(String customerId) {
    }

    public void setCallback(CortexDecoderLibraryCallback callback) {
    }

    public void enableBeepPlayer(boolean enable) {
    }

    public void enableROIDecoding(boolean enable) {
    }

    public void setRegionOfInterest(int left, int top, int width, int height, boolean inPixels) {
    }

    public void ensureRegionOfInterest(boolean ensure) {
    }

    public void startDecoding() {
    }

    public void stopDecoding() {
    }

    public View getCameraPreview() {
        if (preview == null) {
            preview = new SurfaceView(context);
            preview.getHolder().addCallback(this);
        }
        return preview;
    }

    public void startCameraPreview() {
        previewWanted = true;
        openCamera();
    }

    public void stopCameraPreview() {
        previewWanted = false;
        closeCamera();
    }

    private void openCamera() {
        if (camera != null || !previewWanted || !hasSurface) {
            return;
        }
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int id = 0; id < Camera.getNumberOfCameras() && camera == null; id++) {
                Camera.getCameraInfo(id, info);
                if (info.facing == facing) {
                    camera = Camera.open(id);
                }
            }
            if (camera == null) {
                camera = Camera.open();
            }
            camera.setPreviewDisplay(preview.getHolder());
            camera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "The camera could not be opened", e);
            closeCamera();
        }
    }

    private void closeCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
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
