package com.talbemex.dms.helpers.camerahelper;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;

import com.talbemex.dms.helpers.camerahelper.blacklist.TorchBlacklist;
import com.talbemex.dms.internal.SdkInitProvider;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

/**
 * Camera wrapper built on the android.hardware.Camera API. All camera
 * operations are run on a background worker thread.
 */
public class CameraWrapper extends CameraWrapperBase implements Camera.AutoFocusCallback
{
    /////////////////////////////////////////////////////////////////////
    // Constants
    //
    private static final String     TAG = "CameraWrapper";

    // hack to test Camera2 and state transitions on devices without cameras
    private static final boolean    TEST_NO_CAMERA = false;

    /**
     * Codes sent to the Handler given to open() or to mUIHandler.
     */
    private static final int        UI_MSG_TORCH_SUCCESS = 100;
    private static final int        UI_MSG_NO_CAMERA_EXCEPTION = 101;   // device is missing a camera
    private static final int        UI_MSG_CAMERA_IO_EXCEPTION = 102;   // camera map busted
    private static final int        UI_MSG_CAMERA_RUNTIME_EXCEPTION = 103; // camera in the wrong state (mediaserver crash, etc.)

    // Message IDs
    private static final int MSG_START_PREVIEW = 1;
    private static final int MSG_STOP_PREVIEW = 2;
    private static final int MSG_SET_ROTATION = 3;
    private static final int MSG_OPEN_CAMERA = 4;

    private static final int MSG_CLOSE_CAMERA = 7;
    private static final int MSG_CONFIGURE_BUFS = 8;

    private static final int MSG_START_NORMAL_AF = 9;
    private static final int MSG_START_CENTER_FOCUS = 10;
    private static final int MSG_SET_TORCH = 11;


    // states
    private static final int State_Closed = 0;
    private static final int State_Open = 1;
    private static final int State_Started = 2;

    /**
     * Operation codes for stateOperation, numbered apart from the MSG_ ids.
     */
    private static final int Op_OpenCamera = 0;
    private static final int Op_StartPreview = 1;
    private static final int Op_SetRotation = 2;
    private static final int Op_Configure = 3;
    private static final int Op_StartAF = 4;
    private static final int Op_CenterAF = 5;
    private static final int Op_SetTorch = 6;
    private static final int Op_StopPreview = 7;
    private static final int Op_CloseCamera = 8;

    /////////////////////////////////////////////////////////////////////
    // Public data
    //

    /**
     * Get the internal instance of the CameraWrapper singleton
     * @return The internal instance
     */
    public static CameraWrapper get()
    {
        // Null until create() has been called.
        return (CameraWrapper) mThis;
    }

    /**
     * Create an instance of the camera wrapper
     * @param context The application context
     * @return The internal instance
     */
    public static CameraWrapper create(Context context)
    {
        // Returns the existing instance if one exists; the context is not read here. The
        // constructor starts the worker thread.
        if (null == mThis)
        {
            mThis = new CameraWrapper();
        }

        return (CameraWrapper) mThis;
    }

    /**
     * The current applied orientation of the camera
     * @return The current applied orientation
     */
    @Override
    public int getOrientation()
    { return mCurrentCameraOrientation; }

    /**
     * Get preview buffer format
     * @return Format identifier for the preview
     */
    @Override
    public int getPreviewFormat()
    {
        // Reads live from the camera rather than the cache, so it needs an open camera.
        return mCamera.getParameters().getPreviewFormat();
    }

    /**
     * Tests whether the camera has a torch
     * @return Return whether the camera has a torch
     */
    @Override
    public boolean isTorchSupported()
    {
        // Before the first successful open, the value is computed from the cached parameters.
        // After it, the value captured at open is returned even once the camera is closed, since
        // the flag is never cleared.
        boolean result = mCapTorchSupported;

        if (!mCameraCapabilitiesAvailable && mCameraParams != null)
        {
            result = isTorchSupported(mCameraParams);
        }

        return result;
    }

    /**
     * Starts the camera preview on the background camera thread.
     * @return Always true
     */
    @Override
    public boolean startPreview()
    {
        // Only queues the request, so true does not mean the preview started. In Closed state the
        // request is dropped.
        mCameraThread.startPreview();
        return true;
    }

    /**
     * Stops the camera preview
     */
    @Override
    public void stopPreview() { mCameraThread.stopPreview(); }

