/*
 * Shows a camera preview on a TextureView. When the Camera2 path is usable it drives a
 * Camera2Wrapper previewer; otherwise it falls back to the inherited Camera1 code. The previewer
 * gets two image receivers. YUV images are repacked into interleaved YVU byte arrays and handed to
 * the camera helper. Sensor RAW images are copied into pooled ByteBuffers and pushed through the
 * shared FrameQueue before delivery. Both receivers only post work to a dedicated HandlerThread,
 * and surface, visibility and start/stop calls decide when that preview runs.
 */
package com.talbemex.dms.helpers.camerahelper;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class Camera2SurfaceView extends Camera1SurfaceView implements TextureView.SurfaceTextureListener {


    /**
     * Longest time, in milliseconds, that stopReaderThread waits for the reader thread to finish.
     */
    private static final int THREAD_DELAY_TIME = 500;
    private static final String TAG = Camera2SurfaceView.class.getName();
    private Handler mFrameHandler;
    private Camera2Wrapper mPreviewer;
    private Surface mSurface = null;
    private ReaderWorkerThread<ImageData> mReaderThread = null;
    private HandlerThread mFrameThread;
    private FrameQueue<ImageData> mQueueRAW = null;
    /**
     * Created lazily on the first SENSOR_RAW request, sized by that first request's capacity, and
     * reused for every later frame.
     */
    private BufferPool poolRAW = null;
    /**
     * Set when the texture is destroyed and cleared when a new one is available, so
     * onVisibilityChanged never restarts the preview without a surface.
     */
    private boolean mIsSurfaceDestroyed = false;
    /**
     * Static, so the file counter is shared by every instance and keeps counting for the life of
     * the process.
     */
    private static int frameCnt = 1;

    public Camera2SurfaceView(Context context) {
        super(context);
        setup();
    }

    public Camera2SurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }


    private void setup() {
        // Setup happens only outside the layout editor, with Camera2 usable and a camera object
        // present. If any check fails, mInitialized stays false and initializeSurface tries again
        // later.
        if (!isInEditMode() && CameraWrapperBase.useCamera2() && haveCameraObject()) {
            setSurfaceTextureListener(this);
            mQueueRAW = (FrameQueue<ImageData>) FrameQueue.getInstance();
            startReaderThread();
            mInitialized = true;
        }
    }

    private void startReaderThread() {
        mReaderThread = new ReaderWorkerThread<>();
        mReaderThread.start();
    }

    private void stopReaderThread() {

        // After the join the reference is cleared in the finally block either way. A thread still
        // running after the 500 ms wait is then no longer tracked.
        if (mReaderThread != null) {
            mReaderThread.stopReader();

            try {
                Log.v(TAG, "Waiting for reader thread to exit");
                mReaderThread.join(THREAD_DELAY_TIME);
            } catch (InterruptedException e) {
                Log.v(TAG, "Join timed out waiting for Reader thread to exit.");
            } finally {
                Log.v(TAG, "Reader thread wait complete, continuing");
                mReaderThread = null;
            }
        }
    }

    @SuppressWarnings("TooBroadScope")
    @Override
    public void initializeSurface() {
        super.initializeSurface();
        if (!mInitialized) {
            setup();
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    @Override
    synchronized public boolean startCamera() {

        if (CameraWrapperBase.useCamera2()) {
            // The reader thread and the RAW queue are reset before a new preview starts, so no
            // frames from an earlier session are delivered.
            if (mReaderThread != null) {
                stopReaderThread();
            }
            mQueueRAW.reset();
            // If the Camera2 preview cannot start, mForceUseOfCamera1Api is set and this start and
            // later ones use the inherited Camera1 path.
            if (!startPreview()) {
                //use this camera call for any future frames
                mForceUseOfCamera1Api = true;
                return super.startCamera();
            }
            startReaderThread();
            return true;
        }

        //No camera 2 compatibility
        return super.startCamera();
    }

    @SuppressWarnings("UnusedDeclaration")
    @Override
    synchronized public void stopCamera() {
        if (CameraWrapperBase.useCamera2()) {
            // Stops the reader before resetting the queue it consumes, then stops the preview and
            // its frame thread.
            stopReaderThread();
            mQueueRAW.reset();
            stopPreview();
        } else {
            super.stopCamera();
        }

    }

    /**
     * If isCameraRunning() returns false, then start camera using startCamera
     *
     * @return true - running, false - not running.
     */
    @Override
    public boolean isCameraRunning() {
        // Set from the previewer's startPreview result and cleared by stopPreview and by surface
        // destruction.
        return mCameraRunning;
    }

    private byte[] packYVU(Image image) {
        //Write out the Y buffer
        int height = image.getHeight();
        int width = image.getWidth();

        // The packed output goes into the wrapper's conversion buffer for this width and height,
        // and its backing array is returned.
        ByteBuffer pBuffer = Camera2Wrapper.get().getConversionBuffer(width, height);
        ((Buffer) pBuffer).clear();

        final Image.Plane[] planes = image.getPlanes();
        final int pixelStride = planes[1].getPixelStride();
        final int rowStride = planes[1].getRowStride();
        int compWidth = width;
        // A chroma row stride narrower than the image means subsampled chroma. For example, width
        // 640 with rowStride 320 gives compWidth 320.
        if (rowStride < width) {
            compWidth /= 2;
        }
        // Number of chroma rows, found by dividing the plane's byte capacity by its row stride.
        // For example, 76800 / 320 gives 240 rows for a 640x480 frame.
        final int nCompElements = planes[1].getBuffer().capacity() / planes[1].getRowStride();
        Planar.packYvuInterleaved(((Buffer) pBuffer).flip(), planes[0].getBuffer(),
                planes[1].getBuffer(), planes[2].getBuffer(),
                width, height, compWidth, nCompElements, pixelStride, rowStride);
        return pBuffer.array();
    }

    private void copyBuf(ByteBuffer dst, ByteBuffer src) {
        ((Buffer) dst).rewind();
        ((Buffer) src).rewind();
        // Rewinding both buffers first makes the copy take src from its start. put throws
        // BufferOverflowException if dst has less room than src holds. Rewinding again leaves both
        // ready to be read from position 0.
        dst.put(src);
        ((Buffer) dst).rewind();
        ((Buffer) src).rewind();
    }

    private void saveRAW(byte[] frameRAW, OutputStream output) throws IOException {
        output.write(frameRAW, 0, frameRAW.length);
    }

    //simply save everything in album
    private File getAlbumStorageDir(String albumName) {
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "");
        return file;
    }

    private String genFileName(String suffix, int width, int height) {
        // For example, with frameCnt 1, width 640, height 480 and an empty suffix, this gives
        // "/FRAME_1_W640_H480_YUV420.raw" and leaves frameCnt at 2.
        String filename = "/FRAME_" + frameCnt++ + "_W" + width + "_H" + height + suffix + "_YUV420.raw";
        return filename;
    }

    private void saveFrame(ByteBuffer[] frames, int width, int height) {
        String filename = getAlbumStorageDir("YUVFrames").getAbsolutePath() + genFileName("", width, height);
        Log.i(TAG, "Saving frame to " + filename);
        try {
            OutputStream output = new FileOutputStream(filename);
            // Writes every plane's backing array back to back into one file.
            for (ByteBuffer frame : frames) {
                saveRAW(frame.array(), output);
            }
            output.flush();
            output.close();
            Log.i(TAG, "Save complete");
        } catch (IOException e) {
            Log.e(TAG, "Failed opening/writing output file " + filename);
        }
    }

    //Write out a RAW for each split chroma plane
    private void splitPlanes(ByteBuffer[] frames, int width, int height) {
        // Starts at index 1 so the first plane is skipped and each later plane goes to its own
        // file.
        for (int i = 1; i < frames.length; i++) {
            String suffix = i == 1 ? "_Plane_V" : "Plane_U";
            String filename = getAlbumStorageDir("YUVFrames").getAbsolutePath() + genFileName(suffix, width, height);
            try {
                Log.i(TAG, "Saving frame to " + filename);
                OutputStream output = new FileOutputStream(filename);
                saveRAW(frames[i].array(), output);
                output.flush();
                output.close();
            } catch (IOException e) {
                Log.e(TAG, "Failed opening/writing output file " + filename);
            }
        }
        Log.i(TAG, "Save complete");
    }

    synchronized private void onPreviewFrameYVU(CameraHelperAdaptive helper, ImageData<byte[]> yvuFrame) {
        // A CameraHelperAdvance gets the whole ImageData, including stride and format. Any other
        // helper gets only the byte array and the dimensions.
        if (helper instanceof CameraHelperAdvance) {
            CameraHelperAdvance advancedHelper = (CameraHelperAdvance) helper;
            advancedHelper.onPreviewFrame(yvuFrame);
        } else {
            helper.onPreviewFrame(yvuFrame.mImageData, yvuFrame.mWidth, yvuFrame.mHeight);
        }
    }

    synchronized private void onPreviewFrameRAW(CameraHelperAdaptive helper, ImageData image) {
        // pushFrame may hand back a frame it displaced. That frame goes back to the pool at once
        // so its buffers can be reused.
        ImageData oldImage = mQueueRAW.pushFrame(image);
        if (oldImage != null) {
            //Return discarded image to pool
            returnFrame(oldImage);
        }

        //Do some housekeeping before passing frames back to app: grab any frames waiting to be returned
        ImageData priorImage = null;
        // Drains every frame the consumer has marked for return before a new one is delivered.
        while ((priorImage = mQueueRAW.mReturnFrames.poll()) != null) {
            //Returning the image to the buffer pool allows its slot to be reused and the memory to
            // be reclaimed.
            returnFrame(priorImage);
        }

        // The RAW path needs the helper to be a CameraHelperAdvance; any other helper type makes
        // this cast throw ClassCastException.
        CameraHelperAdvance advancedHelper = (CameraHelperAdvance) helper;
        advancedHelper.onPreviewFrame(image);
    }

    private void returnFrame(ImageData image) {
        if (poolRAW != null) {
            // The pool receives the ByteBuffer array stored in mImageData, the array that
            // requestRawBuffer handed out.
            poolRAW.returnBuffer((ByteBuffer[]) image.mImageData);
        }
    }


    //Provide RAW buffers from our internal ByteBuffer pool
    ByteBuffer[] requestRawBuffer(HelperCaptureFormat format, int capacity) {
        ByteBuffer[] buffer = null;
        // Returns null for any format other than SENSOR_RAW. The capacity is used only when the
        // pool is first created.
        if (format == HelperCaptureFormat.SENSOR_RAW) {
            if (poolRAW == null) {
                poolRAW = new BufferPool(capacity);
            }
            buffer = poolRAW.getBuffer();
        }
        return buffer;
    }

    private boolean startPreview() {
        Log.v(TAG, "SURF: startPreview");
        mPreviewer = Camera2Wrapper.get();
        if (mPreviewer == null) {
            return false;
        }
        mPreviewer.setCameraListener(mNotify);
        // The frame thread is created only once per preview session. stopPreview quits it and
        // clears both fields, so the next start builds a new one.
        if (mFrameThread == null) {
            mFrameThread = new HandlerThread(TAG);
            mFrameThread.start();
            mFrameHandler = new Handler(mFrameThread.getLooper());
        }
        // mSurface comes from onSurfaceTextureAvailable and must be set before the preview starts
        // so the previewer has a target.
        mPreviewer.setSurface(mSurface);
        final CameraHelperAdaptive helper = (CameraHelperAdaptive) Camera2Wrapper.get().getCameraObject();
        Camera2ImageReceiver receiverYVU = new Camera2ImageReceiver(mPreviewer.getMaxImageBuffers()) {

            @Override
            public void receiveImage(final Image image, HelperCaptureFormat format, CaptureResult meta) {
                if (image != null) {
                    // Work is posted to the frame thread so the image callback returns quickly.
                    mFrameHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                addInProgress();
                                Image.Plane[] planes = image.getPlanes();
                                int stride = planes[0].getRowStride();
                                int pstride = planes[0].getPixelStride();
                                int width = image.getWidth();
                                int height = image.getHeight();
                                //Repack the image planes into interleaved YVU data
                                byte[] yuvData = packYVU(image);
                                if (yuvData != null) {
                                    // Closing the Image gives its slot back to the image source.
                                    // This happens only after packYVU has copied the planes out.
                                    image.close();
                                    releaseInProgress();
                                    ImageData yvuFrame = new ImageData(yuvData, width, height, stride, pstride, HelperCaptureFormat.YUV420, false);
                                    onPreviewFrameYVU(helper, yvuFrame);
                                }
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }

            @Override
            public boolean canProcess() {
                return true;
            }
        };

        Camera2ImageReceiver receiverRAW = new Camera2ImageReceiver(mPreviewer.getMaxImageBuffers()) {
            int skipCounter = 0;

            @Override
            public void receiveImage(final Image image, HelperCaptureFormat format, CaptureResult meta) {
                if (image != null) {
                    mFrameHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                boolean success = false;
                                addInProgress();
                                Image.Plane[] planes = image.getPlanes();
                                int stride = planes[0].getRowStride();
                                int pstride = planes[0].getPixelStride();
                                int width = image.getWidth();
                                int height = image.getHeight();
                                // The pooled buffer is sized to the RAW plane's capacity so
                                // copyBuf can copy the whole plane.
                                int conversionSize = planes[0].getBuffer().capacity();
                                ByteBuffer buffers[] = requestRawBuffer(format, conversionSize);
                                if (buffers != null && format == HelperCaptureFormat.SENSOR_RAW) {
                                    ByteBuffer rawPlane = planes[0].getBuffer();
                                    copyBuf(buffers[0], rawPlane);
                                    success = true;
                                }
                                // The Image is closed whether or not the copy succeeded. The
                                // pooled copy is what is delivered after that.
                                image.close();
                                releaseInProgress();
                                if (success) {
                                    ImageData imageData = new ImageData(buffers, width, height, stride, pstride, HelperCaptureFormat.SENSOR_RAW, false);
                                    imageData.mCaptureMeta = meta;
                                    onPreviewFrameRAW(helper, imageData);
                                }
                            } catch (IllegalStateException e) {
                                //Guard for double close
                            }
                        }
                    });
                }
            }

            @Override
            public boolean canProcess() {
                //Skip every third RAW frame
                if (skipCounter++ % 3 == 0) {
                    return false;
                }
                // If the image queue is waiting for a frame
                return !mQueueRAW.isFrameWaiting();
            }
        };
        //Set image receivers for yvu and raw
        mPreviewer.setImageReceiver(receiverYVU, receiverRAW);
        // The running flag takes the previewer's result, so a failed start leaves isCameraRunning
        // false.
        mCameraRunning = mPreviewer.startPreview();
        return mCameraRunning;
    }

    private void stopPreview() {

        Log.v(TAG, "SURF: stopPreview");
        if (mPreviewer != null) {
            mPreviewer.stopPreview();
            mPreviewer.removeCameraListener(mNotify);
        }
        if (mFrameThread != null) {
            // quitSafely lets runnables already queued on the frame thread finish before its
            // looper stops.
            mFrameThread.quitSafely();
            mFrameThread = null;
            mFrameHandler = null;
        }
        mCameraRunning = false;
    }

    // SurfaceTextureListener Interface
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        super.onSurfaceTextureAvailable(surface, width, height);

        // Reset here and set only when a Camera2 preview starts from this callback.
        // onVisibilityChanged acts only while it is true.
        mCameraSuccess = false;

        mSurface = new Surface(surface);

        // The preview is restarted only if it is not already running and Camera2 is in use.
        if (!mCameraRunning && CameraWrapperBase.useCamera2()) {              // restart camera
            if (startPreview()) {
                Log.i(TAG, "Using Camera2 API");
                mCameraSuccess = true;
            }
        }
        mIsSurfaceDestroyed = false;
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {

        boolean superResult = super.onSurfaceTextureDestroyed(surface);
        if (CameraWrapperBase.useCamera2()) {
            if (mPreviewer != null) {
                mPreviewer.stopPreview();
            }
            // Returning true tells TextureView the SurfaceTexture may be released and will not be
            // rendered to again.
            superResult = true;
        }
        if (mSurface != null) {
            // The Surface wrapper is released and cleared so the next available texture gets a
            // fresh one.
            mSurface.release();
            mSurface = null;
        }
        mCameraRunning = false;
        mIsSurfaceDestroyed = true;
        return superResult;
    }


    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // If false, it is not possible to start camera.
        if (mCameraSuccess && !mIsSurfaceDestroyed) {
            // Becoming visible starts a stopped camera, and any other visibility stops a running
            // one. Each step uses the Camera2 or Camera1 path chosen by useCamera2 at that moment.
            if (visibility == View.VISIBLE) {
                if (!mCameraRunning) {
                    if (CameraWrapperBase.useCamera2()) {
                        startPreview();
                    } else {
                        super.startCamera();
                    }

                }
            } else if (mCameraRunning) {
                if (CameraWrapperBase.useCamera2()) {
                    stopPreview();
                } else {
                    super.stopCamera();
                }
            }
        }
    }
}
