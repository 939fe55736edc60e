/*
 * Caches Camera2 characteristics for every camera the CameraManager lists and works out per-camera
 * facts from them: whether the hardware level is acceptable, torch and edge-mode support, sensor
 * area, output sizes and a capped sensor sensitivity. quickCameraQuery fills the per-camera arrays
 * on its first call and reports whether any camera has LIMITED, FULL or LEVEL_3 hardware.
 * fullCameraQuery then runs getMoreCapabilities, which selects the first back-facing camera whose
 * stream map accepts the given surface. The orientation, sensor-area, RAW-size and sensitivity
 * helpers read the cache at the chosen camera's index, and several of them need quickCameraQuery
 * to have run first. flush empties the cache so the next query reloads it. If the device lacks
 * isOutputSupportedFor, a marker file is written and the app restarts, and isForcedCamera1Api
 * later finds that marker.
 */
package com.talbemex.dms.helpers.camerahelper;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.talbemex.dms.internal.SdkInitProvider;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Built package-privately with a preview size and an image format; the format decides which output
 * sizes are stored in mResolutionsSupported for each camera.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2CacheInfo  {

    private static final String TAG = Camera2CacheInfo.class.getName();

    private Point mPreviewSize = null;
    /**
     * Passed to StreamConfigurationMap.getOutputSizes when a camera's resolutions are listed; the
     * constructor replaces the NV21 default.
     */
    private int mImageFormat = ImageFormat.NV21;

    // Only the first suitable back facing camera is chosen.
    private final static int NO_CAMERA_CHOSEN = -1;

    /**
     * FLASH_INFO_AVAILABLE per camera, set only for cameras whose level passes isLevelAcceptable;
     * it stays null until getMoreCapabilities allocates it, and flush sets it back to null.
     */
    public boolean[] mTorchSupportedFlag = null;

    private int mCurrentCameraOrientation = 0;

    /**
     * Numeric ids parsed from getCameraIdList, in enumeration order; quickCameraQuery takes a
     * non-null value to mean the cache is already loaded.
     */
    private int[] mCameraIds = null;

    /**
     * Holds the numeric id of the chosen back camera, and the getters below also use it as an
     * index into the per-camera arrays; NO_CAMERA_CHOSEN until examineCameraInformation picks one.
     */
    private int mChosenCam = NO_CAMERA_CHOSEN;

    /**
     * True at each enumeration position whose hardware level is LIMITED, FULL or LEVEL_3.
     */
    private boolean[] mCameraIdsFullSupportFlag;
    /**
     * True for a camera whose EDGE_AVAILABLE_EDGE_MODES list contains EDGE_MODE_OFF.
     */
    private boolean[] mEdgeModeSupportedFlag;

    private CameraManager mCamMgr = null;

    /**
     * SENSOR_INFO_ACTIVE_ARRAY_SIZE per camera; null for cameras rejected by
     * examineCameraInformation.
     */
    private Rect[] mSensorArea = null;

    /**
     * Null before the first successful query and after flush; the getCharacteristic helpers then
     * return their defaults.
     */
    private CameraCharacteristics[] mCameraCharacteristics = null;

    public List<Size> [] mResolutionsSupported = null;

    private int mSensorOrientation = 0;
    /**
     * The surface that fullCameraQuery is given; examineCameraInformation tests it with
     * isOutputSupportedFor when it picks a camera.
     */
    private Surface mSurface;

    private Range<Integer> [] mSensorSensitivityRange = null;
    /**
     * The sensitivity ceiling used by shouldProcess, lowered from the range's upper bound by
     * Camera2Wrapper.mSensitivityThresholdPercent.
     */
    private Integer [] mSensitivityUpper = null;

    public static final int NUM_IMAGE_BUFFERS = 2;

    /**
     * Name of the marker file in the app files directory; its presence is what isForcedCamera1Api
     * reports.
     */
    private final String FORCECAMERA1API = "forceCamera1API";

    Camera2CacheInfo(Point currentPreviewSize, int imageFormat) {
        mPreviewSize = currentPreviewSize;
        mImageFormat = imageFormat;
    }

    /**
     * Orders sizes by pixel area. The products are taken in long, so 50000x50000, which is
     * 2,500,000,000 and beyond int range, still compares correctly.
     */
    static class CompareSizesByArea implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                    (long) rhs.getWidth() * rhs.getHeight());
        }
    }

    /**
     * Returns defaultValue when the cache is not loaded or the camera does not report the key.
     */
    private int getCharacteristic(int camId, CameraCharacteristics.Key<Integer> key, int defaultValue) {
        int value = defaultValue;

        if (mCameraCharacteristics != null) {
            CameraCharacteristics characteristics = mCameraCharacteristics[camId];
            Integer intValue = characteristics.get(key);
            if (intValue != null) {
                value = intValue;
            }
        }
        return value;
    }

    /**
     * True only when the key's int array contains value; a missing array or any exception gives
     * false.
     */
    private boolean getCharacteristicFlagValueSupported(int camId, CameraCharacteristics.Key<int []> key, int value) {
        boolean flag = false;
        if (mCameraCharacteristics != null) {
            try {
                int[] values = mCameraCharacteristics[camId].get(key);
                if (values != null) {
                    for (Integer integerValue : values) {
                        if (integerValue != null && integerValue == value) {
                            flag = true;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // if something goes wrong with this, then not a big deal
            }
        }
        return flag;
    }

    /**
     * Boolean form of the lookup above; the default applies when the cache is empty or the key is
     * absent.
     */
    private boolean getCharacteristic(int camId, CameraCharacteristics.Key<Boolean> key, boolean defaultValue) {
        boolean value = defaultValue;

        if (mCameraCharacteristics != null) {
            CameraCharacteristics characteristics = mCameraCharacteristics[camId];
            Boolean booleanValue = characteristics.get(key);
            if (booleanValue != null) {
                value = booleanValue;
            }
        }
        return value;
    }

    /**
     * Returns null when the cache is empty or the key is absent.
     */
    private Rect getCharacteristic(int camId, CameraCharacteristics.Key<Rect> key) {
        Rect value = null;

        if (mCameraCharacteristics != null) {
            CameraCharacteristics characteristics = mCameraCharacteristics[camId];
            Rect rectValue = characteristics.get(key);
            if (rectValue != null) {
                value = rectValue;
            }
        }
        return value;
    }

    private int getSensorOrientation(int camId) {
        return getCharacteristic(camId, CameraCharacteristics.SENSOR_ORIENTATION, 0);
    }

    /**
     * The chosen camera's place in the cached arrays, or 0 until a camera is chosen.
     */
    private int currentCamIndex() {
        return (mChosenCam != NO_CAMERA_CHOSEN && mCameraCharacteristics != null
                && mChosenCam < mCameraCharacteristics.length) ? mChosenCam : 0;
    }

    /**
     * Uses the chosen camera's sensor orientation (camera 0's until one is chosen) and caches
     * both the sensor and device angles.
     */
    public int getCameraOrientation() {
        // Falls back to sensor angle 0 when the cache is empty, so the cached orientation stays 0
        // until quickCameraQuery has loaded characteristics.
        mSensorOrientation = getSensorOrientation(currentCamIndex());

        int deviceOrientation = sensorToDeviceRotation(mSensorOrientation);
        mCurrentCameraOrientation = deviceOrientation;
        return mCurrentCameraOrientation;
    }

    /**
     * Returns 0 when there is no window manager or the chosen camera reports no facing. It needs
     * quickCameraQuery to have filled the cache first. Back camera with ROTATION_90: (360-90)%360
     * = 270.
     */
    public int getAdjustedRotation() {
        int degrees = 0;

        WindowManager wm = (WindowManager) SdkInitProvider.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            int rotation = display.getRotation();

            // Get the device orientation relative to its natural (non-rotated) orientation.
            Integer facing = mCameraCharacteristics[currentCamIndex()].get(CameraCharacteristics.LENS_FACING);
            if (facing != null) {
                switch (facing) {
                    case CameraCharacteristics.LENS_FACING_FRONT:
                        // A front camera keeps the display angle: ROTATION_90 maps to 90, and
                        // (90+360)%360 gives 90.
                        degrees = (ORIENTATIONS.get(rotation) + 360) % 360;
                        break;
                    case CameraCharacteristics.LENS_FACING_BACK:
                    default:
                        degrees = (360 - ORIENTATIONS.get(rotation)) % 360;
                        break;
                }
            }
        }
        return degrees;
    }

    /**
     * Maps Surface rotation constants to degrees; a key that is not in the map returns 0 from get.
     * The initializer block below runs before the constructor body, so the map is full before any
     * method is called.
     */
    private final SparseIntArray ORIENTATIONS = new SparseIntArray();

    {
        ORIENTATIONS.append(Surface.ROTATION_0, 0);
        ORIENTATIONS.append(Surface.ROTATION_90, 90);
        ORIENTATIONS.append(Surface.ROTATION_180, 180);
        ORIENTATIONS.append(Surface.ROTATION_270, 270);
    }

    /**
     * With a loaded cache this adds the sensor angle to the mapped angle, which is negated for a
     * front camera. For example, a back sensor at 90 with ROTATION_90 gives (90+90+360)%360 = 180,
     * and a front sensor at 270 gives (270-90+360)%360 = 180. With no cache the argument comes
     * back unchanged.
     */
    public int sensorToDeviceRotation(int rotation) {
        int sensorOrientationAngle = 0;
        int deviceOrientationAngle = rotation;

        if (mCameraCharacteristics != null && mCameraCharacteristics[currentCamIndex()] != null) {
            Integer sensorOrientation = mCameraCharacteristics[currentCamIndex()].get(CameraCharacteristics.SENSOR_ORIENTATION);
            sensorOrientationAngle = (sensorOrientation != null) ? sensorOrientation : 0;
            deviceOrientationAngle = ORIENTATIONS.get(rotation);

            Integer facing = mCameraCharacteristics[currentCamIndex()].get(CameraCharacteristics.LENS_FACING);
            if (facing != null) {
                switch (facing) {
                    case CameraCharacteristics.LENS_FACING_FRONT:
                        deviceOrientationAngle = -deviceOrientationAngle;
                        break;
                    case CameraCharacteristics.LENS_FACING_BACK:
                    default:
                        break;
                }
            }
        }

        // Get device orientation in degrees
        return (sensorOrientationAngle + deviceOrientationAngle + 360) % 360;
    }

    /**
     * Null unless a camera is chosen and its index falls inside the cached array.
     */
    Rect getCameraSensorArea() {
        Rect rect = null;
        if (mChosenCam != -1 && mSensorArea != null && (mChosenCam >= 0) && (mChosenCam < mSensorArea.length)) {
            rect = mSensorArea[mChosenCam];
        }
        return rect;
    }

    boolean isEdgeModeSupported() {
        boolean flag = false;
        if (mChosenCam != -1 && mEdgeModeSupportedFlag != null && (mChosenCam >= 0) && (mChosenCam < mEdgeModeSupportedFlag.length)) {
            flag = mEdgeModeSupportedFlag[mChosenCam];
        }
        return flag;
    }

    /**
     * Null while no camera is chosen; otherwise the decimal form of the chosen numeric id.
     */
    String getCameraId() {
        String retVal = null;
        if (mChosenCam != -1) {
            retVal = Integer.toString(mChosenCam);
        }
        return retVal;
    }

    // Caches the characteristics of all cameras and reports whether any of them
    // has an acceptable hardware level.
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean quickCameraQuery() {
        boolean fullCam2Support = false;
        // The manager is looked up lazily, and flush drops it so that it is fetched again.
        if (mCamMgr == null) {
            mCamMgr = (CameraManager)SdkInitProvider.getAppContext().getSystemService(Context.CAMERA_SERVICE);
        }

        if (mCamMgr != null) {
            try {
                String[] cameras = null;
                // The camera list is read only on the first call. Later calls reuse the arrays and
                // only recompute the support flag and the orientation.
                if (mCameraIds == null) {
                    cameras = mCamMgr.getCameraIdList();

                    // An empty camera list leaves every array null, so the result is false and the
                    // next call asks the manager again.
                    if (cameras.length != 0) {
                        mCameraIdsFullSupportFlag = new boolean[cameras.length];
                        mCameraCharacteristics = new CameraCharacteristics[cameras.length];
                        mCameraIds = new int[cameras.length];
                        mSensorSensitivityRange = new Range[cameras.length];
                        mSensitivityUpper = new Integer[cameras.length];
                        mSensorArea = new Rect[cameras.length];

                        mResolutionsSupported = new List[cameras.length];

                        int numCams = 0;

                        for (String id : cameras) {
                            // An id that is not numeric throws NumberFormatException, which the
                            // catch below handles.
                            int camId = Integer.parseInt(id);
                            mCameraIds[numCams] = camId;
                            mCameraCharacteristics[numCams] = mCamMgr.getCameraCharacteristics(Integer.toString(camId));

                            // A camera that reports no level counts as LEGACY, so
                            // isLevelAcceptable rejects it.
                            int level = getCharacteristic(numCams, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                                                                    CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);

                            boolean accpeted = isLevelAcceptable(level);
                            mCameraIdsFullSupportFlag[numCams] = accpeted;

                            mSensorSensitivityRange[numCams] = mCameraCharacteristics[numCams].get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);

                            if (mSensorSensitivityRange[numCams] != null) {
                                // Example: with a threshold of 20 and an upper bound of 3200, the
                                // cap is 3200 - 0.2*3200 = 2560.
                                if (Camera2Wrapper.mSensitivityThresholdPercent > 0) {
                                    float actualUpper = mSensorSensitivityRange[numCams].getUpper().floatValue();
                                    actualUpper = actualUpper - ((float)Camera2Wrapper.mSensitivityThresholdPercent/(float)100) * actualUpper;
                                    mSensitivityUpper[numCams] = (int) actualUpper;
                                } else {
                                    mSensitivityUpper[numCams] = mSensorSensitivityRange[numCams].getUpper();
                                }
                            }

                            numCams++;
                        }
                    }
                }

                // The result is true as soon as any cached camera has an acceptable level.
                fullCam2Support = false;
                if (mCameraIdsFullSupportFlag != null) {
                    searching_for_support:
                    for(Boolean bool : mCameraIdsFullSupportFlag) {
                        if (bool) {
                            fullCam2Support = true;
                            break searching_for_support;
                        }
                    }
                }

                // Refreshes the cached orientation; before a camera is chosen it uses the camera
                // at index 0.
                getCameraOrientation();

            } catch (CameraAccessException | NumberFormatException e) {
                // drop any partly loaded cache so the next query reloads it; a camera id that is
                // not a number leaves Camera2 unsupported
                flush();
            }

        } else {
            // With no camera service, the error goes to the wrapper and the method returns false.
            Camera2Wrapper.get().onError(null, CameraHelper.CameraError.Error_Camera_Not_Available);
        }
        return fullCam2Support;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public Size getLargestRawSize() {
        // Returns (0,0) when the chosen camera has no stream configuration map. Otherwise it returns the
        // RAW_SENSOR output size with the largest area.
        Size chosenSize = new Size(0,0);

        // Needs a loaded cache, because it reads the characteristics array without a null check.
        CameraCharacteristics characteristics = mCameraCharacteristics[currentCamIndex()];
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

        if (map != null) {
            Size[] rawSizes = map.getOutputSizes(ImageFormat.RAW_SENSOR);
            if (rawSizes != null && rawSizes.length > 0) {
                // Picks the RAW_SENSOR size with the largest area, using CompareSizesByArea.
                chosenSize = Collections.max(java.util.Arrays.asList(rawSizes), new Camera2CacheInfo.CompareSizesByArea());
            }
        }
        return chosenSize;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean fullCameraQuery(Surface surface) {
        boolean fullCam2Support;

        // The surface must be stored before the query, because examineCameraInformation tests the
        // chosen camera against it.
        mSurface = surface;
        fullCam2Support = quickCameraQuery();
        // Capabilities are examined only when at least one camera has an acceptable level.
        if (fullCam2Support) {
            try {
                CameraHelper.CameraError ce = getMoreCapabilities();
                if (CameraHelper.CameraError.None != ce) {
                    Camera2Wrapper.get().onError(null, ce);
                }
                // Even when getMoreCapabilities reports an error, the result depends only on
                // whether a back camera accepting the surface was chosen.
                fullCam2Support = (mChosenCam != -1) ? true : false;
            } catch (UnsupportedOperationException ex) {
                // Writes the marker file and restarts the process; false is returned only if
                // creating the file fails.
                forceCamera1API();
                fullCam2Support = false;
            }
        }
        return fullCam2Support;
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private CameraHelper.CameraError getMoreCapabilities() {
        try {
            // Each per-camera array is indexed here by numeric camera id rather than by
            // enumeration position, and the two agree when ids run 0, 1, 2 in order.
            mTorchSupportedFlag = new boolean[mCameraIds.length];
            mEdgeModeSupportedFlag = new boolean[mCameraIds.length];

            for (int id : mCameraIds) {
                StreamConfigurationMap map = mCameraCharacteristics[id].get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                examineCameraInformation(id, map);
                setSupport(id, mCameraCharacteristics[id]);
            }
        } catch (Exception ex) {
            if (ex instanceof UnsupportedOperationException) {
                //rethrow
                throw ex;
            }
            return CameraHelper.CameraError.Error_Camera_Access_Exception;
        }

        return CameraHelper.CameraError.None;
    }

    /**
     * Makes the next quickCameraQuery reload everything. mSensorArea, mEdgeModeSupportedFlag and
     * mResolutionsSupported are not touched here; the next load allocates or overwrites them.
     */
    public void flush() {
        mCameraIds = null;
        mChosenCam = NO_CAMERA_CHOSEN;
        mTorchSupportedFlag = null;
        mCamMgr = null;
        mCameraIdsFullSupportFlag = null;
        mCameraCharacteristics = null;
        mSensorOrientation = 0;
        mSensorSensitivityRange = null;
        mSensitivityUpper = null;
        mCurrentCameraOrientation = 0;
    }

    /**
     * Returns 0 while the cache is empty; otherwise returns the raw range's upper bound for the
     * chosen camera, so a camera must have been chosen.
     */
    public Integer getSensitivityMax() {
        Integer retVal = 0;
        if (mSensorSensitivityRange != null) {
            retVal = mSensorSensitivityRange[mChosenCam].getUpper();
        }
        return retVal;
    }

    /**
     * The cap rises only when the new value is more than 200 above it. For example, a stored 2560
     * is replaced by 2800 because 2760 < 2800, but 2700 leaves it unchanged.
     */
    public void updateSensitivityUpper(int newVal) {
        if (mSensitivityUpper != null) {
            int truevVal = mSensitivityUpper[mChosenCam];
            int algorithmicImprovement = truevVal + 200;

            if (algorithmicImprovement < newVal) {
                mSensitivityUpper[mChosenCam] = newVal;
            }
        }
    }

    /**
     * Returns 0 while the cache is empty or when the chosen camera reported no sensitivity range.
     */
    public int getTrueUpperLimit() {
        int retVal = 0;
        if (mSensitivityUpper != null && mSensitivityUpper[mChosenCam] != null) {
            retVal = mSensitivityUpper[mChosenCam];
        }
        return retVal;
    }

    /**
     * Always true when the threshold percent is 0 or less. Otherwise it is false while the cache
     * is empty, true only for an iso below the chosen camera's cap, and true with a log line when
     * no camera is chosen.
     */
    public boolean shouldProcess(int iso) {
        boolean retVal = true;

        if (Camera2Wrapper.mSensitivityThresholdPercent > 0) {
            retVal = false;
            if (mSensitivityUpper != null) {
                if (mChosenCam != -1) {
                    if (iso < mSensitivityUpper[mChosenCam]) {
                        retVal = true;
                    }
                } else {
                    retVal = true;
                    Log.i(TAG, "shouldProcess called while camera not chosen.");
                }
            }
        }
        return retVal;
    }

    /**
     * LEGACY and any other level are rejected.
     */
    private static boolean isLevelAcceptable(int cam2Level) {
        return (CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL == cam2Level ||
                CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3 == cam2Level ||
                CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED == cam2Level);
    }

    /**
     * Recomputes the acceptable-level flag and writes it at every position whose cached id equals
     * camId.
     */
    private void setSupport(int camId, CameraCharacteristics characteristics) {
        int level = getCharacteristic(camId, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                                                        CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);

        boolean valid = isLevelAcceptable(level);

        int index = 0;
        for (int id : mCameraIds) {
            if (id == camId) {
                mCameraIdsFullSupportFlag[index] = valid;
            }
            index++;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void examineCameraInformation(int camId, StreamConfigurationMap map) {
        // Here a missing level defaults to LIMITED, so a camera that reports no level counts as
        // acceptable, unlike in quickCameraQuery.
        int level = getCharacteristic(camId, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                                                        CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);

        boolean valid = isLevelAcceptable(level);
        if (valid) {
            Log.e(TAG, "Using Camera2 API: " + camId + ", " +
                    "Level: " + Integer.toString(level) +
                    " is supported camera");
        } else {
            Log.i(TAG, "Using Camera2 API: " + camId + ", " +
                        "Level: " + Integer.toString(level) +
                        " is NOT supported camera");
            // A rejected camera keeps false torch and edge flags and gets no sensor area or
            // resolution list.
            return;
        }
        mTorchSupportedFlag[camId] = getCharacteristic(camId, CameraCharacteristics.FLASH_INFO_AVAILABLE, false);
        mEdgeModeSupportedFlag[camId] = getCharacteristicFlagValueSupported(camId,
                CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES, CameraMetadata.EDGE_MODE_OFF);

        mSensorArea[camId] = getCharacteristic(camId, CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

        // The map must be non-null here; the list is a fixed-size view of the returned array.
        mResolutionsSupported[camId] = Arrays.asList(map.getOutputSizes(mImageFormat));

        // The default 0 is LENS_FACING_FRONT, so a camera that reports no facing is never chosen.
        int deviceFacing = getCharacteristic(camId, CameraCharacteristics.LENS_FACING, 0);

        // Register the first back facing camera that supports the output surface
        if (mChosenCam == NO_CAMERA_CHOSEN) {
            if (deviceFacing == CameraCharacteristics.LENS_FACING_BACK) {

                // Some devices don't implement isOutputSupportedFor(); the exception is rethrown
                // so the caller can fall back to the Camera1 API.
                try {
                    if (map.isOutputSupportedFor(mSurface)) {
                        mChosenCam = camId;
                    }
                } catch (UnsupportedOperationException ex) {
                    Log.i(TAG, "Device does not implement isOutputSupportedFor()");
                    throw ex;
                }
            }
        }
    }

    private void forceCamera1API() {
        String path = SdkInitProvider.getAppContext().getFilesDir().getPath();
        // The marker sits in the app's private files directory, the same path that
        // isForcedCamera1Api checks.
        File file = new File(path + "/" + FORCECAMERA1API);
        file.setWritable(true);

        try {
            // createNewFile returns false when the file already exists, and the restart goes ahead
            // either way.
            file.createNewFile();
            restartApp();
        } catch (IOException ex) {
            Log.i(TAG, "Failed to create " + FORCECAMERA1API);
        }
    }

    private void restartApp() {
        // Starts the launcher activity with CLEAR_TOP, then kills its own process so that the
        // fresh process can see the marker file.
        Intent mStartActivity = SdkInitProvider.getAppContext().getPackageManager().getLaunchIntentForPackage(SdkInitProvider.getAppContext().getPackageName());
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        SdkInitProvider.getAppContext().startActivity(mStartActivity);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * True once forceCamera1API has created the marker file, and it stays true for as long as that
     * file exists.
     */
    public boolean isForcedCamera1Api() {
        String path = SdkInitProvider.getAppContext().getFilesDir().getPath();
        File file = new File(path + "/" + FORCECAMERA1API);
        return file.exists();
    }
}