    /**
     * Reconfigure camera buffers
     */
    public void configureCameraBuffers()
    {
        mCameraThread.configureCameraBuffers();
    }

    /**
     * Closes the camera
     */
    @Override
    public void close(String sessionId)
    {
        // Zero permits, so acquire() blocks until the worker thread releases it while handling the
        // close. Called on the worker thread itself, this would never return, since the close
        // message could not run.
        Semaphore semaphore = new Semaphore(0);

        mCameraThread.close(semaphore);
        //wait for closing
        try
        {
            semaphore.acquire();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        Log.i("CameraWrapper", "Wait for close complete");
    }

    /**
     * release the camera
     */
    @Override
    void release()
    {
        super.release();
        if(mCameraThread != null)
        {
            // quitSafely (API 18+) lets messages already due finish before the looper stops; quit
            // on older releases drops the whole queue.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                mCameraThread.quitSafely();
            else
                mCameraThread.quit();

            mCameraThread.interrupt();
            mCameraThread = null;
        }
    }

    /**
     * Opens the camera
     *
     * @param activity     The parent activity
     * @param preview      Texture for the preview
     * @param width        Preview width, used to calculate rotation to match screen
     * @param height       Preview height, used to calculate rotation to match screen
     * @param surface      Container for the preview
     * @param rotation     Preview rotation, used to calculate rotation to match screen
     * @param uiHandler    Moves messages from background thread to UI thread
     *
     */
    public void open(Activity activity, SurfaceTexture preview,
                     int width, int height, ViewGroup surface, int rotation, Handler uiHandler)
    {
        OpenCameraData data = new OpenCameraData();
        data.activity = activity;
        data.surfaceTexture = preview;
        data.width = width;
        data.height = height;
        data.surface = surface;
        data.rotation = rotation;
        data.handler = uiHandler;

        mCameraThread.open(data);
    }

    /**
     * Sets the rotation so the preview matches the screen orientation.
     *
     * @param activity     The parent activity
     * @param width        Preview width
     * @param height       Preview height
     * @param rotation     Preview rotation
     *
     */
    public void setRotationToMatchScreen(Activity activity, int width, int height,
                                         int rotation)
    {
        RotationData data = new RotationData();
        data.activity = activity;
        data.width = width;
        data.height = height;
        data.rotation = rotation;

        mCameraThread.setRotationToMatchScreen(data);
    }

    /**
     * Triggers an auto-focus pass to run.
     */
    @Override
    public void triggerAutoFocus()
    {
        mCameraThread.triggerAutoFocus();
    }

    @Override
    public void triggerCenterFocus()
    {
        mCameraThread.triggerCenterFocus();
    }

    /**
     * Turns the torch on or off (off by default)
     * <p/>
     *
     * @param on Specifies if the torch should be turned on or not
     */
    @Override
    public void setTorch(boolean on)
    {
        mCameraThread.setTorch(on);
    }

    /**
     * Determines whether the torch is on or off.
     * <p/>
     *
     * @return Return true if the torch is turned on
     */
    @Override
    public boolean isTorchOn()
    {
        boolean result = false;

        try {
            // Reads the cached parameters, so this reflects the last committed or read state, and
            // gives false while closed.
            if (mCameraParams != null) {
                String mode = mCameraParams.getFlashMode();

                if (mode != null && !mode.isEmpty())
                    result = mode.compareToIgnoreCase(Camera.Parameters.FLASH_MODE_TORCH) == 0;
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "CameraWrapper.IsTorchOn", e);
        }

        return result;
    }

    /**
     * Sensor to device rotation correction
     * @param sensorRotation The rotation provided by the sensor
     * @return Return rotation compensation
     */
    @Override
    public int getSensorToDeviceRotation(int sensorRotation)
    {
        return 0;
    }

    /**
     * Get cached camera parameters
     * @return Return the camera parameter or null if the camera is not open
     */
    public Camera.Parameters getCachedParameters()
    {
        return mCameraParams;
    }

    /**
     * Returns the raw size of the preview buffer as set by the framework.
     * The buffer is in sensor reference space (e.g., landscape) vs screen reference space (e.g., portrait)
     *
     * @return The raw size of the preview buffer.
     */
    public Camera.Size getPreviewSize()
    {
        // Uses the cache, which is null after close; getPreviewSizeAsPoint returns null in that
        // case instead.
        return mCameraParams.getPreviewSize();
    }

    /**
     * Returns the raw size of the preview buffer as set by the framework.
     * The buffer is in sensor reference space (e.g., landscape) vs screen reference space (e.g., portrait)
     *
     * @return The raw size of the preview buffer.
     */
    @Override
    public Point getPreviewSizeAsPoint()
    {
        // The size is in sensor space, e.g. a 1280x720 preview is reported as 1280x720 even with
        // the screen in portrait.
        if (mCameraParams == null)
            return null;

        return new Point(mCameraParams.getPreviewSize().width, mCameraParams.getPreviewSize().height);
    }

    //
    // public data
    /////////////////////////////////////////////////////////////////////

    /////////////////////////////////////////////////////////////////////
    // protected and private data members
    //
    private boolean mTorchPending = false;
    private boolean mSetTorchMode = false;
    private boolean mCenterFocusTriggered = false;
    private String mLastFocusMode;

    private ViewGroup mSurfaceViewGroup = null;

    private boolean mCapTorchSupported;
    private boolean mCapAutoFocusSupported = false;
    private Camera.Size mPreviewSize;

    private boolean mCameraCapabilitiesAvailable = false;
    private Context mContext;
    private PixelFormat mPixelFormat = null;

    private Camera mCamera = null;
    private boolean mPreviewing = false;
    private Camera.Parameters mCameraParams;

    private static final int CAM_BUFFERS = 3;

    private final PreviewCallback mPreviewCallback = new PreviewCallback();

    /**
     * Static, so shared by all instances. It is -1 until an orientation has been applied and is
     * reset to -1 on close.
     */
    private static int mCurrentCameraOrientation = -1;

    //
    // protected and private data members
    /////////////////////////////////////////////////////////////////////

    // camera processing thread
    private CameraWorkerThread  mCameraThread;

    private class OpenCameraData
    {
        public Activity      activity;
        public SurfaceTexture surfaceTexture;
        public int          width;
        public int          height;
        public ViewGroup    surface;
        public int          rotation;
        public Handler      handler;
    }

    private class RotationData
    {
        public Activity activity;
        public int      width;
        public int      height;
        public int      rotation;
    }

    private class CameraMessage
    {
        CameraMessage(int id, Object data) { mMsgId = id; mData = data; }
        final int   mMsgId;
        final Object mData;
    }

    private class CameraWorkerThread extends HandlerThread
    {

        private final ConcurrentLinkedQueue<CameraMessage> mPendingQueue;

        private final CameraWrapper     mWrapper;
        // state
        private int                     mState;
        private final Semaphore mHandlerSemaphore;
        private Handler                 mHandler;

        CameraWorkerThread(CameraWrapper wrapper)
        {
            super("CameraWorkerThread");
            mWrapper = wrapper;
            mState = State_Closed;
            mHandlerSemaphore = new Semaphore(1); // only 1 permit, guards creation of the handler
            mPendingQueue = new ConcurrentLinkedQueue<>();
        }

        @Override
        protected void onLooperPrepared()
        {
            super.onLooperPrepared();

            boolean acquired = false;
            try
            {
                // lock the handler
                mHandlerSemaphore.acquire();
                acquired = true;

                mHandler = new Handler(this.getLooper())
                {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what)
                        {
                            case MSG_START_PREVIEW:
                                stateOperation(Op_StartPreview, null);
                                break;
                            case MSG_STOP_PREVIEW:
                                stateOperation(Op_StopPreview, null);
                                break;
                            case MSG_SET_ROTATION:
                            {
                                RotationData data = (RotationData) msg.obj;
                                stateOperation(Op_SetRotation, data);
                                break;
                            }
                            case MSG_OPEN_CAMERA:
                            {
                                OpenCameraData data = (OpenCameraData) msg.obj;
                                stateOperation(Op_OpenCamera, data);
                                break;
                            }
                            case MSG_CLOSE_CAMERA:
                                stateOperation(Op_CloseCamera, msg.obj);
                                break;
                            case MSG_CONFIGURE_BUFS:
                                stateOperation(Op_Configure, null);
                                break;
                            case MSG_START_NORMAL_AF:
                                stateOperation(Op_StartAF, null);
                                break;
                            case MSG_START_CENTER_FOCUS:
                                stateOperation(Op_CenterAF, null);
                                break;
                            case MSG_SET_TORCH:
                                stateOperation(Op_SetTorch, msg.obj);
                                break;

                            default:
                                super.dispatchMessage(msg);
                                break;
                        }
                    }
                };
                // send pending messages
                CameraMessage pendingMessage;
                // Replays messages posted before the looper was ready, in the order they were
                // posted. The permit is still held, so no new post can overtake them.
                while ((pendingMessage = mPendingQueue.poll()) != null)
                {
                    mHandler.obtainMessage(pendingMessage.mMsgId, pendingMessage.mData).sendToTarget();
                }
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (acquired)
                {
                    mHandlerSemaphore.release();
                }
            }
        }

