package com.talbemex.dis;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbemex.dis.interfaces.DISBaseListener;
import com.talbemex.dis.interfaces.DISErrorListener;
import com.talbemex.dis.interfaces.DISExtendedListener;
import com.talbemex.dis.interfaces.DISListener;
import com.talbemex.dis.interfaces.DISNotify;
import com.talbemex.dis.interfaces.DISReticleOffset;
import com.talbemex.dis.utils.DISErrorHandler;
import com.talbemex.dis.utils.KBWatcher;
import com.talbemex.dis.utils.PayloadEntry;
import com.talbemex.dis.views.DISReticuleDrawable;
import com.talbemex.dis.views.DISSpinnerView;
import com.talbemex.dis.views.ListeningIcon;
import com.talbemex.dis.views.RegionView;
import com.talbemex.dms.R;
import com.talbemex.dms.helpers.audiohelper.AudioHelper;
import com.talbemex.dms.helpers.audiohelper.VisualizationView;
import com.talbemex.dms.helpers.camerahelper.CameraHelper;
import com.talbemex.dms.helpers.camerahelper.CameraHelperAdaptive;
import com.talbemex.dms.helpers.camerahelper.CameraNotify;
import com.talbemex.dms.helpers.camerahelper.CameraSurfaceView;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.Manager;
import com.talbemex.dms.readers.ReadResult;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;
import com.talbemex.dms.readers.audio.AudioCaptureReader;
import com.talbemex.dms.readers.image.CaptureFormat;
import com.talbemex.dms.readers.image.VideoCaptureReader;
import com.talbemex.dms.resolver.ContentItem;
import com.talbemex.dms.resolver.ResolvedContent;
import com.talbemex.dms.resolver.Resolver;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DMSDetectorView extends LinearLayout implements View.OnTouchListener {
    public static final int All_Local_Symbologies = 18419697;
    public static final int All_Audio_Symbologies = 16777216;
    public static final int All_Image_Symbologies = 1642481;
    public static final int All_Local_Image_Symbologies = 1642481;
    public static final int All_Symbologies = 18419697;
    public static final long PAYLOAD_TIMEOUT = 3000;
    private static final String TAG = "DMSDetectorView";
    private static final int Min_Reticle_Offset = -25;
    private static final int Max_Reticle_Offset = 25;
    /**
     * Order must match VisualizerType ordinals; see where the layout is inflated.
     */
    private static final int[] VisualizerLayout = new int[]{
            /* None */ 0, /* Microphone */ R.layout.visualizer_mic, /* Waveform */ R.layout.visualizer_waveform
    };
    /**
     * Rows 0 to 3 are the corner positions from the visualizerLocation attribute. Rows 4 and 5 are
     * only reached through Position_Offset_Below_Help. visualizerPosition must stay within 0 to 5
     * because it indexes this array directly.
     */
    private static final int[][] VisualizerLocation = new int[][]{
            /* Upper left */ {RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_LEFT},
            /* Upper right */ {RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_RIGHT},
            /* Lower left */ {RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_LEFT},
            /* Lower right */ {RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_RIGHT},
            /* Left, below help */ {RelativeLayout.ALIGN_PARENT_LEFT},
            /* Right, below help */ {RelativeLayout.ALIGN_PARENT_RIGHT}
    };
    /**
     * Default prompts, used until setHelpPromptText supplies a new list.
     */
    private static final List<Integer> mPromptsFlash = Arrays.asList(R.string.prompt_distance,
            R.string.prompt_light, R.string.prompt_focus);
    private static final int Position_Offset_Below_Help = 4;
    private static final int Position_Top = 2;
    private static final int HANDLE_CYCLE_FADEOUT = 102;
    private static final int HANDLE_CYCLE_FADEIN = 101;
    private static final int HANDLE_UPDATE_UI = 1;
    private static final long PROMPT_FADE = 250;
    private static final long PROMPT_DELAY = 6000;
    private final DISErrorHandler mErrorHandler;
    private final UIHandler mHandler = new UIHandler(this);
    private CameraHelper mCameraHelper = null;
    private AudioHelper mAudioHelper = null;
    private AudioCaptureReader mAudioReader = null;
    private VideoCaptureReader mVideoReader = null;
    private Resolver mResolver = null;
    private String mResolverUsername;
    private String mResolverPassword;
    private String mResolverURL;
    private PayloadEntry mLastImagePayload;
    private PayloadEntry mLastAudioPayload;
    private CameraSurfaceView mSurfaceView = null;
    private FrameLayout mFrameLayout = null;
    private DISBaseListener mAppListener = null;
    private DISNotify mAppNotify = null;
    private DISSpinnerView mSpinner = null;
    private boolean mSpinnerVisible = false;
    private View mCrosshairView = null;
    private boolean mCrosshairVisible = true;
    private ListeningIcon mMicrophone = null;
    private RectF mDetectRegion = new RectF(0.0f, 0.0f, 1.0f, 1.0f);
    private RegionView mRegionView = null;
    private TextView mCameraText = null;
    private boolean mDetectionEnabled = true;
    private boolean mSdkInitialized = false;
    private List<Integer> mTextPrompts = mPromptsFlash;
    private int mCurrentPrompt = 0;
    private boolean mImageOnly;
    private boolean mShowCameraPrompts;
    private boolean mResolverUseLabs;
    private boolean mAllowTapFocus;
    private boolean mShowDetectRegion;
    private int mAimingViewOffset;
    private VisualizerType mVisualizerType;
    private KBWatcher mWatcher;

    public DMSDetectorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mErrorHandler = new DISErrorHandler(context);

        boolean promptsBelowVisualizer;
        int visualizerType;
        int visualizerPosition;
        int aimingView;

        // Recycled in the finally block, so a failed attribute read does not leak the TypedArray.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DMSDetectorView, 0, 0);

        try {
            mImageOnly = a.getBoolean(R.styleable.DMSDetectorView_imageOnly, false);
            visualizerPosition = a.getInteger(R.styleable.DMSDetectorView_visualizerLocation, /* Default: upper left */ 0);
            promptsBelowVisualizer = a.getBoolean(R.styleable.DMSDetectorView_visualizerBelowHelp, false);
            mShowCameraPrompts = a.getBoolean(R.styleable.DMSDetectorView_showHelpPrompts, false);
            mResolverUseLabs = a.getBoolean(R.styleable.DMSDetectorView_useLabsResolver, false);
            mAllowTapFocus = a.getBoolean(R.styleable.DMSDetectorView_enableTapToFocus, true);
            mShowDetectRegion = a.getBoolean(R.styleable.DMSDetectorView_showDetectRegion, false);
            aimingView = a.getResourceId(R.styleable.DMSDetectorView_aimingView, /* None */ 0);
            mAimingViewOffset = a.getInteger(R.styleable.DMSDetectorView_centerOffsetVertical, 0);

            // Fix-up some arg values
            if ((promptsBelowVisualizer) && (!mShowCameraPrompts)) {
                promptsBelowVisualizer = false;
            }

            // Positions 0 and 1 are the two top corners (below Position_Top). Adding
            // Position_Offset_Below_Help moves them to the "below help" rows. Those rows keep only
            // the left or right rule, so the vertical place comes from the BELOW rule added later.
            // For example, upper right (1) becomes 5, which gives {ALIGN_PARENT_RIGHT} plus BELOW
            // help_textview. Bottom positions 2 and 3 are never shifted.
            if ((visualizerPosition < Position_Top) && (promptsBelowVisualizer)) {
                visualizerPosition += Position_Offset_Below_Help;
            }

            // Clamp the vertical offset to the range -25 to 25. For example, 40 becomes 25 and -30
            // becomes -25.
            if (mAimingViewOffset > Max_Reticle_Offset) {
                mAimingViewOffset = Max_Reticle_Offset;
            } else if (mAimingViewOffset < Min_Reticle_Offset) {
                mAimingViewOffset = Min_Reticle_Offset;
            }

            visualizerType = a.getInteger(R.styleable.DMSDetectorView_visualizerType, /* None */ 0);
            // Attribute values 1 and 2 select Microphone and Waveform. 0 and any unknown value
            // select None.
            switch (visualizerType) {
                case 1:
                    mVisualizerType = VisualizerType.Microphone;
                    break;
                case 2:
                    mVisualizerType = VisualizerType.Waveform;
                    break;
                case 0:
                default:
                    mVisualizerType = VisualizerType.None;
                    break;
            }
        } finally {
            a.recycle();
        }

        setOrientation(VERTICAL);
        try {
            if (!this.isInEditMode()) {
                try {
                    this.mCameraHelper = new CameraHelperAdaptive() {

                        @Override
                        public void onPreviewFrame(byte[] data, int width, int height) {
                            // Frames are dropped while detection is paused or before the video
                            // reader exists. A reader exception on one frame is logged and the
                            // next frame is still processed.
                            try {
                                if (null != mVideoReader && mDetectionEnabled) {
                                    mVideoReader.processImageFrame(data, width, height);
                                }
                            } catch (ReaderException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public Camera.Parameters onConfigureCamera(int cameraID, Camera.Parameters params) {
                            return Manager.getInstance().getRecommendedCameraParameters(cameraID, params);
                        }

                        @Override
                        public String onConfigureCamera2(int cameraId, String focusMode) {
                            return Manager.getInstance().getRecommendedCamera2Parameters(cameraId, focusMode);
                        }

                        @Override
                        public Point onConfigureResolution(int cameraID) {
                            return Manager.getInstance().getRecommendedResolution(cameraID);
                        }

                        @Override
                        public void onError(CameraError reason) {
                            mErrorHandler.raiseError(DISError.Unexpected_Camera_Error,
                                    R.string.error_dis_title_camera_exception_configuration,
                                    R.string.error_dis_text_camera_configuration_exception);
                        }
                    };
                } catch (SecurityException ignored) {
                    ignored.printStackTrace();
                }

            }

            LayoutInflater inflater = LayoutInflater.from(context);

            // Read after the below-help shift. For shifted positions 4 and 5 the first rule is
            // horizontal, so inline help is false and the help text goes to the top of the parent.
            boolean inlineTextHelp = VisualizerLocation[visualizerPosition][0] == RelativeLayout.ALIGN_PARENT_TOP;

            // FrameLayout contains the camera preview and camera controls.
            mFrameLayout = new FrameLayout(context, attrs);

            // A height of 0 with weight 0.4 lets the LinearLayout size the frame from its weight.
            LayoutParams params = new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    0 /* let weight pick our dimensions */,
                    0.4f);
            mFrameLayout.setLayoutParams(params);

            // SurfaceView holds the camera preview from the camera subsystem
            mSurfaceView = new CameraSurfaceView(context, attrs);
            if (mSurfaceView != null) {
                mSurfaceView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                mSurfaceView.setKeepScreenOn(true);
            }

            // Crosshair indicates the center of the camera view and sits above the camera preview
            if (aimingView == 0) {
                mCrosshairView = new DISReticuleDrawable(context, attrs);
            } else {
                // Inflated without attaching, because it is added to the frame further down with
                // its own layout params.
                mCrosshairView = inflater.inflate(aimingView, mFrameLayout, false);
            }

            FrameLayout.LayoutParams crosshairParams = new FrameLayout.LayoutParams(new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT));
            mCrosshairView.setLayoutParams(crosshairParams);
            mCrosshairView.setBackgroundColor(getResources().getColor(android.R.color.transparent));

            // The offset only applies to aiming views that implement DISReticleOffset. Other
            // inflated layouts ignore it.
            if (0 != mAimingViewOffset) {
                // only allow user-specified displacement of AimingView if it provides the interface
                if (mCrosshairView instanceof DISReticleOffset) {
                    ((DISReticleOffset)mCrosshairView).setCenterOffset(mAimingViewOffset);
                }
            }

            // layer the surface view and aiming view
            mFrameLayout.addView(mSurfaceView);
            mFrameLayout.addView(mCrosshairView);

            // optional view to show the decode region
            if (mShowDetectRegion) {
                mRegionView = new RegionView(context, attrs);
                mRegionView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                mFrameLayout.addView(mRegionView);
            }


            // Layer for the visualizer and help prompts
            RelativeLayout overlay = (mVisualizerType == VisualizerType.None && !mShowCameraPrompts) ? null
                    : new RelativeLayout(context, attrs);
            if (overlay != null) {
                overlay.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }

            // Add visualization (mic, audio visualizer, etc)
            View visualizer = null;
            if (mVisualizerType != VisualizerType.None && overlay != null) {
                // VisualizerLayout is indexed by the enum ordinal, so the order of VisualizerType
                // must match the array order (None, Microphone, Waveform). The None entry of 0 is
                // never inflated because of the check above.
                visualizer = inflater.inflate(VisualizerLayout[mVisualizerType.ordinal()], overlay);

                View visView = visualizer.findViewById(R.id.visualizer);
                // Set view attributes according to layout attributes
                RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) visView.getLayoutParams();
                for (int rule : VisualizerLocation[visualizerPosition]) {
                    relativeLayoutParams.addRule(rule);
                }

                if (promptsBelowVisualizer) {
                    // Rule this view below the text view
                    relativeLayoutParams.addRule(RelativeLayout.BELOW, R.id.help_textview);
                }

                visView.setLayoutParams(relativeLayoutParams);

                if (mVisualizerType == VisualizerType.Microphone) {
                    mMicrophone = new ListeningIcon(context, visualizer, attrs, R.id.visualizer);
                }
            }

            // Add the help text
            if (mShowCameraPrompts) {
                // Inflating with overlay as the root attaches the prompt layout and returns the
                // overlay, so the TextView must be looked up by id. The overlay is never null
                // here, because it is created whenever prompts are shown.
                mCameraText = inflater.inflate(R.layout.help_prompts, overlay).findViewById(R.id.help_textview);
                View helpView = mCameraText;

                // Set view attributes according to layout attributes
                RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) helpView.getLayoutParams();
                relativeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

                // The help text sits under the visualizer only when the visualizer is at the top
                // and is not itself placed below the help. Otherwise the two views would each
                // refer to the other, so the text is pinned to the top instead.
                if (visualizer != null && inlineTextHelp && !promptsBelowVisualizer) {
                    relativeLayoutParams.addRule(RelativeLayout.BELOW, R.id.visualizer);
                } else {
                    relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                }

                helpView.setLayoutParams(relativeLayoutParams);
            }

            if (overlay != null) {
                // The overlay is added after the surface, aiming view and region view, so it is
                // drawn above them.
                mFrameLayout.addView(overlay);
            }

            addView(mFrameLayout);
            mFrameLayout.setOnTouchListener(this);

            if (!isInEditMode()) {
                mWatcher = new KBWatcher(context, mSurfaceView);
            }

            // Draws a 1-pixel black outline around the view as its background.
            ShapeDrawable sh = new ShapeDrawable(new RectShape());
            sh.getPaint().setColor(Color.BLACK);
            sh.getPaint().setStyle(Paint.Style.STROKE);
            sh.getPaint().setStrokeWidth(1);
            setBackgroundDrawable(sh);

            mCameraHelper.setCameraListener(new CameraNotify() {

                @Override
                public void onCameraAvailable() {
                    if (mAppNotify != null) {
                        mAppNotify.onCameraAvailable();
                    }
                }
            });

            mSpinnerVisible = false;
            mCrosshairVisible = true;
        } catch (Exception ex) {
            Log.e(TAG, "DISDropInView constructor", ex);
        }
    }

    /**
     * Sets the image only flag, which disables audio detection on initialization.
     *
     * @param imageOnly the new state of the image only flag
     */
    public void setImageOnly(boolean imageOnly) {
        mImageOnly = imageOnly;
    }

    /**
     * Configure the Talbemex-provided subsystems & get prepared to decode
     *
     * @param resolverUsername The user name used to authenticate to the resolver.
     * @param resolverPassword The password used to authenticate to the resolver.
     * @param appListener      Instance of {@link DISListener}, or {@link DISExtendedListener} that will listen for detection events.
     * @param errorListener    Instance of {@link DISErrorListener} that will listen for errors.
     * @param symbologies      Symbology bitmask to enable recognition of barcodes and audio formats.
     * @param options          Reader options passed on to the readers.
     * @return TRUE on success initializing resolver engine,  FALSE on failure (check the logs for details)
     */
    public boolean initialize(
            String resolverUsername,                // Authenticate to Talbemex Resolver
            String resolverPassword,
            DISBaseListener appListener,            // App's listener for detection events
            DISErrorListener errorListener,         // App's listener for error events
            int symbologies,                        // Barcodes & audio formats to decode
            ReaderOptions options) {

        // A second initialize without uninitialize returns false and leaves the current state as
        // it is. The error is only raised once the error handler has been set up.
        if (mSdkInitialized) {
            if (null != mErrorHandler && mErrorHandler.isInitialized()) {
                mErrorHandler.raiseError(DISError.Already_Initialized,
                        R.string.error_dis_title_already_initialized,
                        R.string.error_dis_text_already_initialized);
            }
            return false;
        }

        // The error listener and credentials are stored before the listener type check. A call
        // rejected for a wrong listener type still replaces them.
        mErrorHandler.setErrorListener(errorListener);
        mResolverUsername = resolverUsername;
        mResolverPassword = resolverPassword;

        // NoCamera is raised only when camera permission is held but no camera is found.
        // Initialization continues in either case.
        if ((!deviceHasCamera()) && (CameraHelper.haveCameraPermission())) {
            mErrorHandler.raiseError(DISError.NoCamera,
                    R.string.error_dis_title_no_camera,
                    R.string.error_dis_text_no_camera);
        }

        // Only these two listener types are supported. Every callback path dispatches on one or
        // the other.
        if (!(appListener instanceof DISListener) && !(appListener instanceof DISExtendedListener)) {
            Log.e(TAG, "The Listener parameter must be either a DISListener or a DISExtendedListener");
            return false;
        }

        mAppListener = appListener;

        // Each reader gets only its own bits of the requested mask. For example, passing
        // All_Symbologies enables every bit of All_Image_Symbologies for video and every bit of
        // All_Audio_Symbologies for audio. A mask with no image bits leaves mVideoReader null.
        int videoSymbologies = All_Image_Symbologies & symbologies;
        int audioSymbologies = All_Audio_Symbologies & symbologies;

        if (mImageOnly) {
            audioSymbologies = 0;
        }

        // Only attempt to initialize the video reader if at least one video symbology
        // is enabled
        if (videoSymbologies != 0) {
            try {
                mVideoReader = new VideoCaptureReader(videoSymbologies, options, CaptureFormat.YUV420) {
                    @Override
                    public void onRead(List<ReadResult> results) {
                        handleImageResult(results);
                    }

                    @Override
                    public void onError(BaseReader.ReaderError err) {
                        handleReaderError(err, true);
                    }
                };
            } catch (ReaderException re) {
                // A failed reader is reported through the error listener and leaves mVideoReader
                // null. Initialization still completes.
                mErrorHandler.raiseError(DISError.Reader_Error,
                        R.string.error_dis_title_reader,
                        re.getMessage());
            }
        }

        if (0 != audioSymbologies) {
            // Dropin-to-DMS audio i/f
            if (AudioHelper.haveAudioPermission()) {
                mAudioHelper = new AudioHelper() {

                    @Override
                    public void onAudioBuffer(ByteBuffer buffer) {
                        // Same gating as camera frames: samples are discarded while paused or
                        // before the audio reader exists.
                        try {
                            if (mAudioReader != null && mDetectionEnabled) {
                                mAudioReader.processAudioSamples(buffer);
                            }
                        } catch (ReaderException e) {
                            e.printStackTrace();
                        }
                    }
                };
            }

            if (null != mAudioHelper) {
                // If using the waveform visualizer, set it now that it's available
                if (mVisualizerType == VisualizerType.Waveform) {
                    // The waveform view is attached only when audio is active, and only if the
                    // inflated layout has the visualizer id.
                    VisualizationView visualizer = findViewById(R.id.visualizer);
                    if (null != visualizer) {
                        mAudioHelper.setVisualizer(visualizer);
                    }
                }

                // DMS audio i/f
                try {
                    // The audio reader takes its sample rate and channel count from the helper, so
                    // the helper must exist first.
                    mAudioReader = new AudioCaptureReader(audioSymbologies, options,
                            mAudioHelper.getSampleRate(), mAudioHelper.getNumChannels()) {
                        @Override
                        public void onRead(List<ReadResult> results) {
                            handleAudioResult(results);
                        }

                        @Override
                        public void onError(BaseReader.ReaderError err) {
                            handleReaderError(err, false);
                        }
                    };
                } catch (ReaderException re) {
                    mErrorHandler.raiseError(DISError.Reader_Error,
                            R.string.error_dis_title_reader,
                            re.getMessage());
                }
            }
        }

        // The resolver is created, and the view marked initialized, even if a reader failed to
        // construct. Those failures only go to the error listener.
        initializeResolver();

        mSdkInitialized = true;
        return true;
    }

    /**
     * Advanced usage only: lets the client app route audio samples to a custom visualizer
     *
     * @param listener Listens for new visualization data.
     */
    public void setVisualizerListener(VisualizationView listener) {
        if (null != mAudioHelper) {
            mAudioHelper.setVisualizer(listener);
        }
    }

    /**
     * Receive notifications like camera lifecycle events.
     *
     * @param notify Notification interface
     */
    public void setNotifyListener(com.talbemex.dis.interfaces.DISNotify notify) {
        mAppNotify = notify;
    }

    /**
     * Prepare the drop-in view to start decoding, and starts the flow of audio frames to the Reader
     * You must call this method from the appropriate place in your Android Activity's lifecycle.
     *
     * Typically, call this method from your activity's onResume() method.
     */
    public boolean start() {
        // Bring the audio stuff to life...
        if (AudioHelper.haveAudioPermission() && (null != mAudioHelper)) {
            mAudioHelper.start();

            if (mMicrophone != null) {
                mMicrophone.startAnimation();
            }
        }

        // ...and the camera too
        if ((CameraHelper.haveCameraPermission()) && mShowCameraPrompts) {

            if (null != mCameraText) {
                mCameraText.setAlpha(1.0f);
                // The index can be at size() after setHelpPromptText, so it is wrapped before
                // being used here.
                if (mCurrentPrompt >= mTextPrompts.size()) {
                    mCurrentPrompt = 0;
                }
                mCameraText.setText(mTextPrompts.get(mCurrentPrompt));
            }

            // Clear any pending prompt steps first, so repeated start() calls do not run two
            // overlapping prompt cycles.
            mHandler.removeMessages(HANDLE_CYCLE_FADEOUT);
            mHandler.removeMessages(HANDLE_CYCLE_FADEIN);

            // The first prompt stays up for PROMPT_DELAY before the fade cycle begins.
            Message msg = mHandler.obtainMessage(HANDLE_CYCLE_FADEOUT);
            mHandler.sendMessageDelayed(msg, PROMPT_DELAY);
        }

        if (null != getResolver()) {
            getResolver().start();
        }

        // Without camera permission the aiming view is hidden and the help text is removed from
        // layout.
        if (mCrosshairView != null)
            mCrosshairView.setVisibility(CameraHelper.haveCameraPermission() ? VISIBLE : INVISIBLE);

        if (mCameraText != null)
            mCameraText.setVisibility(!CameraHelper.haveCameraPermission() ? GONE : VISIBLE);

        return true;
    }

    /**
     * Stop decoding. Stops the audio capture, the resolver and the help prompt cycle.
     * You must call this method from the appropriate place in your Android Activity's lifecycle.
     *
     * Typically, call this method from your activity's onPause() method.
     */
    public void stop() {
        // Only audio capture, the resolver, prompts and the spinner are stopped here. The camera
        // helper is not touched by this method.
        if (null != mAudioHelper) {
            mAudioHelper.stop();
        }

        if (null != getResolver()) {
            getResolver().stop();
        }

        mHandler.removeMessages(HANDLE_CYCLE_FADEOUT);
        mHandler.removeMessages(HANDLE_CYCLE_FADEIN);

        if (null != mSpinner) {
            mSpinner.stop();
            mSpinnerVisible = false;
            mCrosshairVisible = true;
            updateCrosshairAndSpinner();
        }
    }

    /**
     * Assuming detection is already enabled, pause decoding without impacting camera preview, etc
     */
    private void pauseDetection() {
        // This only clears the flag. The camera preview and audio capture keep running, and frame
        // callbacks and result handlers skip their work while the flag is false.
        if (mDetectionEnabled) mDetectionEnabled = false;
    }

    /**
     * Resume decoding after detection has been paused.
     */
    private void resumeDetection() {
        if (!mDetectionEnabled) mDetectionEnabled = true;
    }

    /**
     * Enables or disables the detection control variable, which is used to enable/disable barcode and watermark decode, aka detection
     *
     * @param enable Enables detections (including resolving) if true, disables detections (and resolving) if false
     */
    public void setDetectionEnabled(boolean enable) {
        if (enable) {
            resumeDetection();
        } else {
            pauseDetection();
        }
    }

    /**
     * Reports the current detection enabled state
     *
     * @return Returns true if detection (aka decode) is enabled
     */
    public boolean getDetectionEnabled() {
        return mDetectionEnabled;
    }

    public int getActiveSymbologies() {
        int activeSymbologies = 0;

        if (null != mVideoReader) {
            // Reports the union of the bits each reader has active. With no readers the result is
            // 0.
            activeSymbologies |= mVideoReader.getActiveSymbologies();
        }

        if (null != mAudioReader) {
            activeSymbologies |= mAudioReader.getActiveSymbologies();
        }

        return activeSymbologies;
    }

    /**
     * Deconfigures the Talbemex-provided subsystems
     */
    public void uninitialize() {
        // The resolver is stopped but kept, so getResolver() stays non-null and a later initialize
        // replaces it. mSdkInitialized is cleared so initialize can run again.
        if (mWatcher != null)
            mWatcher.stop();

        if (null != getResolver()) {
            getResolver().stop();
        }

        if (null != mVideoReader) {
            mVideoReader.release();
            mVideoReader = null;
        }

        // Audio capture is released before the audio reader. The callback checks the reader for
        // null, so samples never reach a released reader once it is cleared.
        if (null != mAudioHelper) {
            mAudioHelper.release();
            mAudioHelper = null;
        }

        if (null != mAudioReader) {
            mAudioReader.release();
            mAudioReader = null;
        }

        // With the listener cleared, any detections still arriving are ignored by the result
        // handlers.
        mAppListener = null;

        mErrorHandler.setErrorListener(null);
        mSdkInitialized = false;
    }

    /**
     * Sets a custom spinning wheel UI, centered unless layout params are given
     *
     * @param spinWheel The view that contains the spinning wheel
     * @param params    optional: the LayoutParams of the view
     */
    public void setSpinner(DISSpinnerView spinWheel, FrameLayout.LayoutParams params) {
        mSpinner = spinWheel;

        if (params == null) {
            params = new FrameLayout.LayoutParams(
                    new LayoutParams(
                            LayoutParams.WRAP_CONTENT,  // assume wrapping is good...
                            LayoutParams.WRAP_CONTENT));
            params.gravity = Gravity.CENTER;
        }

        // apply the vertical offset of the aiming view to the spinner too
        if (0 != mAimingViewOffset) {
            mSpinner.setCenterOffset(mAimingViewOffset);
        }

        mFrameLayout.addView(mSpinner, params);
        mSpinner.bringToFront();

        // A newly set spinner starts hidden and stopped. resolvePayload shows it.
        mSpinnerVisible = false;
        mSpinner.stop();
    }

    /**
     * Set a custom aiming View UI - this can be just about anything (e.g., some viewport region).
     * Default is the Talbemex-provided cross-hair
     *
     * @param aimingView the view to use for aiming (on top of other views)
     * @param params     optional: the LayoutParams to fully control the resulting LayoutParams of the view
     */
    public void setAimingView(View aimingView, FrameLayout.LayoutParams params) {
        // Passing a null aiming view removes the current one and leaves none.
        if (mCrosshairView != null) {
            mFrameLayout.removeView(mCrosshairView);
            mCrosshairView = null;
        }

        if (aimingView != null) {
            mCrosshairView = aimingView;

            if (params == null) {
                params = new FrameLayout.LayoutParams(
                        new LayoutParams(
                                LayoutParams.WRAP_CONTENT, // assume wrap-content is good...
                                LayoutParams.WRAP_CONTENT));
                params.gravity = Gravity.CENTER;
            }

            mFrameLayout.addView(mCrosshairView, params);
            mCrosshairView.bringToFront();

            mCrosshairVisible = true;
            // The new aiming view is shown at once, even if showAimingView(false) was called
            // earlier.
            mCrosshairView.setVisibility(VISIBLE);
        }
    }

    /**
     * Turns on and off the visibility of the aiming view
     *
     * @param show if true, shows the aiming view
     */
    public void showAimingView(boolean show) {
        mCrosshairVisible = show;
        updateCrosshairAndSpinner();
    }

    /**
     * Sets the image detection region of interest.
     * <p>
     * This rectangle defines the region of the camera preview which will be used for detection.
     * If a {@link RegionView} view is being used, this method will also update the view to display
     * the new region.
     * </p>
     *
     * @param rect The default value is a RectF(0,0,1,1), which means the entire width and height of the
     *             camera preview. Use a smaller rectangle to restrict detection to a given region of the screen.
     *             Turning watermark detection off or on does not affect this setting.
     *             This rectangle coordinate system ranges from 0.0 to 1.0.
     * @return false if the image reader rejected the region, true otherwise
     * @throws ReaderException if this view hasn't been initialized yet
     */
    public boolean setImageDetectionRegion(RectF rect) throws ReaderException {
        if (!mSdkInitialized) {
            throw new ReaderException(R.string.error_dms_reader_not_initialized);
        }

        boolean result = true;
        // Without a video reader the region is accepted and stored as it is, and no reader checks
        // it.
        if (null != mVideoReader) {
            result = mVideoReader.setImageDetectionRegion(rect) == BaseReader.ReaderError.None;
        }

        // The region is saved and drawn only when the reader accepts it, so mDetectRegion always
        // holds the last accepted region.
        if (result == true) {
            // save the new region
            mDetectRegion = rect;

            if (mRegionView != null)
                mRegionView.setRegion(mDetectRegion);
        }

        return result;
    }

    /**
     * Shows or hides the image detection region of interest
     *
     * @param context context of the application used to create the view
     * @param show    if true, shows the detection region
     */
    public void showDetectRegion(Context context, boolean show) {
        mShowDetectRegion = show;

        // only allocate the RegionView only if it's been enabled for the first time
        if (mRegionView == null && mShowDetectRegion) {
            mRegionView = new RegionView(context);
            mRegionView.setLayoutParams(new FrameLayout.LayoutParams(new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)));
            mFrameLayout.addView(mRegionView);
            mRegionView.bringToFront();
            // The new view starts with the current region, so a region set earlier is shown right
            // away.
            mRegionView.setRegion(mDetectRegion);
        }

        if (mRegionView != null)
            mRegionView.setVisibility(mShowDetectRegion ? VISIBLE : INVISIBLE);
    }

    /**
     * Sets the tap-to-focus state
     *
     * <p>
     * When enabled, tapping the camera preview triggers a focus of the camera at the center of the screen.
     * </p>
     *
     * @param enable True if tap-to-focus should be enabled, false otherwise.
     */
    public void setTapFocusState(boolean enable) {
        mAllowTapFocus = enable;
    }

    /**
     * Change the text in the camera help text.  The appropriate string resource id is provided by the developer
     * for each prompt and used in a rotation
     * <p>
     * To use, the <code>showHelpPrompts</code> attribute must be set to true in the xml layout.
     * </p>
     *
     * @param brain_food the array of text string resources to be rotated
     */
    public void setHelpPromptText(int... brain_food) {
        // remove any pending delayed state transitioning messages
        mHandler.removeMessages(HANDLE_CYCLE_FADEOUT);
        mHandler.removeMessages(HANDLE_CYCLE_FADEIN);

        List<Integer> list = new ArrayList<>();
        for (int item : brain_food) {
            list.add(item);
        }

        mTextPrompts = list;
        // Setting the index to size() rather than 0 means the fade-out/fade-in pair below advances
        // it past the end, and it wraps to 0. For example, with three ids the index is set to 3,
        // fade-in makes it 4, which is at least 3, so it becomes 0 and the first id is shown
        // first. Pass at least one id, because the fade-in step always reads an entry from the
        // list.
        mCurrentPrompt = list.size();

        // execute the current message immediately
        if (mShowCameraPrompts)
            mHandler.obtainMessage(HANDLE_CYCLE_FADEOUT).sendToTarget();
    }

    public boolean isTorchAvailable() {
        return mCameraHelper != null && mCameraHelper.isTorchSupported();
    }

    public void setTorch(boolean enable) {
        try {
            if (mCameraHelper != null) {
                mCameraHelper.setTorch(enable);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Enables Labs resolver if arg is true, or PROD resolver it it is false
     *
     * @param enable if true, enable Labs resolver, else enable PROD
     */
    public void setUseLabsResolver(boolean enable) {
        mResolverUseLabs = enable;
        // Before initialize there is no resolver yet. The flag is only stored and used when
        // initialize builds the resolver.
        if (null != getResolver()) {
            initializeResolver();
        }
    }

    /**
     * Change the host endpoint for the Resolver backend
     *
     * @param url The Resolver host name
     */
    public void setResolverURL(String url) {
        mResolverURL = url;
        // Same as the Labs flag: rebuilds only a resolver that already exists.
        if (null != getResolver()) {
            initializeResolver();
        }
    }

    /**
     * Advanced usage only: flushes the decoded result cache, which enables
     * immediately re-detecting an item that's recently been found
     */
    public void clearReadCache() {

        if (null != mVideoReader) {
            mVideoReader.clearCache();
        }

        if (null != mAudioReader) {
            mAudioReader.clearCache();
        }

        // Clearing the last payloads lets the same payload pass the new-payload check and be
        // resolved again.
        mLastImagePayload = null;
        mLastAudioPayload = null;
    }

    private void updateCrosshairAndSpinner() {
        // Visibility is posted to the UIHandler instead of being set here, because resolver
        // callbacks also call this.
        mHandler.obtainMessage(HANDLE_UPDATE_UI).sendToTarget();
    }

    private void resolvePayload(ReadResult result) {
        boolean isAudioResult = result.getDecodedPayload().getSymbology() == BaseReader.AudioSymbology.Audio_Talbemex;
        Payload payload = result.getDecodedPayload();
        boolean newPayload = false;

        // Without a resolver the detection is dropped and the last-payload state is left
        // untouched.
        if (null == getResolver()) {
            Log.d("Spin", "SPIN: listener isn't active, ignoring resolve request");
            return;
        }

        // Image and audio keep separate last payloads, so a payload seen by one medium does not
        // suppress the other. The first payload of each medium is always treated as new.
        newPayload = (isAudioResult ? mLastAudioPayload : mLastImagePayload) != null ?
                (isAudioResult ? mLastAudioPayload : mLastImagePayload).isNewPayload(payload)
                : true;
        // Only a new payload shows the spinner and starts a resolve. A repeated payload returns
        // here without calling the resolver; clearReadCache resets this.
        if (newPayload) {
            // this is a new payload, so we can make a saved payload
            if (isAudioResult)
                mLastAudioPayload = new PayloadEntry(payload);
            else
                mLastImagePayload = new PayloadEntry(payload);

            // The spinner is shown before resolve() is called. Both onPayloadResolved and onError
            // hide it again.
            if (null != mSpinner) {
                mSpinnerVisible = true;
                updateCrosshairAndSpinner();
                mSpinner.start();
            }

            getResolver().resolve(payload);
        }
    }

    public void showError(String title, String message) {
        showMsg(title, message, true, false);
    }

    public void showWarning(String title, String message) {
        showMsg(title, message, true, false);
    }

    public void showMsg(String title, String text, boolean isError, boolean isCancelable) {
        mErrorHandler.showMsg(title, text);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only a finger-down on the preview frame triggers focus. A SecurityException from the
        // camera is logged and ignored.
        if (mAllowTapFocus && mCameraHelper != null
                && v != null && v == mFrameLayout
                && event.getAction() == MotionEvent.ACTION_DOWN) {

            try {
                mCameraHelper.triggerCenterFocus();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }

        if (v != null) {
            // performClick keeps accessibility click handling working. Returning false lets the
            // event continue to other handlers.
            v.performClick();
        }

        return false;
    }

    public int getCameraRotation() {
        return (mCameraHelper != null) ? mCameraHelper.getCameraRotation() : 0;
    }

    private void initializeResolver() {
        boolean restartResolver = false;
        // Keep the started state of the resolver being replaced, so a rebuild triggered by a new
        // URL or the Labs flag leaves the new resolver running if the old one was.
        if (null != mResolver) {
            restartResolver = mResolver.isResolverStarted();

            mResolver.stop();
            mResolver = null;
        }

        // Built with whatever credentials, Labs flag and URL are stored when this runs. Setters
        // called before initialize only store values, and initialize picks them up here.
        mResolver = new Resolver(mResolverUsername, mResolverPassword, mResolverUseLabs, mResolverURL) {
            @Override
            public void onPayloadResolved(ResolvedContent content) {
                if (null != mSpinner) {
                    mSpinner.stop();
                    mSpinnerVisible = false;
                    updateCrosshairAndSpinner();
                }

                if (null != mAppListener) {
                    if (mAppListener instanceof DISListener) {
                        Payload payload = new Payload(content.getPayload().getPayloadString());

                        // Only Image_Talbemex, Audio_Talbemex and Image_QRCode have their own
                        // media type. Every other symbology is reported as BARCODE.
                        DISListener.MediaType mt =
                                content.getPayload().getSymbology() == BaseReader.ImageSymbology.Image_Talbemex ? DISListener.MediaType.IMAGE : (
                                        content.getPayload().getSymbology() == BaseReader.AudioSymbology.Audio_Talbemex ? DISListener.MediaType.AUDIO : (
                                                content.getPayload().getSymbology() == BaseReader.ImageSymbology.Image_QRCode ? DISListener.MediaType.QR_CODE : DISListener.MediaType.BARCODE));

                        // A DISListener receives only the first content item, and nothing when
                        // there is none. DISExtendedListener receives the whole ResolvedContent.
                        if (content.getContentItems().isEmpty()) {
                            return;
                        }
                        ContentItem ci = content.getContentItems().get(0);
                        ((DISListener) mAppListener).OnMediaIdentified(mt, payload.getPayloadString(), ci.getTitle(), ci.getSubTitle(), ci.getContent());

                    } else if (mAppListener instanceof DISExtendedListener) {
                        ((DISExtendedListener) mAppListener).onResolved(content);
                    }
                }
            }

            @Override
            public void onError(Payload payload, ResolveError error) {
                if (null != mSpinner) {
                    mSpinner.stop();
                    mSpinnerVisible = false;
                    updateCrosshairAndSpinner();
                }

                // Any resolver error not listed in the translation becomes Network_Error.
                DMSDetectorView.DISError err = translateResolverErrorToDISError(error);
                mErrorHandler.raiseError(err,
                        R.string.error_dis_title_resolve,
                        Manager.getDescriptionForErrorCode(error));
            }
        };

        if (restartResolver)
            mResolver.start();
    }

    private DISError translateResolverErrorToDISError(Resolver.ResolveError err) {
        DISError disErr;

        switch (err) {
            case Error_Default_Credentials:
                disErr = DISError.Default_Credentials;
                break;
            case Error_Invalid_Credentials:
                disErr = DISError.Invalid_Credentials;
                break;
            case Error_Service_Not_Available:
                disErr = DISError.Resolver_Service_Not_Available;
                break;
            case Error_Unsupported_Resolver:
                disErr = DISError.Unsupported_Resolver;
                break;
            default:
                disErr = DISError.Network_Error;
                break;
        }

        return disErr;
    }

    private DISError translateReaderErrorToDISError(BaseReader.ReaderError err) {
        DISError disErr;

        // Format-related reader errors become Capture_Error. Every other reader error becomes
        // Reader_Error.
        switch (err) {
            case Error_Unsupported_Audio_Format:
            case Error_Unsupported_Bitmap_Format:
            case Error_Wrong_Format_Specified:
            case Error_Unsupported_Read_Type:
                disErr = DISError.Capture_Error;
                break;
            default:
                disErr = DISError.Reader_Error;
                break;
        }

        return disErr;
    }

    private void handleImageResult(List<ReadResult> results) {
        // Results that arrive after pausing or after uninitialize are ignored, so the app listener
        // is never called with a null or stale listener.
        if (!mDetectionEnabled || null == mAppListener) return;     // Paused or uninitialized

        for (ReadResult item : results) {
            boolean wantToResolve = false;

            if (mAppListener instanceof DISListener) {
                // The listener's return value decides whether this detection is sent to the
                // resolver.
                wantToResolve = ((DISListener) mAppListener).OnTalbemexDetected(item.getDecodedPayload());

            } else if (mAppListener instanceof DISExtendedListener) {
                wantToResolve = ((DISExtendedListener) mAppListener).onImageDetection(item);

            }

            if (wantToResolve) resolvePayload(item);
        }
    }

    private void handleAudioResult(List<ReadResult> results) {
        // Same pause and uninitialize guard as for image results.
        if (!mDetectionEnabled || null == mAppListener) return;     // Paused or uninitialized

        for (ReadResult item : results) {
            boolean wantToResolve = false;

            if (mAppListener instanceof DISListener) {
                wantToResolve = ((DISListener) mAppListener).OnTalbemexDetected(item.getDecodedPayload());

            } else if (mAppListener instanceof DISExtendedListener) {
                wantToResolve = ((DISExtendedListener) mAppListener).onAudioDetection(item);

            }

            if (wantToResolve) resolvePayload(item);
        }
    }

    private void handleReaderError(BaseReader.ReaderError err, boolean isImage) {
        DISError disErr = translateReaderErrorToDISError(err);
        mErrorHandler.raiseError(disErr,
                R.string.error_dis_title_reader,
                Manager.getDescriptionForErrorCode(err));
    }

    Resolver getResolver() {
        return mResolver;
    }

    boolean deviceHasCamera() {
        return CameraHelper.deviceHasCamera();
    }

    /**
     * Returns the current SDK version
     *
     * @return String representation of the version
     */
    public String getSdkVersion() {
        return "2.10";
    }

    private enum VisualizerType {
        None,
        Microphone,
        Waveform
    }

    private static class UIHandler extends Handler {
        /**
         * The handler holds the view only weakly, so delayed prompt messages do not keep a
         * detached view alive. Messages that arrive after the view is collected are dropped.
         */
        private final WeakReference<DMSDetectorView> mState;

        UIHandler(DMSDetectorView state) {
            // Bound to the main looper, so visibility changes and animations run on the main
            // thread whichever thread posts the message.
            super(Looper.getMainLooper());

            mState = new WeakReference<>(state);
        }

        @Override
        public void handleMessage(Message msg) {
            if (null != msg) {
                DMSDetectorView state = mState.get();
                if (null != state) {
                    switch (msg.what) {
                        case HANDLE_CYCLE_FADEIN:
                            // Advance to the next prompt and wrap to 0 at the end of the list.
                            // Because setHelpPromptText parks the index at size(), the first
                            // fade-in after a new list always lands on entry 0.
                            state.mCurrentPrompt++;
                            if (state.mCurrentPrompt >= state.mTextPrompts.size()) {
                                state.mCurrentPrompt = 0;
                            }

                            if (state.mCameraText != null) {
                                state.mCameraText.setText(state.mTextPrompts.get(state.mCurrentPrompt));

                                ObjectAnimator fade = ObjectAnimator.ofFloat(state.mCameraText, "alpha", 0.0f, 1.0f);
                                AnimatorSet set = new AnimatorSet();
                                set.play(fade);

                                set.addListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animator) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animator) {
                                        // A fade-in completing schedules the next fade-out
                                        // PROMPT_DELAY later. A fade-out completing sends the
                                        // fade-in at once. Each prompt therefore takes about 6000
                                        // + 250 + 250 = 6500 ms before the next one is fully
                                        // visible.
                                        Message msg = obtainMessage(HANDLE_CYCLE_FADEOUT);
                                        sendMessageDelayed(msg, PROMPT_DELAY);
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animator) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animator) {
                                    }
                                });

                                set.setDuration(PROMPT_FADE);
                                set.setInterpolator(new LinearInterpolator());
                                set.start();
                            }

                            break;

                        case HANDLE_CYCLE_FADEOUT:
                            ObjectAnimator fade = ObjectAnimator.ofFloat(state.mCameraText, "alpha", 1.0f, 0.0f);
                            AnimatorSet set = new AnimatorSet();
                            set.play(fade);

                            set.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animator) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    // No delay here: the text is invisible at this point, so the
                                    // next prompt replaces it and fades in straight away.
                                    Message msg = obtainMessage(HANDLE_CYCLE_FADEIN);
                                    sendMessage(msg);
                                }

                                @Override
                                public void onAnimationCancel(Animator animator) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animator) {
                                }
                            });

                            set.setDuration(PROMPT_FADE);
                            set.setInterpolator(new LinearInterpolator());
                            set.start();
                            break;

                        case HANDLE_UPDATE_UI:
                            // The aiming view is hidden while the spinner is showing, even if it
                            // was set to visible.
                            boolean showCrosshair = state.mCrosshairVisible && !state.mSpinnerVisible;

                            if (null != state.mCrosshairView) {
                                state.mCrosshairView.setVisibility(showCrosshair ? VISIBLE : INVISIBLE);
                            }

                            if (null != state.mSpinner) {
                                state.mSpinner.setVisibility(state.mSpinnerVisible ? VISIBLE : INVISIBLE);
                            }

                            break;

                        default:
                            super.dispatchMessage(msg);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reasons for this exception to be raised.
     */
    public enum DISError {
        /**
         * DropIn module couldn't get access to the device's camera.
         */
        NoCamera,
        /**
         * Unexpected camera exception.
         */
        Unexpected_Camera_Error,
        /**
         * Default credentials were used.
         */
        Default_Credentials,
        /**
         * Invalid credentials were used.
         */
        Invalid_Credentials,
        /**
         * Resolver is offline
         */
        Resolver_Service_Not_Available,
        /**
         * Unsupported type of resolver was used
         */
        Unsupported_Resolver,
        /**
         * General category for an error occurred during resolving
         */
        Network_Error,
        /**
         * Reader is in invalid state.
         */
        Reader_Error,
        /**
         * Frame capture request failed.
         */
        Capture_Error,
        /**
         * The resolver was already initialized
         */
        Already_Initialized

    }
}
