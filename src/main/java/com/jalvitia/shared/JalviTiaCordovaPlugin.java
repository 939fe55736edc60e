package com.jalvitia.shared;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import be.garmevik.toolkit.LoginFragment;
import be.garmevik.toolkit.util.IntegrationUtility;
import be.garmevik.toolkit.util.Objects.Customer;
import be.garmevik.toolkit.util.Objects.UserProfile;
import be.garmevik.toolkit.util.TokenHelper;
import be.garmevik.toolkit.util.UserDetailsHelper;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Configuration;
import com.bugsnag.android.EndpointConfiguration;
import com.bugsnag.android.Event;
import com.bugsnag.android.OnErrorCallback;
import com.jalvitia.dev.MainActivity;
import com.google.gson.Gson;
import com.onetrust.otpublisherssdk.OTPublishersSDK;
import com.solmenix.core.SirlPipsManager;
import com.solmenix.core.location.Location;
import com.solmenix.core.location.LocationProviderConfig;
import com.solmenix.core.location.LocationUpdateListener;
import com.solmenix.core.location.MappedLocationResolveCallback;
import com.solmenix.core.location.MappedLocationResolver;
import com.solmenix.core.location.SirlLocationEngine;
import com.solmenix.core.location.filters.LocationFilters;
import com.solmenix.core.models.MappedLocation;
import com.solmenix.core.recording.ExternalLogger;
import com.solmenix.mapping.SirlMapFragment;
import com.solmenix.mapping.routeutils.RouteError;
import com.solmenix.mapping.routeutils.RouteStatusListener;
import com.solmenix.mapping.routeutils.RoutedObject;
import com.solmenix.retail.ui.SirlSearchFragment;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JalviTiaCordovaPlugin extends CordovaPlugin {
    public static final String CLOSE_CAMERA = "closeCamera";
    public static final String CLOSE_SCANNER = "closeScanner";
    public static final String GET_ENVIRONMENT = "getEnvironment";
    public static final String NATIVE_BUGSNAG_UPDATE_METADATA = "nativeBugsnagUpdateMetadata";
    public static final String NATIVE_BUGSNAG_NOTIFY = "nativeBugsnagNotify";
    public static final String INIT_XTRA = "initXtra";
    public static final String LOGOUT_XTRA = "logoutXtra";
    public static final String OPEN_CAMERA = "openCamera";
    public static final String OPEN_ONE_TRUST = "openOneTrust";
    public static final String OPEN_SCANNER = "openScanner";
    public static final String OPEN_XTRA = "openXtra";
    public static final String CLOSE_XTRA = "closeXtra";
    public static final String SET_ENVIRONMENT_BANNER = "setEnvironmentBanner";
    public static final String TAKE_PHOTO = "takePhoto";
    public static final String ENABLE_SIRL = "enableSIRL";
    public static final String REPORT_SIRL_EVENT = "reportSIRLEvent";
    public static final String OPEN_SIRL_SEARCH = "openSIRLSearch";
    public static final String CLOSE_SIRL_SEARCH = "closeSIRLSearch";
    public static final String CANCEL_APP_RESTART_TIMER = "cancelAppRestartTimer";
    public static final String CAMERA_PERMISSIONS_FAILURE = "{\"error_type\": \"permissions\"}";

    public enum CameraPermissionStatus {
        UNDETERMINED,
        GRANTED,
        DENIED_READY_TO_RETRY,
        DENIED_RETRYING,
        DENIED_PERMANENTLY
    }

    private CameraPermissionStatus cameraPermissionStatus = CameraPermissionStatus.UNDETERMINED;

    private static final int CAMERA_REQUEST_CODE = 100;
    private static final int CAMERA_RETRY_REQUEST_CODE = 101;

    private Handler scanHandler = null;
    private Handler xtraHandler = null;
    private Handler sirlHandler = null;
    private boolean xtraInitialized = false;
    private boolean coldstartHandled = false;
    private boolean hasRequestCameraPermissions = false;
    private String xtraLanguageCode = "nl";
    private Timer appRestartTimer = new Timer();

    private ScannerManager scannerManager = null;
    private ScannerManager selfieManager = null;
    private SirlPipsManager mSirlManager;
    private ExternalLogger mSirlLogger;
    private boolean didInitSirl = false;
    private CallbackContext lastCameraCallbackContext = null;
    private Runnable lastCameraSuccessHandler = null;
    private LoginFragment loginFragment = null;
    private RelativeLayout xtraContainer = null;
    private SirlSearchFragment sirlSearchFragment;
    private SirlMapFragment sirlMapFragment;
    private ConstraintLayout sirlConstraintLayout;
    private Timer sirlTimer = new Timer();

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.i("EC", "JORDAN INITIALIZE");

        final MainActivity mainActivity = ((MainActivity) cordova.getActivity());
        mainActivity.fprPlugin = this;
        final Context context = mainActivity.getApplicationContext();

        Configuration config = Configuration.load(getContext());
        config.setApiKey(Settings.BugsnagApiKey);
        config.setEndpoints(new EndpointConfiguration(Settings.BugsnagNotifyUrl, Settings.BugsnagSessionsUrl));
        Bugsnag.start(getContext(), config);
        Bugsnag.addMetadata("device", "architecture", System.getProperty("os.arch"));

        if (DevicePerformance.getDevicePerformance().getIsSlow()) {
            webView.getView().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } else {
            webView.getView().setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        setBackgroundTransparent(false);

        scanHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                ScannedBarcode barcode = (ScannedBarcode) message.obj;
                webView.loadUrl(String.format("javascript:excDidScanCode('%s', '%s', '%s')",
                        escapeForJsString(String.valueOf(barcode.getCode())),
                        escapeForJsString(String.valueOf(barcode.getType())),
                        escapeForJsString(String.valueOf(barcode.getSource()))));
            }
        };

        xtraHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                String str = (String) message.obj;
                webView.loadUrl(String.format("javascript:fprDidReceiveXtraAuth(%s)", str));
            }
        };

        sirlHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                String loadURL = (String) message.obj;
                webView.loadUrl(loadURL);
            }
        };

        scannerManager = new ScannerManager(null);
        selfieManager = new ScannerManager(null);

        int appBootRestartTimer = Settings.AppBootRestartTimer;
        if (appBootRestartTimer > 0) {
            final JalviTiaCordovaPlugin self = this;

            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    self.restartApp();
                }
            };

            appRestartTimer.scheduleAtFixedRate(task, appBootRestartTimer * 1000, appBootRestartTimer * 1000);
        }
    }

    private void setBackgroundTransparent(boolean isTransparent) {
        if (isTransparent) {
            webView.getView().setBackgroundColor(Color.TRANSPARENT);
            webView.getView().getRootView().setBackgroundColor(Color.TRANSPARENT);
        } else {
            webView.getView().setBackgroundColor(Color.WHITE);
            webView.getView().getRootView().setBackgroundColor(Color.WHITE);
        }
    }

    private void withCameraPermissions(CallbackContext callbackContext, Runnable successHandler) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (cameraPermissionStatus) {
                    case UNDETERMINED:
                        lastCameraCallbackContext = callbackContext;
                        lastCameraSuccessHandler = successHandler;
                        ActivityCompat.requestPermissions(cordova.getActivity(), new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
                        break;
                    case GRANTED:
                        successHandler.run();
                        break;
                    default:
                        callbackContext.error(CAMERA_PERMISSIONS_FAILURE);
                        break;
                }
            }
        });
    }

    private void updateCameraPermissionStatusAfterDenial() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(cordova.getActivity(), Manifest.permission.CAMERA)) {
            cameraPermissionStatus = CameraPermissionStatus.DENIED_READY_TO_RETRY;
        } else {
            cameraPermissionStatus = CameraPermissionStatus.DENIED_PERMANENTLY;
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, final int[] grantResults) {
        if (requestCode == CAMERA_REQUEST_CODE) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        cameraPermissionStatus = CameraPermissionStatus.GRANTED;
                        lastCameraSuccessHandler.run();
                    } else {
                        // An interrupted request (no results) decides nothing, so the next call asks again.
                        if (grantResults.length > 0) updateCameraPermissionStatusAfterDenial();
                        lastCameraCallbackContext.error(CAMERA_PERMISSIONS_FAILURE);
                    }
                    lastCameraCallbackContext = null;
                    lastCameraSuccessHandler = null;
                }
            });
        }

        if (requestCode == CAMERA_RETRY_REQUEST_CODE) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (grantResults.length == 0) return;
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        cameraPermissionStatus = CameraPermissionStatus.GRANTED;
                    } else {
                        updateCameraPermissionStatusAfterDenial();
                    }
                }
            });
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        final JalviTiaCordovaPlugin self = this;

        if (OPEN_CAMERA.equals(action)) {
            withCameraPermissions(callbackContext, new Runnable() {
                @Override
                public void run() {
                    try {
                        selfieManager = new ScannerManager(new SelfieCam(webView));
                        selfieManager.onStart();
                        setBackgroundTransparent(true);
                        callbackContext.success();
                    } catch (Exception e) {
                        e.printStackTrace();
                        callbackContext.error(e.getMessage());
                    }
                }
            });
        } else if (CLOSE_CAMERA.equals(action)) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        selfieManager.onStop();
                        selfieManager = new ScannerManager(null);
                        setBackgroundTransparent(false);
                        callbackContext.success();
                    } catch (Exception e) {
                        e.printStackTrace();
                        callbackContext.error(e.getMessage());
                    }
                }
            });
        } else if (OPEN_SCANNER.equals(action)) {
            withCameraPermissions(callbackContext, new Runnable() {
                @Override
                public void run() {
                    String scannerType;
                    JSONObject scannerArgs;
                    try {
                        JSONObject params = new JSONObject((String) args.get(0));
                        scannerType = params.getString("scannerType");
                        scannerArgs = params.getJSONObject("args");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                    try {
                        scannerManager = new ScannerManager(ScannerFactory.makeScanner(scannerType, webView, scanHandler, scannerArgs));
                        scannerManager.onStart();
                        setBackgroundTransparent(true);
                        callbackContext.success();
                    } catch (Exception e) {
                        e.printStackTrace();
                        callbackContext.error(e.getMessage());
                    }

                }
            });
        } else if (CLOSE_SCANNER.equals(action)) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        scannerManager.onStop();
                        scannerManager = new ScannerManager(null);
                        setBackgroundTransparent(false);
                        callbackContext.success();
                    } catch (Exception e) {
                        e.printStackTrace();
                        callbackContext.error(e.getMessage());
                    }
                }
            });
        } else if (TAKE_PHOTO.equals(action)) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SelfieCam selfieCam = (SelfieCam) selfieManager.get();
                    if (selfieCam != null) {
                        selfieCam.takePicture(cordova, callbackContext);
                    } else {
                        callbackContext.error("Camera isn't open");
                    }
                }
            });
        } else if (GET_ENVIRONMENT.equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    getEnvironment(callbackContext);
                }
            });
        } else if (SET_ENVIRONMENT_BANNER.equals(action)) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setEnvironmentBanner(callbackContext, args);
                }
            });
        } else if (OPEN_ONE_TRUST.equals(action)) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String uuid;
                    boolean showOverlay;
                    try {
                        JSONObject params = new JSONObject((String) args.get(0));
                        uuid = params.getString("application_id");
                        showOverlay = params.getBoolean("force");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                    openOneTrust(uuid, showOverlay, callbackContext);
                }
            });
        } else if (NATIVE_BUGSNAG_NOTIFY.equals(action)) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String description;
                    String errorName;
                    JSONObject metadata;
                    try {
                        JSONObject params = new JSONObject((String) args.get(0));
                        description = params.getString("description");
                        errorName = params.getString("errorName");
                        metadata = params.getJSONObject("metadata");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                    nativeBugsnagNotify(errorName, description, metadata);
                    callbackContext.success();
                }
            });
        } else if (NATIVE_BUGSNAG_UPDATE_METADATA.equals(action)) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject metadata;
                    try {
                        JSONObject params = new JSONObject((String) args.get(0));
                        metadata = params.getJSONObject("metadata");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    nativeBugsnagUpdateMetadata(metadata);
                    callbackContext.success();
                }
            });
        } else if (INIT_XTRA.equals(action)) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject params = new JSONObject((String) args.get(0));
                        xtraLanguageCode = params.getString("languageCode");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                    initXtra(callbackContext);
                }
            });
        } else if (OPEN_XTRA.equals(action)) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int topOffset;
                    try {
                        JSONObject params = new JSONObject((String) args.get(0));
                        topOffset = params.getInt("top");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                    openXtra(callbackContext, topOffset);
                }
            });
        } else if (CLOSE_XTRA.equals(action)) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    closeXtra(callbackContext);
                }
            });
        } else if (LOGOUT_XTRA.equals(action)) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    logoutXtra(callbackContext);
                }
            });
        } else if (ENABLE_SIRL.equals(action)) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callbackContext.success();

                    int customerId = 0;
                    int purchaseId = 0;
                    String APIKey = "";
                    boolean testMode = false;
                    int sirlStoreId = 0;

                    try {
                        JSONObject params = new JSONObject((String) args.get(0));

                        customerId = params.getInt("customer_id");
                        purchaseId = params.getInt("purchase_id");
                        APIKey = params.getString("api_key");

                        if (!params.isNull("test_mode")) {
                            testMode = params.getBoolean("test_mode");
                        }

                        if (!params.isNull("sirl_store_id")) {
                            sirlStoreId = params.getInt("sirl_store_id");
                        }
                    } catch (JSONException je) {
                        je.printStackTrace();
                        return;
                    }

                    self.enableSirl(callbackContext, customerId, purchaseId, APIKey, testMode, sirlStoreId);
                }
            });
        } else if (REPORT_SIRL_EVENT.equals(action)) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String event;
                    String data;

                    try {
                        JSONObject params = new JSONObject((String) args.get(0));
                        event = params.getString("event");
                        data = params.getString("data");
                    } catch (JSONException je) {
                        je.printStackTrace();
                        return;
                    }

                    Log.i("EC", "SIRL: reportEvent event=" + event + " code=" + data);
                    if (mSirlLogger == null) {
                        callbackContext.error("SIRL is not enabled");
                        return;
                    }
                    switch (event) {
                        case "CODE_SCANNED":
                            mSirlLogger.recordProductCollected(data);
                            break;
                        default:
                            mSirlLogger.recordCustomEntry(event, data);
                            break;
                    }

                    callbackContext.success();
                }
            });
        } else if (OPEN_SIRL_SEARCH.equals(action)) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int topOffset;
                    JSONObject itemLocation = null;

                    try {
                        JSONObject params = new JSONObject((String) args.get(0));
                        topOffset = params.getInt("top");
                        if (!params.isNull("itemLocation")) {
                            itemLocation = params.getJSONObject("itemLocation");
                        }
                    } catch (JSONException je) {
                        je.printStackTrace();
                        return;
                    }

                    self.openSirlSearch(topOffset, itemLocation, callbackContext);
                }
            });
        } else if (CLOSE_SIRL_SEARCH.equals(action)) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    self.closeSirlSearch(callbackContext);
                }
            });
        } else if (CANCEL_APP_RESTART_TIMER.equals(action)) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    self.cancelAppRestartTimer(callbackContext);
                }
            });
        } else {
            return false;
        }

        return true;
    }

    private void nativeBugsnagUpdateMetadata(JSONObject metadata) {
        Gson gson = new Gson();
        HashMap<String, Object> json = gson.fromJson(metadata.toString(), HashMap.class);

        Bugsnag.addMetadata("custom", json);
    }

    private void nativeBugsnagNotify(String errorName, String description, JSONObject metadata) {
        Exception exception = new Exception(errorName + ": " + description);
        Gson gson = new Gson();
        final HashMap<String, Object> json = gson.fromJson(metadata.toString(), HashMap.class);

        Bugsnag.setUser(metadata.isNull("customer_id") ? null : metadata.optString("customer_id"), null, null);
        Bugsnag.notify(exception, new OnErrorCallback() {
            @Override
            public boolean onError(Event event) {
                event.addMetadata("custom", json);
                return true;
            }
        });
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);

        scannerManager.onResume();
        selfieManager.onResume();
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);

        scannerManager.onPause();
        selfieManager.onPause();
    }

    public void setEnvironmentBanner(CallbackContext callbackContext, JSONArray args) {
        callbackContext.success();

        String message = "";
        try {
            message = (String) args.get(0);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        FrameLayout fl = (FrameLayout) webView.getView().getParent();
        TextView tv = new TextView(fl.getContext());
        int bannerWidth = 200 * 3;
        int bannerHeight = 20 * 4;

        tv.setBackgroundColor(Color.TRANSPARENT);
        tv.setTextColor(Color.RED);
        tv.setClickable(false);
        tv.setFocusable(false);
        tv.setText(message);

        // Next we want to position it correctly, then add it to layout
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(bannerWidth, bannerHeight);
        layoutParams.setMargins(0, 0, 0, 0);
        tv.setLayoutParams(layoutParams);

        fl.addView(tv);
    }

    public void getEnvironment(CallbackContext callbackContext) {
        try {
            DevicePerformance devicePerformance = DevicePerformance.getDevicePerformance();

            JSONObject notifications = new JSONObject();
            notifications.put("type", "gcm");
            notifications.put("id", "YOUR_GCM_SENDER_ID");

            JSONObject userAuthScheme = new JSONObject();

            if (Settings.xtraStage == Settings.XtraStage.DISABLED) {
                userAuthScheme.put("type", "email");
            } else {
                userAuthScheme.put("type", "xtra");
                if (Settings.xtraStage == Settings.XtraStage.STAGING) {
                    userAuthScheme.put("stage", "staging");
                } else {
                    userAuthScheme.put("stage", "production");
                }
            }

            JSONObject permissions = new JSONObject();
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                cameraPermissionStatus = CameraPermissionStatus.GRANTED;
            }

            switch (cameraPermissionStatus) {
                case GRANTED:
                    permissions.put("camera", "android_camera_granted");
                    break;
                case DENIED_READY_TO_RETRY:
                    cameraPermissionStatus = CameraPermissionStatus.DENIED_RETRYING;
                    ActivityCompat.requestPermissions(cordova.getActivity(), new String[]{Manifest.permission.CAMERA}, CAMERA_RETRY_REQUEST_CODE);
                    permissions.put("camera", "android_camera_denied");
                    break;
                case DENIED_RETRYING:
                    permissions.put("camera", "android_camera_denied");
                    break;
                case DENIED_PERMANENTLY:
                    permissions.put("camera", "android_camera_denied");
                    break;
                case UNDETERMINED:
                default:
                    permissions.put("camera", "android_camera_undetermined");
                    break;
            }

            int locationStatus = 999;

            try {
                locationStatus = android.provider.Settings.Secure.getInt(this.cordova.getActivity().getContentResolver(), android.provider.Settings.Secure.LOCATION_MODE);
            } catch (Exception e) {}

            permissions.put("geolocation", "android_geolocation_" + locationStatus);
            permissions.put("bluetooth", "android_bluetooth_auth_status_enabled");

            JSONObject json = new JSONObject();
            json.put("host", "android");
            json.put("notifications", notifications);
            json.put("permissions", permissions);
            json.put("userAuthScheme", userAuthScheme);
            json.put("app_id", getContext().getPackageName());

            BatteryManager bm = (BatteryManager) getContext().getSystemService(Context.BATTERY_SERVICE);
            json.put("batteryLevel", bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY));

            JSONArray scanners = new JSONArray();
            for (String scanner : Settings.supportedScanners) {
                scanners.put(scanner);
            }
            json.put("scanners", scanners);

            String lang = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
            JSONArray langs = new JSONArray();
            langs.put(lang);
            json.put("langs", langs);

            JSONObject performance = new JSONObject();
            performance.put("is_slow", devicePerformance.getIsSlow());
            json.put("performance", performance);

            callbackContext.success(json);

            if (coldstartHandled == false) {
                coldstartHandled = true;

                MainActivity mainActivity = ((MainActivity) webView.getContext());
                final Intent intent = mainActivity.getIntent();

                if (intent.getDataString() != null && intent.getScheme() != null) {
                    final JalviTiaCordovaPlugin self = this;

                    cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            self.onNewIntent(intent);
                        }
                    });
                }
            }
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
        }
    }

    public void logoutXtra(CallbackContext callbackContext) {
        IntegrationUtility.getInstance().logoutUser(getContext());
        callbackContext.success();
    }

    public void restartApp() {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String url = webView.getUrl();
                webView.loadUrl(url);
            }
        });
    }

    /**
     * A reload of the page makes a new plugin, with a restart timer of its own; this one's timer stops.
     */
    @Override
    public void onDestroy() {
        if (appRestartTimer != null) {
            appRestartTimer.cancel();
        }
        sirlTimer.cancel();
    }

    public void cancelAppRestartTimer(CallbackContext callbackContext) {
        if (appRestartTimer != null) {
            appRestartTimer.cancel();
            appRestartTimer.purge();
            appRestartTimer = null;
        }

        callbackContext.success();
    }

    private JSONObject xtraJsonError(String type, int code) {
        JSONObject json = new JSONObject();
        try {
            json.put("error", true);
            json.put("error_type", type);
            json.put("code", code);
        } catch (JSONException e) {
        }

        return json;
    }

    public void enableSirl(final CallbackContext callbackContext, int customerId, int purchaseId, String APIKey, boolean testMode, int sirlStoreId) {
        if (!didInitSirl) {
            initSirl(callbackContext, customerId, purchaseId, APIKey, testMode, sirlStoreId);
            didInitSirl = true;
        }
    }

    public void initSirl(final CallbackContext callbackContext, int customerId, int purchaseId, String APIKey, boolean testMode, int sirlStoreId) {
        final Context context = ((MainActivity)cordova.getActivity()).getApplicationContext();

        LocationProviderConfig.Builder locationConfigBuilder = new LocationProviderConfig.Builder(context).enableAutoTripStartStop(false);

        if (sirlStoreId > 0) {
            Log.i("EC", "SIRL: setting storeId to " + sirlStoreId);
            locationConfigBuilder = locationConfigBuilder.useMappedLocationResolver(createMappedLocationResolverFromStoreId(sirlStoreId));
        }

        if (testMode) {
            Log.i("EC", "SIRL: enabling test location timer");
            locationConfigBuilder = locationConfigBuilder.useLocationEngine(createTestLocationEngine()).useLocationFilters(createTestLocationFilters());
        }

        LocationProviderConfig locationProviderConfig = locationConfigBuilder.build();

        SirlPipsManager.Config config = new SirlPipsManager.Config(context)
            .setAPIKey(APIKey)
            .setServerUrl(Settings.SirlServerUrl)
            .setLocationConfig(locationProviderConfig)
            .setTestMode(testMode);

        mSirlLogger = ExternalLogger.getInstance();

        if (customerId != 0) {
            Log.i("EC", "SIRL: setting customerId=" + customerId);
            mSirlLogger.recordExternalUserId(customerId);
        }

        if (purchaseId != 0) {
            Log.i("EC", "SIRL: setting purchaseId=" + purchaseId);
            mSirlLogger.recordExternalTripId(purchaseId);
        }
        mSirlManager = SirlPipsManager.getInstance(config);
        mSirlManager.registerLocationListener(new LocationUpdateListener() {
            @Override
            public void onLocationUpdate(Location location) {
                Message message = new Message();
                String str = String.format(Locale.US, "javascript:onSIRLPositionUpdate(\"%f\", \"%f\")", location.getX(), location.getY());
                message.obj = str;
                sirlHandler.sendMessage(message);
            }
        });

        mSirlManager.startLocationUpdates();
    }

    private LocationFilters createTestLocationFilters() {
        return new LocationFilters.Builder().shouldLockToRegion(false).shouldPredict(false).build();
    }

    private SirlLocationEngine createTestLocationEngine() {
        return new SirlLocationEngine() {
            private Handler mHandler = new Handler();

            @Override
            public void startPolling() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mHandler.postDelayed(this, 1000);

                        // Generate a random location near your retail space.
                        Random random = new Random();

                        double yourSpaceCenterX = 11.5;
                        double yourSpaceCenterY = 4.5;

                        Location loc = new Location(
                                yourSpaceCenterX + random.nextDouble() - 0.5,
                                yourSpaceCenterY + random.nextDouble() - 0.5,
                                1.5
                        );
                        update(loc);
                    }
                });
            }

            @Override
            public void stopPolling() {
                mHandler.removeCallbacksAndMessages(null);
            }

            @Override
            public String getEngineVersion() {
                return "Tutorial Test Engine";
            }

            @Override
            public void initializeForMappedLocation(MappedLocation mappedLocation) {}
        };
    }

    private MappedLocationResolver createMappedLocationResolverFromStoreId(int storeId) {
        // The store id is the store's own id as well as its mapped location's.
        final MappedLocation location = new MappedLocation(-1, -1, -1, -1, storeId, storeId);
        return new MappedLocationResolver(getContext()) {
            @Override
            public void determineMappedLocation(MappedLocationResolveCallback callback) {
                callback.enteredLocation(location);
            }
        };
    }

    public void openSirlSearch(int topOffset, JSONObject itemLocation, CallbackContext callbackContext) {
        callbackContext.success();

        Log.i("EC", "SIRL: openSearch");
        if (sirlMapFragment != null) {
            return;
        }

        sirlConstraintLayout = new ConstraintLayout(((MainActivity)cordova.getActivity()));
        int adjustedTopOffset = (int) (topOffset * cordova.getActivity().getResources().getDisplayMetrics().density + 0.5f);
        int screenHeight =  Resources.getSystem().getDisplayMetrics().heightPixels;
        int adjustedHeight = screenHeight-adjustedTopOffset;

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, adjustedHeight);

        sirlConstraintLayout.setLayoutParams(layoutParams);
        sirlConstraintLayout.setY(adjustedTopOffset);
        sirlConstraintLayout.setId(View.generateViewId());

        FrameLayout parentFrameLayout = (FrameLayout) webView.getView().getParent();
        parentFrameLayout.addView(sirlConstraintLayout, FrameLayout.LayoutParams.MATCH_PARENT);

        FragmentManager fm = ((FragmentActivity)cordova.getActivity()).getSupportFragmentManager();
        sirlMapFragment = new SirlMapFragment();
        sirlSearchFragment = new SirlSearchFragment();
        sirlSearchFragment.registerRouteStatusListener(new RouteStatusListener() {
            @Override
            public void onRouteStart(List<? extends RoutedObject> list) {
                Log.d("ShopperPortal", "Route start!");
            }

            @Override
            public void onRouteComplete() {
                Log.d("ShopperPortal", "Route complete!");
            }

            @Override
            public void onRouteFail(RouteError routeError) {
                Log.e("ShopperPortal", "Route error: " + routeError.getMessage());
            }
        });

        fm.beginTransaction()
                .add(sirlConstraintLayout.getId(), sirlMapFragment).add(sirlConstraintLayout.getId(), sirlSearchFragment).commit();

        double x = 0;
        double y = 0;
        if (itemLocation != null) {
            try {
                x = itemLocation.getDouble("x");
                y = itemLocation.getDouble("y");
            } catch (JSONException e) {
                e.printStackTrace();
                x = 0;
                y = 0;
            }
        }

        final double finalX = x;
        final double finalY = y;

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sirlSearchFragment.attachMapFragment(sirlMapFragment);
                        if (finalX > 0 && finalY > 0) {
                            initiateSirlRoute(finalX, finalY);
                        }
                    }
                });
            }
        };

        sirlTimer.schedule(task, 500);
    }

    public void initiateSirlRoute(double x, double y) {
        Log.i("EC", "SIRL: opened search with item location x=" + x + " y=" + y);

        List<RoutedObject> items = new LinkedList<>();
        items.add(new RoutedObject() {
            @Override
            public Map<String, String> getMetaData() {
                HashMap<String, String> meta = new HashMap<>();
                meta.put("info", "Item");
                return meta;
            }

            @Override
            public double getX() {
                return x;
            }

            @Override
            public double getY() {
                return y;
            }
        });

        sirlMapFragment.showRouteToItems(
                items,
                new RouteStatusListener() {
                    @Override
                    public void onRouteStart(List<? extends RoutedObject> itemRoute) { }
                    @Override
                    public void onRouteComplete() { }
                    @Override
                    public void onRouteFail(RouteError routeError) { }
                });
    }

    public void closeSirlSearch(CallbackContext callbackContext) {
        if (sirlMapFragment == null) {
            callbackContext.success();
            return;
        }

        sirlConstraintLayout.setVisibility(View.GONE);
        FragmentManager fm = ((FragmentActivity)cordova.getActivity()).getSupportFragmentManager();
        fm.beginTransaction().remove(sirlMapFragment).remove(sirlSearchFragment).commit();
        ((FrameLayout) webView.getView().getParent()).removeView(sirlConstraintLayout);
        sirlMapFragment = null;
        callbackContext.success();
    }

    public void initXtra(final CallbackContext callbackContext) {
        if (Settings.xtraStage == Settings.XtraStage.DISABLED) {
            callbackContext.success(xtraJsonError("xtra_disabled", 0));
            return;
        }

        if (xtraInitialized == false) {
            IntegrationUtility.getInstance().initSdk(cordova.getActivity().getApplicationContext(), "YOUR_XTRA_CLIENT_ID", xtraLanguageCode, Settings.xtraStage == Settings.XtraStage.PRODUCTION ? 2 : 1, true);
            xtraInitialized = true;
        }

        IntegrationUtility.RefreshResultListener listener = new IntegrationUtility.RefreshResultListener() {
            @Override
            public void onRefreshComplete() {
                final Context context = cordova.getActivity().getApplicationContext();
                UserProfile userProfile = UserDetailsHelper.getInstance().getUserDetails(context);
                Customer customer = userProfile.getCustomer();

                JSONObject obj = handleXtraAuthResult(customer);
                callbackContext.success(obj);
            }

            @Override
            public void onError(int errorCode) {
                callbackContext.success(xtraJsonError("refresh_error", errorCode));
            }
        };

        IntegrationUtility.getInstance().requestRefreshTokens(getContext(), listener);
    }

    public void openOneTrust(String uuid, boolean showOverlay, CallbackContext callbackContext) {
        final MainActivity mainActivity = ((MainActivity) cordova.getActivity());
        Context context = mainActivity.getApplicationContext();
        final OTPublishersSDK sdk = new OTPublishersSDK(context);

        if (showOverlay) {
            Intent intent = new OTPublishersSDK(mainActivity).loadPreferenceCenter(true);
            mainActivity.startActivityForResult(intent, 1);
            callbackContext.success();
            return;
        } else {
            sdk.initializeOneTrustPublishersSDK(
                    Settings.OneTrustStubUrl,
                    uuid,
                    new OTPublishersSDK.OTActionListener() {
                        @Override
                        public void needToLoadOTBanner(boolean needLoad) {
                            if (needLoad) {
                                Intent intent = new OTPublishersSDK(mainActivity).loadPreferenceCenter(false);
                                mainActivity.startActivityForResult(intent, 1);
                            }
                        }
                    }
            );
        }
        callbackContext.success();
    }

    Context getContext() {
        return cordova.getActivity().getApplicationContext();
    }

    public void openXtra(CallbackContext callbackContext, int topOffset) {
        callbackContext.success();
        if (Settings.xtraStage == Settings.XtraStage.DISABLED) {
            return;
        }

        try {
            if (loginFragment == null) {
                loginFragment = LoginFragment.newInstance("YOUR_XTRA_CLIENT_ID", xtraLanguageCode, Settings.xtraStage == Settings.XtraStage.PRODUCTION ? 2 : 1, true);

                int adjustedTopOffset = (int) (topOffset * cordova.getActivity().getResources().getDisplayMetrics().density + 0.5f);
                int screenHeight =  Resources.getSystem().getDisplayMetrics().heightPixels;
                int adjustedHeight = screenHeight-adjustedTopOffset;

                FrameLayout parentFrameLayout = (FrameLayout) webView.getView().getParent();
                xtraContainer = new RelativeLayout(cordova.getActivity().getApplicationContext());

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, adjustedHeight);

                xtraContainer.setLayoutParams(layoutParams);
                xtraContainer.setY(adjustedTopOffset);
                xtraContainer.setId(View.generateViewId());

                parentFrameLayout.addView(xtraContainer, FrameLayout.LayoutParams.MATCH_PARENT);

                ((FragmentActivity) cordova.getActivity()).getSupportFragmentManager()
                    .beginTransaction()
                    .add(xtraContainer.getId(), loginFragment).commit();
            } else {
                loginFragment.getView().setVisibility(View.VISIBLE);
                xtraContainer.setVisibility(View.VISIBLE);

                IntegrationUtility instance = IntegrationUtility.getInstance();
                String end_point = instance.getBaseUrlLogin(getContext()) + instance.getLanguage(getContext()) + "/customer/logon?client=" + instance.getClient(getContext());
                loginFragment.getWebView().loadUrl(end_point);
            }
        } catch (Exception e) {

        }
    }

    public void closeXtra(CallbackContext callbackContext) {
        callbackContext.success();

        if (loginFragment == null) {
            return;
        }

        loginFragment.getWebView().loadUrl("about:blank");
        loginFragment.getView().setVisibility(View.GONE);
        xtraContainer.setVisibility(View.GONE);
    }

    public void onXtraLoginComplete() {
        IntegrationUtility.UserDetailsResultListener listener = new IntegrationUtility.UserDetailsResultListener() {
            @Override
            public void onUserDetails() {
                final Context context = cordova.getActivity().getApplicationContext();
                UserProfile userProfile = UserDetailsHelper.getInstance().getUserDetails(context);
                Customer customer = userProfile.getCustomer();

                Message message = new Message();
                JSONObject obj = handleXtraAuthResult(customer);
                message.obj = obj.toString();
                xtraHandler.sendMessage(message);
            }

            @Override
            public void onError(int errorCode) { }
        };

        IntegrationUtility.getInstance().requestForUserDetails(cordova.getActivity().getApplicationContext(), listener, xtraLanguageCode);
    }

    private JSONObject handleXtraAuthResult(Customer customer) {
        JSONObject json = new JSONObject();
        try {
            json.put("stage", Settings.xtraStage == Settings.XtraStage.PRODUCTION ? "production": "staging");
            json.put("first_name", customer.getFirstName());
            json.put("last_name", customer.getLastName());
            json.put("email", customer.getEmail());
            json.put("uid", customer.getCbhId());
            json.put("access_token", TokenHelper.getInstance().getAccessToken(getContext()));
        } catch (JSONException e) { }
        return json;
    }

    /**
     * Called when the app is opened with a URL; the escaped URL is passed on to
     * handleOpenURL in the web view.
     */
    @Override
    public void onNewIntent(Intent intent) {
        String str = intent.getDataString();
        if (str != null && intent.getScheme() != null) {
            try {
                final StringWriter writer = new StringWriter(str.length() * 2);
                escapeJavaStyleString(writer, str, true, false);
                webView.loadUrl("javascript:" + "handleOpenURL('" + URLEncoder.encode(writer.toString()) + "');");
            }
            catch (IOException ignore) {

            }
        }
    }

    private static void escapeJavaStyleString(final Writer out, final String str, final boolean escapeSingleQuotes, final boolean escapeForwardSlash) throws IOException {
        if (out == null) {
            throw new IllegalArgumentException("The Writer must not be null");
        }
        if (str == null) {
            return;
        }
        for (int i = 0; i < str.length(); ++i) {
            final char ch = str.charAt(i);
            if (ch > '\u0fff') {
                out.write("\\u" + hex(ch));
            }
            else if (ch > '\u00ff') {
                out.write("\\u0" + hex(ch));
            }
            else if (ch > '\u007f') {
                out.write("\\u00" + hex(ch));
            }
            else if (ch < ' ') {
                switch (ch) {
                    case '\b': {
                        out.write(92);
                        out.write(98);
                        break;
                    }
                    case '\n': {
                        out.write(92);
                        out.write(110);
                        break;
                    }
                    case '\t': {
                        out.write(92);
                        out.write(116);
                        break;
                    }
                    case '\f': {
                        out.write(92);
                        out.write(102);
                        break;
                    }
                    case '\r': {
                        out.write(92);
                        out.write(114);
                        break;
                    }
                    default: {
                        if (ch > '\u000f') {
                            out.write("\\u00" + hex(ch));
                            break;
                        }
                        out.write("\\u000" + hex(ch));
                        break;
                    }
                }
            }
            else {
                switch (ch) {
                    case '\'': {
                        if (escapeSingleQuotes) {
                            out.write(92);
                        }
                        out.write(39);
                        break;
                    }
                    case '\"': {
                        out.write(92);
                        out.write(34);
                        break;
                    }
                    case '\\': {
                        out.write(92);
                        out.write(92);
                        break;
                    }
                    case '/': {
                        if (escapeForwardSlash) {
                            out.write(92);
                        }
                        out.write(47);
                        break;
                    }
                    default: {
                        out.write(ch);
                        break;
                    }
                }
            }
        }
    }

    private static String escapeForJsString(final String value) {
        final StringWriter writer = new StringWriter(value.length() * 2);
        try {
            escapeJavaStyleString(writer, value, true, true);
        } catch (IOException e) {
            return "";
        }
        return writer.toString().replace("%", "\\u0025");
    }

    private static String hex(final char ch) {
        return Integer.toHexString(ch).toUpperCase(Locale.ENGLISH);
    }
}
