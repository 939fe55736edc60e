package com.talbemex.dms.helpers.audiohelper;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.talbemex.dms.internal.SdkInitProvider;

import java.nio.ByteBuffer;

/**
 * AudioHelper captures audio through AudioService and delivers the captured buffers to
 * onAudioBuffer().
 * <p/>
 * It binds to AudioService and manages the lifecycle of the recording.
 * <p/>
 */
public abstract class AudioHelper {

    private final static String TAG = "AudioHelper";

    /**
     * Default sample rate used by the no-argument constructor
     */
    public static final int Default_Sample_Rate = 16000;

    /**
     * Default channel count used by the no-argument constructor
     */
    public static final int Default_Channel_Count = 1;

    /**
     * True once bindService() succeeds, but the binder arrives later in onServiceConnected(), so
     * mAudioService can still be null while this is set.
     */
    private boolean mServiceStarted;
    private boolean mAudioRunning;

    private AudioService.AudioServiceClientBinder mAudioService;
    private AudioServiceListener mAudioServiceListener;

    private final int mSampleRate;
    private final int mChannelCount;

    private VisualizationView mVisualizerView = null;
    private IAudioVisualizerListener mVisualizerListener;
    private int mScreenWidth = 0;
    private int mScreenHeight = 0;
    private Bitmap mBitmap = null;
    private Canvas mCanvas = null;
    private final Paint mPresentPaint = new Paint();

    /**
     * AudioHelper constructor.
     * <p/>
     * Stores the given sample rate and channel count.
     *
     * @param sampleRate   in Hz
     * @param channelCount of audio
     */
    public AudioHelper(int sampleRate, int channelCount) {
        mSampleRate = sampleRate;
        mChannelCount = channelCount;
        mServiceStarted = false;
        mAudioRunning = false;
    }

    /**
     * AudioHelper constructor.
     * <p/>
     * Uses the default settings:
     * <ul>
     * <li>Sample Rate = 16000</li>
     * <li>Channel Count = 1</li>
     * </ul>
     */
    public AudioHelper() {
        // The flags keep their default of false, giving the same start state as the other
        // constructor.
        mSampleRate = Default_Sample_Rate;
        mChannelCount = Default_Channel_Count;
    }

    /**
     * Called with each captured audio buffer.
     */
    public abstract void onAudioBuffer(ByteBuffer buf);

    /**
     * Starts or restarts the audio service.
     */
    public void start() {
        // The first call only binds; recording begins in onServiceConnected(). Later calls resume
        // a stopped recording directly.
        if (!mServiceStarted) {
            bindService();
        } else if (mAudioService != null && !mAudioRunning) {
            mAudioService.startRecording();
            mAudioRunning = true;
        }
    }

    /**
     * Stops recording of the audio service. To restart operation, call start()
     *
     * @see #start()
     */
    public void stop() {
        // The binding and the listener stay alive, so start() can resume without binding again.
        if (mAudioService != null && mAudioRunning) {
            mAudioService.stopRecording();
            mAudioRunning = false;
        }
    }

    /**
     * Release all resources managed by the AudioHelper.
     */
    public void release() {
        // release the audio service instance

        if(mServiceStarted) {
            mAppContext.unbindService(mAudioServiceConnection);
            mServiceStarted = false;
            mAudioRunning = false;
        }

        if (mAudioService != null) {
            mAudioService.release();
            mAudioService = null;
        }

        if (mAudioServiceListener != null) {
            mAudioServiceListener.stopListener();
            mAudioServiceListener = null;
        }
    }

    /**
     * Listener for messages received from the audio service.
     */
    private final ServiceConnection mAudioServiceConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected that is, its process crashed.
            Log.v(TAG, "Service is disconnected");

            // Cleared so that the next start() binds again instead of using the lost binder.
            mAudioRunning = false;
            mServiceStarted = false;

            if (mAudioServiceListener != null) {
                mAudioServiceListener.stopListener();
            }
            mAudioServiceListener = null;

