package com.talbemex.dms.helpers.camerahelper;

import android.hardware.Camera;
import android.util.Log;

import com.talbemex.dms.R;
import com.talbemex.dms.internal.SdkInitProvider;

/**
 * The app's side of the camera: creating it picks the camera wrapper (Camera2 where the device
 * supports it, else Camera1) and makes this helper its receiver of preview frames and errors.
 */
public abstract class CameraHelper {

    private static final String TAG = "CameraHelper";

    public enum CameraError {
        None(R.string.error_camera_title_unknown, R.string.error_camera_text_unknown),
        Error_Camera_Not_Available(R.string.error_camera_title_no_camera, R.string.error_camera_text_no_camera),
        Error_Camera_Already_Open(R.string.error_camera_title_already_open, R.string.error_camera_text_already_open),
        Error_Camera_Capture_Session_Configuration_Failed(R.string.error_camera_title_configuration_failed,
                R.string.error_camera_text_configuration_failed),
        Error_Camera_Access_Exception(R.string.error_camera_title_permission_error, R.string.error_camera_text_permission_error),
        Error_Camera_Disconnected(R.string.error_camera_title_disconnected, R.string.error_camera_text_disconnected),
        Error_IO_Exception(R.string.error_camera_title_io_error, R.string.error_camera_text_io_error),
        Error_Camera_Not_Have_Full_Support(R.string.error_camera_title_no_full_support, R.string.error_camera_text_no_full_support),
        Error_Unknown(R.string.error_camera_title_unknown, R.string.error_camera_text_unknown);

        private final int mTitle;
        private final int mText;

        CameraError(int title, int text) {
            mTitle = title;
            mText = text;
        }

        public int getTitle() {
            return mTitle;
        }

        public int getText() {
            return mText;
        }
    }

    public CameraHelper() {
        CameraWrapperBase wrapper = CameraWrapperBase.isCamera2Available()
                ? Camera2Wrapper.create(SdkInitProvider.getAppContext())
                : CameraWrapper.create(SdkInitProvider.getAppContext());
        wrapper.setCameraObject(this);
    }

    /**
     * Called on the frame reader thread with each preview frame (NV21).
     */
    public abstract void onPreviewFrame(byte[] data, int width, int height);

    /**
     * Called when the camera fails; logs the error unless overridden.
     */
    public void onError(CameraError error) {
        Log.e(TAG, SdkInitProvider.getAppContext().getString(error.getText()));
    }

    /**
     * Lets the helper adjust the Camera1 parameters before the camera is configured.
     */
    public Camera.Parameters configureCamera(int cameraId, Camera.Parameters params) {
        return params;
    }

    public void setCameraListener(CameraNotify listener) {
        CameraWrapperBase.get().setCameraListener(listener);
    }

    public boolean isTorchSupported() {
        return CameraWrapperBase.get().isTorchSupported();
    }

    public void setTorch(boolean on) {
        CameraWrapperBase.get().setTorch(on);
    }

    public void triggerCenterFocus() {
        CameraWrapperBase.get().triggerCenterFocus();
    }

    /**
     * @return the rotation applied to the preview, in degrees
     */
    public int getCameraRotation() {
        return CameraWrapperBase.getCameraOrientation();
    }

    public static boolean haveCameraPermission() {
        return CameraWrapperBase.haveCameraPermission();
    }

    public static boolean deviceHasCamera() {
        return Camera.getNumberOfCameras() > 0;
    }
}
