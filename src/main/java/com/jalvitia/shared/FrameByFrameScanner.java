/*
 * Base for scanners that take camera preview frames one at a time and decode them off the handler
 * thread. onStart builds decodeHandler and a SurfaceView behind the web view. Once the surface
 * reports a change, initCamera opens the camera driver, starts preview and calls
 * restartPreviewAndDecode, which requests one frame and an auto-focus. Each ID_DECODE frame
 * requests the next frame and runs the subclass's scanForCodes in ScanThreadPool, posting any
 * non-null ScannedBarcode to scanHandler. The state field gates this loop: onPause sets it to
 * STOPPED after closing the driver, and decode then drops later frames.
 */
package com.jalvitia.shared;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.manateeworks.CameraManager;

import java.io.IOException;

import org.apache.cordova.CordovaWebView;

public abstract class FrameByFrameScanner implements ScannerInterface, SurfaceHolder.Callback {
    /**
     * Processor count, read once. initCamera asks for a 1280x720 preview on more than two cores
     * and 800x480 otherwise, so 4 cores gives 1280x720.
     */
    private static int MAX_THREADS = Runtime.getRuntime().availableProcessors();
    /**
     * Codes carried in Message.what on decodeHandler. ID_DECODE_FAILED has no case there and falls
     * to default.
     */
    public static final int ID_AUTO_FOCUS = 1;
    public static final int ID_RESTART_PREVIEW = 4;
    public static final int ID_DECODE = 2;
    public static final int ID_DECODE_FAILED = 16;

    public static final Rect RECT_LANDSCAPE_1D = new Rect(3, 20, 94, 60);
    public static final Rect RECT_LANDSCAPE_2D = new Rect(20, 5, 60, 90);
    public static final Rect RECT_PORTRAIT_1D = new Rect(20, 3, 60, 94);
    public static final Rect RECT_PORTRAIT_2D = new Rect(20, 5, 60, 90);
    public static final Rect RECT_FULL_1D = new Rect(3, 3, 94, 94);
    public static final Rect RECT_FULL_2D = new Rect(20, 5, 60, 90);
    public static final Rect RECT_DOTCODE = new Rect(30, 20, 40, 60);
    /**
     * Loop gate: restartPreviewAndDecode starts only from STOPPED, and decode ignores frames while
     * the state is STOPPED.
     */
    State state = State.STOPPED;

    private String package_name;

    /**
     * Receives each ScannedBarcode as Message.obj; these messages are sent from pool threads.
     */
    Handler scanHandler;

    /**
     * The surface holder that will hold the preview
     */
    private SurfaceHolder surfaceHolder;

    /**
     * Whether the preview surface currently exists
     */
    private boolean hasSurface = false;

    protected CordovaWebView webView;

    /**
     * The surface view that draws the preview
     */
    public SurfaceView surfaceView = null;

    /**
     * Handler that receives camera-preview frames and auto-focus events
     * and hands frames to the scan thread pool.
     */
    private Handler decodeHandler;

    private static class InstanceHolder {

        /**
         * Holder idiom: the JVM creates the instance when InstanceHolder is first initialized,
         * which happens on the first getInstance call.
         */
        private static final SharedCameraHelper instance
                = new SharedCameraHelper();
    }

    public static SharedCameraHelper getInstance() {

        return InstanceHolder.instance;
    }

    protected static enum State {
        STOPPED,
        PREVIEW,
        DECODING
    }

    public FrameByFrameScanner(CordovaWebView pWebview, Handler pScanhandler) {
        webView = pWebview;
        scanHandler = pScanhandler;
    }