        /**
         * Runs only on the worker thread, so mState needs no locking. Closed accepts open and
         * torch. Open accepts start preview, stop preview, rotation, close and torch. Started
         * accepts buffers, stop preview, rotation, torch, both focus passes and close. Anything
         * else is dropped, not deferred, so a start preview handled before a successful open is
         * lost. Transitions: a successful open goes from Closed to Open, start goes from Open to
         * Started, stop from Started to Open, and close from Open, or from Started once the
         * preview is stopped, to Closed.
         */
        private void stateOperation(int operation, Object data)
        {
            boolean opFinished = false;

            switch(mState)
            {
                case State_Closed: // handle opening and setting values
                {
                    switch (operation)
                    {
                        case Op_OpenCamera:
                        {
                            if (data != null)
                            {
                                OpenCameraData params = (OpenCameraData)data;
                                opFinished = mWrapper.internalOpenCamera(params.activity, params.surfaceTexture, params.width,
                                        params.height, params.surface, params.rotation, params.handler);
                                if (opFinished)
                                {
                                    mState = State_Open;
                                }
                            }
                            break;
                        }
                        // Handle any case where it makes sense to set the state of the camera before opening it
                        case Op_SetTorch:
                        {
                            // Recorded while closed and applied once the preview starts.
                            if (data != null)
                            {
                                mWrapper.internalSetTorch((boolean)data);
                            }
                            break;
                        }
                    }
                    // Toss out any messages in closed state that aren't in the list
                    break;
                }
                case State_Open:
                {
                    // Handle operations that make sense to start before preview
                    switch (operation)
                    {
                        case Op_StartPreview:
                        {
                            mWrapper.internalStartPreview();
                            mState = State_Started;
                            break;
                        }
                        case Op_StopPreview:
                        {
                            break;
                        }
                        case Op_SetRotation:
                        {
                            if (data != null)
                            {
                                RotationData params = (RotationData) data;
                                mWrapper.internalSetRotationToMatchScreen(params.activity, params.width,
                                        params.height, params.rotation);
                            }
                            break;
                        }
                        case Op_CloseCamera:
                        {
                            if (data == null)
                            {
                                break;
                            }

                            Semaphore pendingSem = (Semaphore) data;
                            mWrapper.internalClose(pendingSem);

                            mState = State_Closed;
                            opFinished = true;
                            break;
                        }
                        case Op_SetTorch:
                        {
                            if (data == null)
                            {
                                break;
                            }

                            // Let them set torch mode even if the state is wrong. This allows the user to turn the
                            // torch off to save battery power while processing is paused
                            mWrapper.internalSetTorch((boolean)data);
                            break;
                        }
                    }

                    break;
                }
                case State_Started:
                {
                    // Allow the user to set new values
                    switch (operation)
                    {
                        case Op_Configure:
                        {
                            mWrapper.internalConfigureCameraBuffers();
                            break;
                        }
                        case Op_StopPreview:
                        {
                            mWrapper.internalStopPreview();
                            mState = State_Open;
                            break;
                        }
                        case Op_SetRotation:
                        {
                            if (data != null)
                            {
                                RotationData params = (RotationData) data;
                                mWrapper.internalSetRotationToMatchScreen(params.activity, params.width,
                                        params.height, params.rotation);
                            }
                            break;
                        }
                        case Op_SetTorch:
                        {
                            if (data != null)
                            {
                                mWrapper.internalSetTorch((boolean)data);
                            }
                            break;
                        }
                        case Op_StartAF:
                        {
                            mWrapper.internalTriggerAutoFocus();
                            break;
                        }
                        case Op_CenterAF:
                        {
                            mWrapper.internalTriggerCenterFocus();
                            break;
                        }
                        case Op_CloseCamera:
                        {
                            if (data == null)
                            {
                                break;
                            }

                            mWrapper.internalStopPreview();
                            mWrapper.internalClose((Semaphore) data);

                            mState = State_Closed;
                            opFinished = true;
                            break;
                        }
                        // Ignore other ops while the preview is running
                    }

                    break;
                }
            }

            // Complete the close message if nothing else handled it
            if (!opFinished && operation == Op_CloseCamera)
            {
                Semaphore pendingSem = (Semaphore) data;
                if (pendingSem != null)
                {
                    pendingSem.release();
                }
            }
        }