            mAudioService = null;
        }

        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the local binder of the service.
            mAudioService = (AudioService.AudioServiceClientBinder) service;
            Log.v(TAG, "Service has been connected in state: " + mAudioService.getAudioState());

            // Syncronize the audio service configuration
            AudioConfiguration config = new AudioConfiguration(mChannelCount, 1); // 1 sec. of buffered audio
            config.setSampleRates(new int[]{mSampleRate});
            config.preferredSampleRate(mSampleRate);

            switch (mAudioService.getAudioState()) {
                // Only a client that finds the service uninitialized configures it. A later
                // connection resumes recording with the existing configuration.
                case State_UNINITIALIZED:
                    // Initialize the audio service
                    if (mAudioService.initialize(config)) {
                        // The listener is registered before startRecording(), so the first buffers
                        // read are delivered to it.
                        mAudioRunning = true;

                        addServiceListener(config);
                        mAudioService.startRecording();
                    }
                    break;

                case State_STOPPED:
                case State_INITIALIZED:
                    // A helper without a listener (a second helper, or this one bound again)
                    // registers one of its own, so buffers reach it too.
                    if (mAudioServiceListener == null) {
                        addServiceListener(config);
                    }
                    mAudioService.startRecording();
                    mAudioRunning = true;
                    break;
            }
        }
    };

    /**
     * Registers this helper's listener with the service. Carries over a visualizer that was set
     * before the connection arrived.
     */
    private void addServiceListener(AudioConfiguration config) {
        mAudioServiceListener = new AudioServiceListener(config, this);
        mAudioServiceListener.setVisualizer(mVisualizerListener);
        mAudioService.addListener(mAudioServiceListener);
    }

    private final Context mAppContext = SdkInitProvider.getAppContext();

    private void bindService() {
        try {
            Intent service = new Intent(mAppContext, AudioService.class);

            boolean bound = mAppContext.bindService(service, mAudioServiceConnection, Context.BIND_AUTO_CREATE);

            // If binding returns false or throws, mServiceStarted stays false and the next start()
            // tries to bind again.
            mServiceStarted = bound;
        } catch (Throwable throwable) {
            Log.e(TAG, "Error opening audio capture", throwable);
        }
    }

    /**
     * Returns the sample rate this helper was constructed with.
     *
     * @return returns the integer sample rate at which each audio channel is sampled.
     */
    public int getSampleRate() {
        return mSampleRate;
    }

    /**
     * Returns the channel count this helper was constructed with.
     *
     * @return returns the number of audio channels.
     */
    public int getNumChannels() {
        return mChannelCount;
    }


    /**
     * Used to set the object that will be used to present animation indicating audio levels.
     *
     * @param audioLevelView View object that will be used to present graphical results.
     */
    public void setVisualizer(VisualizationView audioLevelView) {
        mVisualizerView = audioLevelView;
        // audioLevelView must not be null. This can be called before or after start().
        mVisualizerView.setMinimumHeight(100);
        mPresentPaint.setStrokeWidth(3);
        mPresentPaint.setColor(0xFF33FF00);

        // ensure we have a logical starting point for when the callbacks from our library
        // begin...
        initializeScreenParameters();

        // Runs on ListenHandler's thread, which is the thread that created the
        // AudioServiceListener in onServiceConnected().
        mVisualizerListener = new IAudioVisualizerListener() {
            @Override
            public void onAudioData(ByteBuffer buffer, int buffersize) {
                updateVisualization(buffer, buffersize);
            }
        };

        if (mAudioServiceListener != null) {
            mAudioServiceListener.setVisualizer(mVisualizerListener);
        }
    }

    public void updateVisualization(ByteBuffer buffer, int buffersize) {
        // The first call after the view has a size only creates the bitmap and canvas, and that
        // buffer is not drawn. While the view size is 0, every call retries.
        if (null == mBitmap) {
            initializeScreenParameters();
        } else {
            // Clears to transparent so the previous trace does not remain.
            mCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);

            AudioVisualizer.standardOscilloscope(buffer, buffersize, mCanvas, mPresentPaint, 10,
                    mScreenWidth, mScreenHeight);

            mVisualizerView.draw(mBitmap);
        }
    }

    public void eraseView() {

        if (mCanvas != null) {
            mCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
        }
        if (mVisualizerView != null) {
            mVisualizerView.invalidate();
        }
    }

    /**
     * Below API 23 the permission is granted at install time, so true is returned without
     * checking.
     */
    public static boolean haveAudioPermission() {
        boolean haveAudioRights = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Context localContext = SdkInitProvider.getAppContext();
            haveAudioRights = (PackageManager.PERMISSION_GRANTED ==
                    localContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO));
        }
        return haveAudioRights;
    }

    private void initializeScreenParameters() {
        try {
            mScreenWidth = mVisualizerView.getWidth();
            mScreenHeight = mVisualizerView.getHeight();

            // A view that has not been laid out reports 0. The bitmap is created once and is not
            // resized if the view size changes later.
            if (mScreenWidth != 0 && mScreenHeight != 0) {
                if (mBitmap == null) {
                    Log.v(TAG, "initializeScreenParameters - bitmap was null, creating it");
                    mBitmap = Bitmap.createBitmap(mScreenWidth, mScreenHeight, Bitmap
                            .Config.ARGB_8888);
                }
                if (mCanvas == null && mBitmap != null) {
                    mCanvas = new Canvas(mBitmap);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "DMSDemo.initializeScreenParameters", e);
        }
    }
}
