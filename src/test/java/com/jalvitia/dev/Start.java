package com.jalvitia.dev;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import be.garmevik.toolkit.util.IntegrationUtility;

import com.jalvitia.shared.Settings;
import com.solmenix.core.location.service.SirlLocationEngineService;
import com.solmenix.core.utils.PeriodicAlarmReceiver;
import com.squareup.picasso.PicassoProvider;
import com.talbemex.dms.internal.SdkInitProvider;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.BugsnagService;
import stubserver.StubServer;

/**
 * The program's start under Robolectric, its host here:
 * {@code mvn -q test -Dtest=Start -Dcalls='getEnvironment {}; openScanner {"scannerType":"zbar","args":{}}'}.
 * It starts the stand-in server, points the app's settings at it, starts MainActivity and hands each call (an
 * action and its argument, which the plugin gets as args[0], as the page's cordova.exec gives it) to the plugin,
 * printing each callback result and each javascript: call the plugin makes into the web view; then it runs
 * {@code -Dwait} seconds more (2 by default) for what the plugin pushes later, and prints the Bugsnag reports
 * that the stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** The URLs loaded into the web view, in order, and of them the javascript: ones. */
    public static final List<String> LOADS = new CopyOnWriteArrayList<>();
    public static final List<String> JS = new CopyOnWriteArrayList<>();
    public static ActivityController<MainActivity> controller;
    /** The request code of the last permission request answered. */
    public static int lastPermissionRequest;
    static boolean print = false;

    @Test
    public void start() throws Exception {
        print = true;
        StubServer server = StubServer.start();
        try {
            MainActivity activity = startApp(server, new Intent(Intent.ACTION_MAIN));
            System.out.println("launch URL: " + launchUrl(activity));
            for (String call : System.getProperty("calls", "").split(";")) {
                if (!call.trim().isEmpty()) {
                    String[] parts = call.trim().split("\\s+", 2);
                    System.out.println("> " + call.trim());
                    call(activity, parts[0], parts.length > 1 ? parts[1] : "").await(10);
                }
            }
            run(activity, Integer.getInteger("wait", 2) * 1000);
            for (String report : BugsnagService.RECEIVED) {
                if (report.contains("\"events\"")) {
                    JSONObject event = new JSONObject(report).getJSONArray("events").getJSONObject(0);
                    System.out.println("bugsnag stand-in received: " + event.getJSONArray("exceptions").getJSONObject(0)
                            .getString("message") + ", custom " + event.getJSONObject("metaData").opt("custom")
                            + ", user " + event.getJSONObject("user").opt("id"));
                }
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Points the settings at the stand-in server and starts MainActivity with the intent, as the device would
     * start it: the manifest's providers, a back and a front camera, the camera and location permissions granted,
     * the SIRL location service ready to be bound, and the network available.
     */
    public static MainActivity startApp(StubServer server, Intent intent) throws Exception {
        IntegrationUtility.serverRoot = server.url() + "/xtra/";
        Settings.SirlServerUrl = server.url();
        Settings.OneTrustStubUrl = server.url() + "/consent/scripttemplates/otSDKStub.js";
        Settings.TalbemexResolverUrl = server.httpsUrl() + "/talbemex";
        Settings.TalbemexUsername = "jalvitia-media";
        Settings.BugsnagNotifyUrl = server.url() + "/bugsnag/notify";
        Settings.BugsnagSessionsUrl = server.url() + "/bugsnag/sessions";

        Robolectric.setupContentProvider(SdkInitProvider.class);
        Robolectric.setupContentProvider(PicassoProvider.class);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ShadowCamera.clearCameraInfo();
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(facing, info);
        }
        SirlLocationEngineService service = Robolectric.buildService(SirlLocationEngineService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SirlLocationEngineService.class),
                service.onBind(new Intent(app, SirlLocationEngineService.class)));

        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // A device tells each network callback of its network when the callback registers; Robolectric doesn't.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(connectivity.getActiveNetwork());
        }
        recordLoads(appView(controller.get()));
        LOADS.clear();
        JS.clear();
        return controller.get();
    }

    /** Hands one call to the plugin as cordova.exec does: args[0] is the argument (a JSON string). */
    public static Answer call(MainActivity activity, String action, String argument) throws Exception {
        CordovaPlugin plugin = appView(activity).getPluginManager().getPlugin("JalviTiaCordovaPlugin");
        Answer answer = new Answer(action, activity);
        if (!plugin.execute(action, new JSONArray().put(argument), answer)) {
            answer.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
        }
        answerPermissionRequest(activity);
        return answer;
    }

    /**
     * Answers the last permission request as the system's permission screen does, with the permissions' grant
     * states.
     */
    static void answerPermissionRequest(MainActivity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != answered) {
            answered = request;
            lastPermissionRequest = request.requestCode;
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
            }
            // Straight to the request's own code: a plugin thread's request may not have reached Robolectric's
            // table of started intents yet, where an earlier request for the same permission still stands.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
    }

    private static ShadowActivity.PermissionsRequest answered;

    /** Runs the main looper for the time given, with the SIRL SDK's alarms. */
    public static void run(MainActivity activity, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            fireAlarms(activity);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            answerPermissionRequest(activity);
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Fires the due alarms (the SDK sets them on the wall clock). The mapped location alarm's job, which
     * Robolectric doesn't run, hands its action on as a local broadcast.
     */
    static void fireAlarms(Context context) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
                Intent fired = shadowOf(alarm.operation).getSavedIntent();
                alarms.cancel(alarm.operation);
                new PeriodicAlarmReceiver().onReceive(context, fired);
                if ("com.solmenix.core.utils.TYPE_MAPPED_LOCATION".equals(fired.getAction())) {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(fired.getAction()));
                }
            }
        }
    }

    public static CordovaWebView appView(CordovaActivity activity) throws Exception {
        Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        return (CordovaWebView) field.get(activity);
    }

    static String launchUrl(CordovaActivity activity) throws Exception {
        Field field = CordovaActivity.class.getDeclaredField("launchUrl");
        field.setAccessible(true);
        return (String) field.get(activity);
    }

    /** The page's callback for one call: keeps and prints its result. */
    public static class Answer extends CallbackContext {
        final String action;
        final MainActivity activity;
        public volatile PluginResult result;

        Answer(String action, MainActivity activity) throws Exception {
            super(action, appView(activity));
            this.action = action;
            this.activity = activity;
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            result = pluginResult;
            if (print) {
                System.out.println("< " + action + ": " + PluginResult.StatusMessages[pluginResult.getStatus()] + " "
                        + pluginResult.getMessage());
            }
        }

        /** Runs the main looper until the result comes, at most the seconds given; returns the result or null. */
        public PluginResult await(int seconds) throws InterruptedException {
            long end = System.currentTimeMillis() + seconds * 1000L;
            while (result == null && System.currentTimeMillis() < end) {
                run(activity, 20);
            }
            return result;
        }
    }

    /** Has the web view's engine record each URL loaded into the web view. */
    static void recordLoads(CordovaWebView appView) throws Exception {
        Field field = CordovaWebViewImpl.class.getDeclaredField("engine");
        field.setAccessible(true);
        final CordovaWebViewEngine engine = (CordovaWebViewEngine) field.get(appView);
        field.set(appView, Proxy.newProxyInstance(Start.class.getClassLoader(), new Class<?>[]{CordovaWebViewEngine.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("loadUrl")) {
                            LOADS.add((String) args[0]);
                            if (((String) args[0]).startsWith("javascript:")) {
                                JS.add((String) args[0]);
                                if (print) {
                                    System.out.println("< " + args[0]);
                                }
                            }
                        }
                        try {
                            return method.invoke(engine, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                }));
    }
}