        /**
         * Posts under the handler semaphore. Until onLooperPrepared has built the handler,
         * messages go to the pending queue instead. The drain there holds the same permit, so no
         * message can be queued after the drain and be lost. Queued messages also reach the
         * handler before any later post, so call order is kept.
         */
        private void postMessageToHandler(int ID, Object data)
        {
            boolean acquired = false;
            try
            {
                // lock the handler
                mHandlerSemaphore.acquire();
                acquired = true;
                if (mHandler != null)
                {
                    mHandler.obtainMessage(ID, data).sendToTarget();
                }
                else
                {
                    mPendingQueue.add(new CameraMessage(ID, data));
                }
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (acquired)
                {
                    mHandlerSemaphore.release();
                }
            }
        }

        void startPreview()
        {
            postMessageToHandler(MSG_START_PREVIEW, null);
        }

        void stopPreview()
        {
            postMessageToHandler(MSG_STOP_PREVIEW, null);
        }

        void configureCameraBuffers()
        {
            postMessageToHandler(MSG_CONFIGURE_BUFS, null);
        }

        /**
         * Pending start preview and open messages are removed so a queued reopen or restart cannot
         * run after the close. mHandler is null until the looper is prepared. The
         * NullPointerException covers that window, and the close is then queued like any other
         * message.
         */
        void close(Semaphore semaphore)
        {
            try { // remove any pending CB and auto-focus calls
                mHandler.removeMessages(MSG_START_PREVIEW);
                mHandler.removeMessages(MSG_OPEN_CAMERA);
            } catch(NullPointerException npe) { npe.printStackTrace(); }
            postMessageToHandler(MSG_CLOSE_CAMERA, semaphore);
        }

