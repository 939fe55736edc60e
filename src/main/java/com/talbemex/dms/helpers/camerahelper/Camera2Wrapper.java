/*
 * Drives one shared camera through the Camera2 API and feeds its frames to image receivers.
 * startPreview checks the cached camera info, takes the resolution and a settings string from the
 * adaptive helper, and builds a YUV ImageReader, plus a RAW one when the settings ask for it. It
 * then connects a media scanner, and only that connection's callback opens the camera on a
 * dedicated HandlerThread. Once the capture session is configured, listeners are notified and a
 * repeating preview request targets the preview surface and the readers. Each completed capture
 * updates sensitivity, metadata and focus state, and applies at most one queued CameraOp.
 * stopPreview tears all of this down.
 */
package com.talbemex.dms.helpers.camerahelper;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import com.talbemex.dms.helpers.camerahelper.blacklist.Camera2Blacklist;
import com.talbemex.dms.internal.SdkInitProvider;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

@SuppressWarnings({"unused"})
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2Wrapper extends CameraWrapperBase
{
    private final static String TAG = Camera2Wrapper.class.getName();
    // Static and public, so a value parsed from the settings string is shared by every user of the
    // class; parseCameraSettings also copies it into mSensitivity, which then holds it until a
    // capture result reports a real sensor value.
    public static int mSensitivityThresholdPercent = 70; // TODO: Expose this as outside setting

    // Static cache of camera capabilities, built with whatever mPreviewSize holds when the class
    // loads; it serves both the static checks (canUseCamera2, isCamera2Acceptable) and the
    // per-session queries, and stopPreview flushes it.
    private final static Camera2CacheInfo mCameraInfo = new Camera2CacheInfo(mPreviewSize, ImageFormat.YUV_420_888);
    private final static boolean mLogFocusMessages = false;
    // Written each time buildCameraReaderYVU runs; connectToCamera passes it to fullCameraQuery
    // when RAW is not in use.
    private static Surface mImageSurface;
    private static Surface mImageSurfaceRaw;
    // Latest full capture result, handed to the receivers together with each frame so they see the
    // metadata of the most recent completed capture.
    private CaptureResult mCaptureMeta;
    private boolean mTorchEnabled = false;

    // Starts at -1, which no AF state uses, so the first capture result always counts as a change
    // for focus logging.
    private int mLastFocusState = -1;
    private Surface mSurface; // Surface for preview
    private ImageReader mImageReader;
    private int mMaxImageBuffers = 2;
    // Lazily sized scratch buffer shared by all callers of getConversionBuffer.
    private ByteBuffer mImageBufferPackedBB = null;
    private ImageReader mImageReaderRaw = null;
    private boolean mNoiseReduction;
    private MediaScannerConnection mMediaConn;
    private CaptureRequest.Builder mBuilder;
    // Last reported sensor sensitivity; compared through mCameraInfo.shouldProcess to drop frames
    // taken at too high a value.
    private Integer mSensitivity = 0;
    private Camera2ImageReceiver mImageReceiver;
    private Camera2ImageReceiver mImageReceiverRaw;
    private boolean mUseRawFormat = false;

    // Queue for updating camera

    private final ConcurrentLinkedQueue<CameraOp> mCameraOps = new ConcurrentLinkedQueue<>();
    // One pending change to an integer capture request key. setTorch and triggerCenterFocus add
    // these to the concurrent mCameraOps queue from the caller's thread, and the capture callback
    // applies them on the camera thread, one per completed capture.
    private class CameraOp {
        final CaptureRequest.Key<Integer> mCameraKey;
        final int mCameraValue;

        CameraOp(final CaptureRequest.Key<Integer> key, final int value) {
            mCameraKey = key;
            mCameraValue = value;
        }
    }

    // Registered with every repeating request, so each completed frame refreshes sensitivity,
    // metadata and focus state, and gives one queued op the chance to apply.
    private final CameraCaptureSession.CaptureCallback mCaptureCallback =
            new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureProgressed(final CameraCaptureSession session,
                                                final CaptureRequest request,
                                                final CaptureResult partialResult) {
                }

                @Override
                public void onCaptureCompleted(final CameraCaptureSession session,
                                               final CaptureRequest request,
                                               final TotalCaptureResult result) {
                    // The key can be absent from a result; the previous sensitivity is then kept
                    // rather than reset.
                    final Integer sensitivity = result.get(CaptureResult.SENSOR_SENSITIVITY);
                    if (sensitivity != null) {
                        mSensitivity = sensitivity;
                        mCameraInfo.updateSensitivityUpper(mSensitivity);
                    }
                    // Stored before process runs, so frames arriving after this point carry this
                    // result's metadata.
                    mCaptureMeta = result;
                    process(result);
                }

                private void process(final CaptureResult result) {
                    if (null == result) {
                        return;
                    }

                    // Handle focus logic here.
                    final Integer focusState = result.get(CaptureResult.CONTROL_AF_STATE);
                    if (focusState == null) {
                        return;
                    }
                    // Maps the AF state onto the coarser FocusState; there is no default case, so
                    // a state value not listed leaves mFocusState as it was.
                    switch (focusState) {
                        case CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN:
                        case CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN:
                            mFocusState = FocusState.Focusing;
                            break;
                        case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED:
                        case CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED:
                            mFocusState = FocusState.Focused;
                            break;
                        case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
                            mFocusState = FocusState.Unfocused;
                            break;

                        case CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED:
                            mFocusState = FocusState.Unfocused;
                            break;

                        case CaptureResult.CONTROL_AF_STATE_INACTIVE:
                            mFocusState = FocusState.Inactive;
                    }

                    // Log focus state changes when enabled
                    if (mLastFocusState != focusState && mLogFocusMessages) {
                        // Reached only when mLogFocusMessages is true and the AF state differs
                        // from the previous result's.
                        switch (focusState) {
                            case CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN:
                                Log.v(TAG, "AF: Focusing on image (active)");
                                break;
                            case CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN:
                                Log.v(TAG, "AF: Focusing on image (passive)");
                                break;
                            case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED:
                                Log.v(TAG, "AF: Restoring focus locked, image focused");
                                break;
                            case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
                                Log.v(TAG, "AF: Restoring focus locked, image still NOT focused currently");
                                break;
                            case CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED:
                                Log.v(TAG, "AF: Restoring focus was in passive mode");
                                break;
                            case CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED:
                                Log.v(TAG, "AF: Restoring focus currently unfocused in passive mode");
                                break;
                            case CaptureResult.CONTROL_AF_STATE_INACTIVE:
                                Log.v(TAG, "AF: Inactive");
                                break;
                        }
                    }
                    // Saved after logging so the comparison above always uses the previous
                    // result's state.
                    mLastFocusState = focusState;

                    // Only one op is applied per completed capture. For example,
                    // triggerCenterFocus queues AF AUTO and then CONTINUOUS_PICTURE: the first
                    // result switches the request to AUTO, and the next result switches it back,
                    // which restarts focusing.
                    if (!mCameraOps.isEmpty()) {
                        final CameraOp op = mCameraOps.remove();
                        // mBuilder keeps the value, so earlier ops stay in effect for later
                        // submissions until configurePreviewRequest replaces the builder.
                        mBuilder.set(op.mCameraKey, op.mCameraValue);
                        try {
                            // The op has already been removed from the queue, so if this submit
                            // throws, for example with a null builder or session after close, the
                            // change is dropped and only logged.
                            mCaptureSession.setRepeatingRequest(mBuilder.build(), mCaptureCallback, mCamHandler);
                        } catch (final CameraAccessException | IllegalStateException | NullPointerException ex) {
                            Log.v(TAG, "Caught exception while setting camera option", ex);
                        }
                    }
                }
            };

    private HandlerThread mCamThread = null;
    private Handler mCamHandler = null;
    private CameraDevice mCamera = null;
    private CameraCaptureSession mCaptureSession = null;

    // Private, so instances come only from create.
    private Camera2Wrapper() {}

    // The context argument is not used. The first call stores the instance in the shared mThis,
    // and later calls return that same object; the cast throws if mThis already holds another
    // CameraWrapperBase subclass.
    public static Camera2Wrapper create(final Context context) {
        if (mThis == null) {
            mThis = new Camera2Wrapper();
        }
        return (Camera2Wrapper) mThis;
    }

    // Returns null until create has been called.
    public static Camera2Wrapper get() {
        return (Camera2Wrapper) mThis;
    }

    public void setMaxImageBuffers(int numBuffers) {
        mMaxImageBuffers = numBuffers;
    }

    public int getMaxImageBuffers() {
        return mMaxImageBuffers;
    }

    public int getOrientation() {
        return mCameraInfo.getCameraOrientation();
    }

    public int getSensorToDeviceRotation(int degreesClockwise) {
        return mCameraInfo.sensorToDeviceRotation(degreesClockwise);
    }

    public int getAdjustedRotation() {
        return mCameraInfo.getAdjustedRotation();
    }

    public static Point getPreviewSize() {
        return mPreviewSize;
    }

    public void setPreviewSize(Point previewSize) {
        super.setPreviewSize(previewSize);
    }

    /**
     * Queries the cached camera info for a camera that meets the preview requirements.
     * <p>
     * See {@link Camera2CacheInfo} for list of features required.
     *
     * @param cameraID not used by the query
     * @return Returns true if preview conditions are met (for our object), false otherwise.
     */
    static boolean isCamera2Acceptable(final String cameraID) {
        // The camera ID is ignored; the answer comes from the cached capability query alone.
        return mCameraInfo.quickCameraQuery();
    }

    public boolean isTorchSupported()
    {
        // Reads the flag for the first cached camera and treats a missing array as no torch
        // support.
        return mCameraInfo.mTorchSupportedFlag != null && mCameraInfo.mTorchSupportedFlag[0];
    }

    // The flash change is queued, so the device changes only after the next completed capture.
    // mTorchEnabled updates at once, so isTorchOn reports the request rather than the device
    // state, and configurePreviewRequest uses it to re-apply the torch when it rebuilds the
    // request.
    public void setTorch(final boolean isOn) {
        mCameraOps.add(new CameraOp(CaptureRequest.FLASH_MODE, isOn ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF));
        mTorchEnabled = isOn;
    }

    public boolean isTorchOn() { return mTorchEnabled; }

    public void triggerCenterFocus() {
        Log.v(TAG, "AF: Triggering center focus");
        // Switch AF mode to AUTO and back to continuous picture to restart focusing
        mCameraOps.add(new CameraOp(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO));
        mCameraOps.add(new CameraOp(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE));
    }

    // Same as triggerCenterFocus, but a SecurityException is swallowed.
    public void triggerAutoFocus() {
        try {
            triggerCenterFocus();
        }
        catch (SecurityException ex)
        {
        }
    }

    // Creates the camera thread and handler on first use. The open itself is posted to that
    // thread, so this returns before the camera is open, and results arrive through onCameraReady
    // or onError. surfaceTargets must list every surface that configurePreviewRequest later adds
    // as a target.
    public void openCamera(final String cameraId, List<Surface> surfaceTargets)
    {
        if (mCamThread == null)
        {
            mCamThread = new HandlerThread(TAG);
            mCamThread.start();
            mCamHandler = new Handler(mCamThread.getLooper());
        }

        mCamHandler.post(new Runnable() {
            @Override
            public void run() {
                // The camera service is looked up through the application context from
                // SdkInitProvider, not through a caller's context.
                final CameraManager manager = (CameraManager) SdkInitProvider.getAppContext().getSystemService(Context.CAMERA_SERVICE);
                if (manager == null) {
                    onError(null, CameraHelper.CameraError.Error_Camera_Not_Available);
                    return;
                }

                CameraCaptureSession.StateCallback  sessionCb = new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigured(CameraCaptureSession session) {
                        // Stored before onCameraReady, because configurePreviewRequest reads the
                        // session through getCaptureSession.
                        mCaptureSession = session;
                        onCameraReady();
                    }

                    @Override
                    public void onConfigureFailed(CameraCaptureSession session) {
                        // close may already have cleared the handler, and in that case the failure
                        // is not reported.
                        if (mCamHandler != null) {
                            mCamHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onError(null, CameraHelper.CameraError.Error_Camera_Capture_Session_Configuration_Failed);
                                    if (mCamera != null) {
                                        mCamera.close();
                                    }
                                }
                            });
                        }
                    }
                };

                CameraDevice.StateCallback deviceCallback = new CameraDevice.StateCallback() {
                    @Override
                    public void onOpened(CameraDevice cam) {
                        // Stored before the session is created, so the error paths below can close
                        // the device.
                        mCamera = cam;
                        if (mSurfaceTexture != null) {
                            // Sizes the preview texture's buffers to the chosen preview resolution
                            // before the session is built around it.
                            mSurfaceTexture.setDefaultBufferSize(mPreviewSize.x, mPreviewSize.y);
                        }

                        try {

                            // Session creation is asynchronous; success and failure arrive in
                            // sessionCb on mCamHandler.
                            cam.createCaptureSession(surfaceTargets, sessionCb, mCamHandler);
                        }
                        catch (CameraAccessException | IllegalStateException | NullPointerException | UnsupportedOperationException ex)
                        {
                            if (mCamHandler != null) {
                                final Throwable error = ex;
                                mCamHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Camera2Wrapper.this.onError(error, CameraHelper.CameraError.Error_Camera_Access_Exception);
                                        if (mCamera != null) {
                                            mCamera.close();
                                        }
                                    }
                                });
                            }

                        }

                    }

                    @Override
                    public void onDisconnected(CameraDevice cam) {
                        // The error is reported before the device is closed; onClosed then clears
                        // the fields.
                        if (mCamHandler != null) {
                            mCamHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Camera2Wrapper.this.onError(null, CameraHelper.CameraError.Error_Camera_Disconnected);
                                    cam.close();
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(CameraDevice cam, int error) {
                        if (mCamHandler != null) {
                            mCamHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Camera2Wrapper.this.onError(null, CameraHelper.CameraError.Error_IO_Exception);
                                    cam.close();
                                }
                            });
                        }
                    }

                    // The framework calls this after close on any path, so clearing the device and
                    // session here makes isPreviewing return false.
                    @Override
                    public void onClosed(CameraDevice cam) {
                        mCamera = null;
                        mCaptureSession = null;
                        onCameraClosed();
                    }
                };

                try {
                    // Throws SecurityException when the camera permission is missing, which is
                    // reported as an access error.
                    manager.openCamera(cameraId, deviceCallback, mCamHandler);
                }
                catch (CameraAccessException|SecurityException ex)
                {
                    ex.printStackTrace();
                    onError(ex, CameraHelper.CameraError.Error_Camera_Access_Exception);
                }
            }
        });
    }

    // Intentionally empty hook.
    @Override
    protected void onCameraClosed() {

    }

    // streamImpl is not used. The session closes before the device. Pending ops are cleared so
    // they cannot reach a later session, and the thread quits. Any exception in the block, such as
    // a null thread when nothing was opened, is swallowed, and the remaining steps are skipped.
    @Override
    public void close(String streamImpl) {
        Log.d(TAG, "Closing the camera");
        if (mCamHandler != null) {
            mCamHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        mCamHandler.removeCallbacks(this);
                    }
                    catch (Exception ex)
                    {

                    }
                }
            });
        }

        try {

            if (mCaptureSession != null) {
                mCaptureSession.close();
                mCaptureSession = null;
            }

            if (mCamera != null) {
                mCamera.close();
                mCamera = null;
            }

            // Stale torch or focus ops would otherwise be applied to the next session's request.
            mCameraOps.clear();

            // quitSafely lets messages that are already due run before the looper stops.
            mCamThread.quitSafely();
            mCamHandler = null;
            mCamThread = null;
        } catch (Exception ex) {

        }
    }

    private static boolean forceToCamera1() {
        return mCameraInfo != null && mCameraInfo.isForcedCamera1Api();
    }

    // Checks in order: SDK level, the forced Camera1 flag, the per-model blacklist, then the
    // cached capability query; the first failure returns false.
    public static boolean canUseCamera2(final String camId) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (forceToCamera1()) return false;
            if (Camera2Blacklist.isSupported(Build.MODEL, Build.VERSION.SDK_INT) && isCamera2Acceptable(camId)) {
                return true;
            }
        }

        return false;
    }

    private Handler getCameraThreadHandler() {
        return mCamHandler;
    }

    private CameraDevice getCameraDevice() {
        return mCamera;
    }

    private CameraCaptureSession getCaptureSession() {
        return mCaptureSession;
    }

    // The throwable is only logged, and the helper receives just the status enum. With no helper
    // attached, the error is logged at most.
    @Override
    protected void onError(Throwable error, CameraHelper.CameraError errorStatus)
    {
        if (error != null) {
            Log.e(TAG, "Camera Error", error);
        }

        if (mCameraHelperObject != null) {
            mCameraHelperObject.onError(errorStatus);
        }
    }

    @Override
    protected boolean isCamera2WrapperObject() {
        return true;
    }

    // Listeners are notified under the list's lock, and a listener that throws is ignored so the
    // others still get the notice. The repeating preview request starts only afterwards.
    private void onCameraReady()
    {
        synchronized (mCameraListeners) {
            for (final CameraNotify listener : mCameraListeners) {
                try {
                    listener.onCameraAvailable();
                } catch (Exception ex) {

                }
            }
        }

        configurePreviewRequest(getCameraDevice(), getCaptureSession());
    }

    // Must be set before startPreview, because fullCameraQuery and the session target list both
    // use it.
    public void setSurface(Surface surface) {
        mSurface = surface;
    }

    void setImageReceiver(Camera2ImageReceiver imageReceiver, final Camera2ImageReceiver imageReceiverRaw) {
        mImageReceiver = imageReceiver;
        mImageReceiverRaw = imageReceiverRaw;
    }

    // Builds a parameter-style string. For example, preview 1280x720 and sizes [1920x1080,
    // 640x480] give "preview-size=1280x720;preview-size-values=1920x1080,640x480". The last
    // character is cut off to drop the trailing comma, so an empty list loses the "=" instead.
    private String flattenCameraPreviewSizes(List<Size> sizeList) {
        if (sizeList != null) {
            StringBuilder sizeBuilder = new StringBuilder();
            sizeBuilder.append(String.format(Locale.US, "preview-size=%dx%d;", mPreviewSize.x, mPreviewSize.y));
            sizeBuilder.append("preview-size-values=");
            for (Size size : sizeList) {
                sizeBuilder.append(String.format(Locale.US, "%dx%d,", size.getWidth(), size.getHeight()));
            }

            String stringBuilderString = sizeBuilder.toString();
            return stringBuilderString.substring(0, stringBuilderString.length() - 1);
        }
        return null;
    }

    // Splits on ";" into pairs and on "=" into key and value. Only sensitivityThreshold and
    // imageFormat are recognised, and other keys are ignored. For example,
    // "sensitivityThreshold=55;imageFormat=raw" sets the threshold and mSensitivity to 55 and
    // turns RAW on. A non-integer threshold is logged, and the previous value is kept.
    private void parseCameraSettings(final String settings) {
        if (settings != null) {
            final String[] settingsKeyValuePairs = settings.split(";");
            for (String keyValue : settingsKeyValuePairs) {
                final String[] settingPair = keyValue.split("=");
                if (settingPair.length >= 2 && settingPair[0] != null && settingPair[1] != null) {
                    if (settingPair[0].contentEquals("sensitivityThreshold")) {
                        Log.d(TAG, "camera2settings: " + settingPair[0] + ":" + settingPair[1]);
                        try {

                            mSensitivityThresholdPercent = Integer.parseInt(settingPair[1]);
                            mSensitivity = mSensitivityThresholdPercent;
                        } catch (final Exception ex) {
                            Log.e(TAG, "Failed to parse camera2 settings");
                        }
                    }
                    else if (settingPair[0].contentEquals("imageFormat")) {
                        Log.d(TAG, "camera2settings: " + settingPair[0] + ":" + settingPair[1]);
                        try {
                            // Any value other than exactly "raw" turns RAW capture off.
                            mUseRawFormat = settingPair[1].contentEquals("raw");
                        } catch (final Exception ex) {
                            Log.e(TAG, "Failed to parse camera2 settings");
                        }
                    }
                }
            }
        }
    }

    // Both the requested camera index and the size list are for the first cached camera entry.
    private void getCamera2Settings(final CameraHelperAdaptive adaptive) {
        final String settings = adaptive.onConfigureCamera2(0, flattenCameraPreviewSizes(mCameraInfo.mResolutionsSupported[0]));
        parseCameraSettings(settings);
    }

    // Opening the camera is deferred until the scanner service connects, because connectToCamera
    // runs only from onMediaScannerConnected.
    private void mediaConnect() {
        // Create a media scanner connection
        mMediaConn = new MediaScannerConnection(SdkInitProvider.getAppContext(), new MediaScannerConnection.MediaScannerConnectionClient() {
            @Override
            public void onMediaScannerConnected() {
                connectToCamera();
            }

            @Override
            public void onScanCompleted(String path, Uri uri) {

            }
        });

        mMediaConn.connect();
    }

    // The reader uses the current mPreviewSize and holds up to 4 images. Noise reduction is reset
    // to off here, so an earlier setNoiseReduction(true) does not carry into a new preview.
    private void buildCameraReaderYVU() {
        mImageReader = ImageReader.newInstance(mPreviewSize.x, mPreviewSize.y, ImageFormat.YUV_420_888, 4);
        mImageSurface = mImageReader.getSurface();
        mNoiseReduction = false;
        mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                if (null != mImageReceiver) {
                    // Ensure we are ready
                    if (mImageReceiver.canAcquireImage()) {
                        try {
                            // Takes the newest frame and drops older queued ones. It throws
                            // IllegalStateException when the reader's image limit is already
                            // acquired, and that frame is then skipped silently.
                            final Image image = reader.acquireLatestImage();
                            if (null != image) {
                                // Zero-sized images are closed at once so they do not use up one
                                // of the reader's slots.
                                if (image.getHeight() > 0 && image.getWidth() > 0) {

                                    // Accept frame and send down pipeline for decoding
                                    if (null != mImageReceiver) {
                                        // Drop frame if ISO is too high
                                        if (mCameraInfo.shouldProcess(mSensitivity)) {
                                            // From here the receiver owns the image and is
                                            // responsible for closing it; every path that does not
                                            // hand it over closes it here.
                                            mImageReceiver.receiveImage(image, HelperCaptureFormat.YUV420, mCaptureMeta);
                                        } else {
                                            Log.v(TAG, "CAM: Frame being dropped due to iso");
                                            image.close();
                                        }
                                    }

                                } else {
                                    image.close();
                                }
                            }
                        } catch (final IllegalStateException e) {
                        }
                    } else {
                        // When the receiver is not ready, no image is acquired, so the frame stays
                        // queued in the reader.
                        Log.v(TAG, "IMG: ****** More than 2 image buffers in progress - skipping frame");
                    }

                }
            }
        }, getCameraThreadHandler());
    }

    // Uses the largest RAW size from the cache and holds up to 2 images. It needs fullCameraQuery
    // to have run, because startPreview calls it only after that query succeeds.
    private void buildCameraReaderRaw() {
        // Select the largest RAW capture size
        final Size largest = mCameraInfo.getLargestRawSize();
        mImageReaderRaw = ImageReader.newInstance(largest.getWidth(), largest.getHeight(), ImageFormat.RAW_SENSOR, 2);
        mImageSurfaceRaw = mImageReaderRaw.getSurface();
        mImageReaderRaw.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                if (null != mImageReceiverRaw) {
                    // Ensure we are ready
                    if (mImageReceiverRaw.canAcquireImage()) {
                        try {
                            final Image image = reader.acquireLatestImage();
                            if (null != image) {

                                // An extra gate on top of canAcquireImage: when the receiver's
                                // queue is full, the acquired image is closed at once.
                                if (mImageReceiverRaw.canProcess()) {
                                    if (image.getHeight() > 0 && image.getWidth() > 0) {

                                        // Accept frame and send down pipeline for decoding
                                        if (null != mImageReceiverRaw) {

                                            // Drop frame if ISO is too high
                                            if (mCameraInfo.shouldProcess(mSensitivity)) {
                                                Log.v(TAG, "CAM: Receiving RAW");
                                                mImageReceiverRaw.receiveImage(image, HelperCaptureFormat.SENSOR_RAW, mCaptureMeta);
                                            } else {
                                                Log.v(TAG, "CAM: Frame being dropped due to iso");
                                                image.close();
                                            }
                                        }

                                    }
                                } else {
                                    Log.v(TAG, "CAM: Frame being dropped due to Queue full");
                                    image.close();
                                }
                            }
                        } catch (final IllegalStateException e) {
                        }
                    } else {
                        Log.v(TAG, "IMG: ****** More than 2 image buffers in progress - skipping frame");
                    }

                }
            }
        }, getCameraThreadHandler());
    }

    // Returns false without side effects if the helper is not adaptive or the full query fails.
    // Otherwise it returns true before the camera is opened, and later failures come only through
    // onError.
    @Override
    public boolean startPreview() {
        final CameraHelper helper = Camera2Wrapper.get().getCameraObject();
        if (helper == null || !(helper instanceof CameraHelperAdaptive)) {
            return false;
        }

        if (!mCameraInfo.fullCameraQuery(mSurface)) {
            return false;
        }
        final CameraHelperAdaptive helperAdaptive = (CameraHelperAdaptive) helper;
        // The helper's resolution replaces mPreviewSize before the readers are built, so both the
        // readers and the preview texture use it.
        mPreviewSize = helperAdaptive.onConfigureResolution(0);

        // These are YUV configuration options
        mPreviewFormat = ImageFormat.YUV_420_888;


        // Get any settings from the helper and parse them
        getCamera2Settings(helperAdaptive);

        buildCameraReaderYVU();

        // RAW capture needs both the imageFormat=raw setting and an advanced helper.
        if (mUseRawFormat && helperAdaptive instanceof CameraHelperAdvance) {
            buildCameraReaderRaw();
        }

        mediaConnect();

        return true;
    }

    private void connectToCamera() {

        // Queries again, this time with the reader surface; the camera ID below comes from the
        // result of this query.
        mCameraInfo.fullCameraQuery(mUseRawFormat ? mImageSurfaceRaw : mImageSurface);
        final String cameraId = mCameraInfo.getCameraId();
        if (cameraId != null) {

            if (mImageReaderRaw != null) {

                // The order of the surfaces does not matter, but this list must match the targets
                // added in configurePreviewRequest.
                openCamera(cameraId, Arrays.asList(mSurface, mImageReader.getSurface(), mImageReaderRaw.getSurface()));
            } else {

                openCamera(cameraId, Arrays.asList(mSurface, mImageReader.getSurface()));
            }
        } else {
            // No camera met the full query, so nothing is opened.
            onError(null, CameraHelper.CameraError.Error_Camera_Not_Have_Full_Support);
        }
    }

    // close runs first so the session stops drawing from the readers before they are closed. The
    // cache is flushed, so the next startPreview queries the camera again.
    @Override
    public void stopPreview() {
        close(null);
        if (null != mImageReader) {
            mImageReader.close();
            mImageReader = null;
        }
        if (null != mImageReaderRaw) {
            mImageReaderRaw.close();
            mImageReaderRaw = null;
        }
        mCameraInfo.flush();
        if (null != mMediaConn) {
            mMediaConn.disconnect();
            mMediaConn = null;
        }
    }

    // Does nothing unless both the device and the session exist. It replaces mBuilder and the
    // repeating request, so the settings below and the torch state take effect together.
    private void configurePreviewRequest(final CameraDevice cameraDevice, final CameraCaptureSession session) {
        if (cameraDevice != null && session != null) {

            try {
                // The builder is created from the preview template each time, so settings applied
                // earlier through the op queue (AF mode) are not carried into the new request. The
                // torch state is set again from mTorchEnabled.
                mBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                if (mTorchEnabled) {
                    mBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                }
                // add target where capture session image goes
                mBuilder.addTarget(mSurface);

                // Each target added here must belong to the session's surface list built in
                // connectToCamera.
                mBuilder.addTarget(mImageReader.getSurface());
                if (mImageReaderRaw != null) {
                    mBuilder.addTarget(mImageReaderRaw.getSurface());
                }
                // Use high quality NR when enabled
                if (mNoiseReduction) {
                    mBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY);
                } else {
                    mBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_OFF);
                }
                // Edge enhancement is switched off only when the cache reports that the device
                // supports the key.
                if (mCameraInfo.isEdgeModeSupported()) {
                    mBuilder.set(CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_OFF);
                }

                // Get continuous focus and auto exposure
                mBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                mBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                // mCaptureCallback is registered so every frame from this request runs the focus
                // and op-queue logic.
                session.setRepeatingRequest(mBuilder.build(), mCaptureCallback, getCameraThreadHandler());
            } catch (final CameraAccessException | IllegalStateException e) {
                // A failed request is reported and then the whole camera is closed, not just the
                // session.
                onError(e, CameraHelper.CameraError.Error_Camera_Access_Exception);
                close(null);
            }
        }
    }

    public String getCameraId() {
        return mCameraInfo.getCameraId();
    }

    public Rect getCameraSensorArea() {
        return mCameraInfo.getCameraSensorArea();
    }

    public boolean getNoiseReduction() {
        return mNoiseReduction;
    }

    // The request is rebuilt only when the value actually changes; before a session exists, only
    // the flag is stored.
    public void setNoiseReduction(final boolean isEnabled) {
        if (isEnabled != mNoiseReduction) {
            mNoiseReduction = isEnabled;
            configurePreviewRequest(getCameraDevice(), getCaptureSession());
        }
    }

    // True only between session configuration and close or onClosed, since both fields are set
    // then and cleared on closing.
    public boolean isPreviewing() {
        return getCameraDevice() != null && getCaptureSession() != null;
    }

    // Size is width*height*3/2, the byte count of a packed 4:2:0 frame; for example, 1280x720
    // gives 1,382,400. The buffer only grows. A large enough existing buffer is returned as is,
    // without clearing or rewinding, and every caller shares it.
    ByteBuffer getConversionBuffer(int width, int height) {
        final int size = width * height * 3 / 2;
        if (mImageBufferPackedBB == null || mImageBufferPackedBB.capacity() < size) {
            mImageBufferPackedBB = ByteBuffer.allocate(size);
        }

        return mImageBufferPackedBB;
    }
}