    @Override
    public void onStart() {
            // Created without a Looper, so the handler binds to the looper of the thread that
            // calls onStart, and the decode loop's messages are handled there.
            decodeHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch(message.what) {
                    case ID_AUTO_FOCUS: {
                        if ((state == State.PREVIEW) || (state == State.DECODING)) {
                            // Handing this handler and ID_AUTO_FOCUS back to requestAutoFocus
                            // keeps focusing in a cycle while the state is PREVIEW or DECODING.
                            getCameraManager().requestAutoFocus(decodeHandler, ID_AUTO_FOCUS);
                        }
                        break;
                    }
                    case ID_RESTART_PREVIEW: {
                        restartPreviewAndDecode();
                        break;
                    }
                    case ID_DECODE: {
                        // obj holds the frame bytes; arg1 and arg2 become the x and y arguments of
                        // scanForCodes.
                        decode((byte[]) message.obj, message.arg1, message.arg2);
                        break;
                    }
                    default: {
                        break;
                    }
                }

                return false;
            }
        });

        initSurfaceView();
    }

    /**
     * Runs on a ScanThreadPool thread with the raw preview bytes. Return null when no code is
     * found, so that nothing is posted.
     */
    public abstract ScannedBarcode scanForCodes(byte[] buffer, int x, int y);

    @Override
    public void onResume() {
        // onResume and surfaceChanged both lead to initCamera: here if the surface survived the
        // pause, otherwise once the new surface is laid out.
        if (hasSurface) {
            // The surface still exists, so init the camera here.
            Log.i("EC", "On resume hasSurface=true");
            initCamera();
        } else {
            // The camera is initialized once the surface is ready (surfaceChanged()).
            Log.i("EC", "On resume hasSurface=false");
        }
    }

    @Override
    public void onPause() {
        Log.i("EC", "onPause");
        stopScanner();
    }

    @Override
    public void onStop() {
        Log.i("EC", "onStop");
        // The view is removed from its parent, so a later onStart must add a fresh one through
        // initSurfaceView.
        surfaceView.setVisibility(View.GONE);
        ((ViewGroup)surfaceView.getParent()).removeView(surfaceView);
    }

    private CameraManager getCameraManager() {
        // init runs with the web view's context on every lookup, before get returns the
        // CameraManager.
        CameraManager.init(this.webView.getContext());

        return CameraManager.get();
    }

    private void initSurfaceView() {
        this.surfaceView = new SurfaceView(this.webView.getContext());
        this.surfaceView.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
        this.surfaceView.setVisibility(View.INVISIBLE);
        
        // The web view must sit directly in a FrameLayout. Index 0 places the preview beneath the
        // web view so that the page draws over it.
        FrameLayout parent = (FrameLayout) webView.getView().getParent();
        
        parent.addView(this.surfaceView,0);

        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);

        final Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                surfaceView.setVisibility(View.VISIBLE);
            }
        }, 300);
    }

    private void restartPreviewAndDecode() {
        // Starts only from STOPPED, so a second surfaceChanged while previewing does not start a
        // second frame loop.
        if (state == State.STOPPED) {
            state = State.PREVIEW;
            Log.i("preview", "requestPreviewFrame.");
            getCameraManager().requestPreviewFrame(getHandler(), ID_DECODE);
            getCameraManager().requestAutoFocus(getHandler(), ID_AUTO_FOCUS);
        }
    }

    /**
     * @return the handler that decodes from the camera.
     */
    public Handler getHandler() {
        return decodeHandler;
    }

    private void decode(final byte[] data, final int x, final int y) {
        if (state == State.STOPPED) {
            return;
        }
        // Each request brings one frame, so the next is asked for while this one is decoded.
        getCameraManager().requestPreviewFrame(getHandler(), ID_DECODE);

        // Decoding runs off the handler thread. Exceptions are printed and dropped, so one bad
        // frame does not end the loop.
        ScanThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ScannedBarcode scan = scanForCodes(data, x, y);

                    if (scan != null) {
                        Message msg = new Message();
                        msg.obj = scan;
                        scanHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
    }
    
    /**
     * Initializes the camera and starts the handler to begin previewing.
     */
    private void initCamera() {
        try {
            if (MAX_THREADS > 2)
                CameraManager.setDesiredPreviewSize(1280, 720);
            else
                CameraManager.setDesiredPreviewSize(800, 480);

            // Opening can throw IOException or RuntimeException. Either one is logged and the
            // method returns before preview starts, leaving the state unchanged.
            getCameraManager().openDriver(surfaceHolder, true);
        } catch (IOException ioe) {
            Log.e("EC", "IOException");
            Log.e("EC", String.valueOf(ioe.getMessage()));
            return;
        } catch (RuntimeException e) {
            Log.e("EC", "RuntimeException");
            Log.e("EC", String.valueOf(e.getMessage()));
            return;
        }

        Log.i("EC", "start preview.");
        getCameraManager().startPreview();
        restartPreviewAndDecode();
    }


    private void stopScanner() {
        Log.i("EC", "stopScanner: stopping preview");
        getCameraManager().stopPreview();
        Log.i("EC", "stopScanner: closing driver");
        getCameraManager().closeDriver();
        Log.i("EC", "stopScanner: done");
        // STOPPED is set only after the driver closes. A decode message still queued then returns
        // early, but scans already running in the pool can still post results.
        state = State.STOPPED;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i("EC", "surfaceCreated");
        hasSurface = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i("EC", "surfaceChanged");
        // Each size or format change runs initCamera again with the current holder.
        initCamera();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i("EC", "surfaceDestroyed");
        // Clearing the flag makes the next onResume wait for surfaceChanged instead of opening the
        // camera.
        hasSurface = false;
    }

}