        void open(OpenCameraData data)
        {
            postMessageToHandler(MSG_OPEN_CAMERA, data);
        }

        void setRotationToMatchScreen(RotationData data)
        {
            postMessageToHandler(MSG_SET_ROTATION, data);
        }

        void triggerAutoFocus()
        {
            postMessageToHandler(MSG_START_NORMAL_AF, null);
        }

        void triggerCenterFocus()
        {
            postMessageToHandler(MSG_START_CENTER_FOCUS, null);
        }

        void setTorch(boolean on)
        {
            postMessageToHandler(MSG_SET_TORCH, on);
        }
    }

    private CameraWrapper()
    {
        super();
        mFocusState = FocusState.Focused;
        // Started at once. Calls made before its looper is ready are queued and replayed in order.
        mCameraThread = new CameraWorkerThread(this);
        mCameraThread.start();
    }

    @Override
    protected boolean isCamera2WrapperObject()
    {
        return false;
    }

    /////////////////////////////////////////////////////////////////////////////
    // private implementation methods
    //
    private void internalSetRotationToMatchScreen(Activity activity, int width, int height, int rotation)
    {
        if (mCamera == null)
            return;

        Log.v(TAG, "CT: internalSetRotationToMatchScreen");

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(0, info);
        // Uses only the sensor orientation of camera 0; the activity, size and rotation arguments
        // are not read. The sum and modulo keep the value in 0..359, e.g. 270 stays 270.
        int orientation = (info.orientation - 0 + 360) % 360;

        // only apply when it changed
        if (mCurrentCameraOrientation == -1 || orientation != mCurrentCameraOrientation)
        {
            // Applied only when changed. -1 means nothing has been applied yet, and internalClose
            // sets it back so a reopened camera gets its orientation again.
            mCamera.setDisplayOrientation(orientation);
            mCurrentCameraOrientation = orientation;
        }
    }

    private boolean isTorchSupported(Camera.Parameters parameters)
    {
        Log.v(TAG, "CT: internalIsTorchSupported");

        boolean result;
        try {
            List<String> modes = parameters.getSupportedFlashModes();
            if (modes == null)
                return false;

            result = modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
        }
        catch(Exception e)
        {
            return false;
        }

        if (!result)
            return false;

        // A torch reported by the framework still counts as unsupported for device models listed
        // in TorchBlacklist.
        return TorchBlacklist.isSupported(android.os.Build.MODEL);
    }

    private void commitCameraParameter() {

        Log.v(TAG, "CT: commitCameraParameters");

        // Torch changes wait here until the camera is open and its parameters can be read. The
        // flag is cleared only after setParameters succeeds. A failed attempt stays pending for
        // the next preview start, unless the preview is stopped first.
        if (mTorchPending) {
            try {
                if (mCamera != null) {
                    Camera.Parameters params = internalGetParameters();

                    if (params != null) {
                        //modify torch
                        if (mSetTorchMode) {
                            Log.v(TAG, "Setting flash mode to FLASH_MODE_TORCH");
                            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        } else {
                            Log.v(TAG, "Setting flash mode to FLASH_MODE_OFF");
                            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        }

                        //cancel all auto-focus routines in progress to prevent modes switch
                        mCamera.cancelAutoFocus();
                        //mod parameters
                        mCamera.setParameters(params);
                        if(mUIHandler != null)
                            mUIHandler.sendEmptyMessage(UI_MSG_TORCH_SUCCESS);
                        mTorchPending = false;
                        // update cached parameters
                        mCameraParams = params;
                    }
                }
            } catch (RuntimeException re) {
                Log.e(TAG, "Failed to set camera parameters");
                re.printStackTrace();
            }
        }
    }

    @SuppressWarnings("deprecation")
    private static boolean thereIsCamera(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        else
            return CameraHelper.deviceHasCamera();
    }


    private boolean internalOpenCamera(Activity activity, SurfaceTexture preview,
                                       int width, int height, ViewGroup surface, int rotation, Handler uiHandler)
    {
        mSurfaceViewGroup = surface;

        // Catch the case where we try to open while already open
        if (mCamera != null)
        {
            Log.e(TAG, "Attempting to open camera that is already open.");
            // Returning true moves the state to Open, so a repeated open only logs.
            return true;
        }

        mUIHandler = null;

        try
        {
            // hack to test Camera2 and state transitions on devices without cameras
            if (TEST_NO_CAMERA)
                throw new RuntimeException();

            if (thereIsCamera(SdkInitProvider.getAppContext()))
            {
                // Up to three attempts, with a one second sleep after each failure. A busy camera
                // can therefore hold the worker thread for about three seconds before the failure
                // is reported. CAMERA_FACING_BACK is 0 and is passed as the camera id, the same id
                // read in internalSetRotationToMatchScreen.
                for (int i = 0; i < 3; i++)
                {
                    try { mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK); }
                    catch (Exception e){}
                    if (mCamera != null)
                        break;
                    try { Thread.sleep(1000); } catch (InterruptedException ex) {}
                }
            }
            if (mCamera == null)
                throw new RuntimeException();
        }
        catch (RuntimeException e)
        {
            // On failure the state stays Closed and the handler passed to open() gets
            // UI_MSG_NO_CAMERA_EXCEPTION, so that handler must not be null.
            Log.e(TAG, "Couldn't acquire camera");
            mCapTorchSupported = false;
            uiHandler.obtainMessage(UI_MSG_NO_CAMERA_EXCEPTION).sendToTarget();

            return false;
        }

        Camera.Parameters newParams = mCamera.getParameters();

        // configure the camera
        newParams = mCameraHelperObject.configureCamera(0, newParams);

        // Check auto-focus
        {
            if (isFocusModeSupported(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                newParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        mPixelFormat = new PixelFormat();
        PixelFormat.getPixelFormatInfo(newParams.getPreviewFormat(), mPixelFormat);

        // Applied before the denoise attempt, so a device that rejects the denoise key still keeps
        // the helper and focus settings. Only the second setParameters has its failure caught.
        mCamera.setParameters(newParams);

        // turn denoise off; devices that reject it are ignored
        try {
    		newParams.set("denoise", "denoise-off");
    		mCamera.setParameters(newParams);
        } catch (Throwable ex) {
        	Log.e(TAG, "Exception while setting denoise parameter, ignoring the exception & continuing", ex);
        }

        // now set the screen orientation
        internalSetRotationToMatchScreen(activity, width, height, rotation);

        try
        {
            mCamera.stopPreview();
            mCamera.setPreviewTexture(preview);
        }
        catch (IOException e)
        {
            // An IOException for a texture that is no longer the current one is only logged, so a
            // stale open reports no error to the UI. Either way open returns false and the state
            // stays Closed.
            if (isCurrentTexture(preview))
            {
                uiHandler.obtainMessage(UI_MSG_CAMERA_IO_EXCEPTION).sendToTarget();
                if (mCameraHelperObject != null)
                    mCameraHelperObject.onError(CameraHelper.CameraError.Error_IO_Exception);
                e.printStackTrace();
            }
            else
                Log.v("CameraWrapper", "********* texture doesn't match");

            mCamera.release();
            mCamera = null;
            mCameraParams = null;
            mCurrentCameraOrientation = -1;
            return false;
        }

        Camera.Parameters parameters = internalGetParameters();

        //obtain preview format
        mPreviewFormat = parameters.getPreviewFormat();
        //save preview size
        mPreviewSize = parameters.getPreviewSize();
        //capture camera capabilities
        mCapAutoFocusSupported = isAutoFocusSupported();
        mCapTorchSupported = isTorchSupported(parameters);

        mCameraCapabilitiesAvailable = true;

        //cache parameters
        mCameraParams = parameters;

        // Listeners are called on the worker thread while holding the listener lock. An exception
        // from one listener does not stop the others.
        synchronized (mCameraListeners)
        {
            // notify user code that a camera is available
            for (CameraNotify observer : mCameraListeners)
            {
                try {
                    observer.onCameraAvailable();
                }
                catch(Exception e) {}
            }
        }

        return true;
    }

    private void internalClose(Semaphore semaphore) {

        Camera camera = mCamera;
        if (camera != null) {
            try {
                camera.cancelAutoFocus();
            } catch(Exception e){
                e.printStackTrace();
            }
            camera.release();
            mCamera = null;
            mSurfaceViewGroup = null;
            mCurrentCameraOrientation = -1;
            //clean up the parameters
            mCameraParams = null;

            // The caller of close() is woken only after the camera has been released and the
            // fields reset.
            semaphore.release();
        } else {
            Log.v(TAG, "Camera is already closed");
        }
    }
    private void internalStartPreview()
    {
        // mPreviewing keeps a repeated start from calling startPreview twice. A pending torch is
        // committed only once the preview runs.
        if(mCamera != null && !mPreviewing)
        {
            try
            {
                mCamera.startPreview();
                mPreviewing = true;

                //commit torch state - if pending
                if(mTorchPending)
                {
                    commitCameraParameter();
                }
            }
            catch (RuntimeException re)
            {
                // On failure mPreviewing stays false, and the UI handler, if set, gets
                // UI_MSG_CAMERA_RUNTIME_EXCEPTION.
                if(mUIHandler != null)
                    mUIHandler.obtainMessage(UI_MSG_CAMERA_RUNTIME_EXCEPTION).sendToTarget();
                re.printStackTrace();
            }
        }
    }

    private void internalConfigureCameraBuffers()
    {
        // Only acts while previewing. Stopping the preview clears the callback, so buffers must be
        // configured again after each start.
        if (mCamera != null && mPreviewing)
        {
            //internally set preview data width-height
            mPreviewCallback.setPreviewData(mPreviewFormat, mPreviewSize);
            //allocate buffer(s) for preview callback
            int memSize = (mPreviewSize.width * mPreviewSize.height * mPixelFormat.bitsPerPixel) / 8;
            // Counts buffers actually handed to the camera. With zero, the plain
            // setPreviewCallback is used so frames still arrive.
            int addCount = 0;
            for (int i = 0; i < CAM_BUFFERS; ++i)
            {
                byte[] cbBuffer = null;

                try
                {
                    cbBuffer = new byte[memSize];
                }
                catch(OutOfMemoryError e)
                {
                    System.gc();
                }

                // A buffer that failed to allocate is skipped after a collection request; the
                // camera only fills buffers it was given.
                if(cbBuffer != null)
                {
                    mCamera.addCallbackBuffer(cbBuffer);
                    addCount++;
                }
            }
            //add callback with buffers - or without it if alloc failed
            if (addCount != 0)
                mCamera.setPreviewCallbackWithBuffer(mPreviewCallback);
            else
                mCamera.setPreviewCallback(mPreviewCallback);
        }
    }

    private void internalStopPreview()
    {
        if(mCamera != null && mPreviewing)
        {
            // cancel auto-focus
            try
            {
                // May throw for some devices
                mCamera.cancelAutoFocus();
            }
            catch (Exception e)
            {
                Log.v(TAG, "Caught exception while stopping auto-focus. Ignoring it and moving on.");
            }
            // stop camera preview
            mCamera.stopPreview();
            // clean up camera callback
            mCamera.setPreviewCallback(null);

            mPreviewing = false;
            // A torch request still pending when the preview stops is discarded.
            mSetTorchMode = false;
            mTorchPending = false;
        }
    }

    /**
     * Also refreshes the cache, so every caller of this or isFocusModeSupported overwrites
     * mCameraParams. Returns null when closed or when the camera throws.
     */
    private Camera.Parameters internalGetParameters()
    {
        Camera.Parameters result = null;

        try
        {
            if (mCamera != null)
            {
                // cache it
                result = mCamera.getParameters();
                mCameraParams = result;
            }
        }
        catch (Exception e)
        {
            // Eat this and let the caller figure it out
        }

        return result;
    }

    /**
     * Can be called while Closed. With no camera, commitCameraParameter does nothing and the
     * request stays pending until internalStartPreview.
     */
    private void internalSetTorch(boolean on)
    {
        mSetTorchMode = on;
        mTorchPending = true;
        // applied now if the camera is open, otherwise when preview starts
        commitCameraParameter();
    }

    private boolean isAutoFocusSupported()
    {

        return isFocusModeSupported(Camera.Parameters.FOCUS_MODE_AUTO);
    }

    private boolean isFocusModeSupported(String focusMode) {
        try
        {
            if (mCamera != null)
            {
                Camera.Parameters params = internalGetParameters();
                if (params != null)
                {
                    //obtain focus modes
                    List<String> modes = params.getSupportedFocusModes();

                    return (modes != null && modes.size() > 0 && modes.contains(focusMode));
                }
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "CameraWrapper.isFocusModeSupported", e);
        }

        return false;
    }

    private void internalTriggerAutoFocus()
    {
        try
        {
            // Runs only when FOCUS_MODE_AUTO is supported. The running pass is cancelled first so
            // a new one can start.
            if (mCapAutoFocusSupported && mCamera != null)
            {
                mCamera.cancelAutoFocus();
                mCamera.autoFocus(this);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "CameraWrapper.TriggerAutoFocus", e);
        }
    }

    private void internalTriggerCenterFocus()
    {
        try
        {
            if (mCapAutoFocusSupported && mCamera != null)
            {
                mCamera.cancelAutoFocus();

                // Records the current focus mode and switches to FOCUS_MODE_AUTO for one pass;
                // onAutoFocus restores the recorded mode. The parameters are re-read first, so the
                // recorded mode is the live one.
                mCenterFocusTriggered = true;
                mCameraParams = mCamera.getParameters();
                mLastFocusMode = mCameraParams.getFocusMode();
                internalSetFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                mCamera.autoFocus(this);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "CameraWrapper.TriggerAutoFocus", e);
        }
    }

    @Override
    public void onAutoFocus(boolean processed, Camera camera)
    {
        try
        {
            if (mCamera != null)
            {
                Log.v(TAG, "onAutoFocus, result: " + processed);

                // don't call another autofocus too soon!!
                mCamera.cancelAutoFocus();
                // The flag is cleared before the extra pass, so its callback skips this branch and
                // the restore happens once per center focus. The extra autoFocus runs in the
                // restored mode.
                if (mCenterFocusTriggered)
                {
                    // restore the focus mode used before the center focus pass
                    mCenterFocusTriggered = false;
                    internalSetFocusMode(mLastFocusMode);
                    mCamera.autoFocus(this);
                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "CameraWrapper.onAutoFocus", e);
        }
    }

    private void internalSetFocusMode(String mode)
    {
        try
        {
            // An unsupported mode changes nothing. A restore after center focus then leaves the
            // camera in FOCUS_MODE_AUTO.
            if (isFocusModeSupported(mode) && mCamera != null)
            {
                Camera.Parameters params = internalGetParameters();
                if (params != null)
                {
                    params.setFocusMode(mode);
                    mCamera.setParameters(params);

                    mCameraParams = params;
                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "CameraWrapper.SetFocusMode", e);
        }
    }
    //
    // private implementation methods
    /////////////////////////////////////////////////////////////////////////////

}
