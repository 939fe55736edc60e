package com.jalvitia.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.bugsnag.android.Bugsnag;
import com.codecorp.decoder.CortexDecoderLibrary;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jalvitia.dev.MainActivity;
import com.jalvitia.dev.Start;
import com.manateeworks.CameraManager;
import com.onetrust.otpublisherssdk.OTPublishersSDKActivity;
import com.solmenix.core.utils.SirlDevice;
import com.solmenix.mapping.SirlMapFragment;
import com.solmenix.mapping.legacy.SirlMapView;
import com.solmenix.retail.ui.SirlSearchFragment;
import com.talbemex.dms.helpers.camerahelper.CameraSurfaceView;
import com.talbemex.dms.helpers.camerahelper.CameraWrapperBase;
import com.talbemex.dms.readers.Frames;

import be.garmevik.toolkit.LoginFragment;
import be.garmevik.toolkit.XtraStandIn;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import stubserver.BugsnagService;
import stubserver.StubServer;

/**
 * The plugin's actions as the page calls them through cordova.exec, in MainActivity started as the start does,
 * with the stand-in server behind every SDK and frames handed to Robolectric's cameras.
 */
@RunWith(RobolectricTestRunner.class)
public class JalviTiaCordovaPluginTest {
    static final String CODE = "https://example.org/p/4006381333931";
    static StubServer server;
    MainActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void closeScanners() throws Exception {
        Settings.AppBootRestartTimer = 0;
        if (activity != null) {
            call("closeScanner", "");
            call("closeCamera", "");
        }
    }

    MainActivity start(Intent intent) throws Exception {
        activity = Start.startApp(server, intent);
        return activity;
    }

    MainActivity start() throws Exception {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    PluginResult call(String action, String argument) throws Exception {
        return Start.call(activity, action, argument).await(10);
    }

    void run(long millis) throws Exception {
        Start.run(activity, millis);
    }

    @Test
    public void theEnvironmentTellsThePageAboutTheAppAndTheBannerShowsOverIt() throws Exception {
        start();
        PluginResult result = call("getEnvironment", "{}");
        JSONObject environment = new JSONObject(result.getMessage());
        assertEquals("android", environment.getString("host"));
        assertEquals("com.jalvitia.dev", environment.getString("app_id"));
        assertEquals("android_camera_granted", environment.getJSONObject("permissions").getString("camera"));
        assertEquals("xtra", environment.getJSONObject("userAuthScheme").getString("type"));
        assertEquals("staging", environment.getJSONObject("userAuthScheme").getString("stage"));
        assertEquals("[\"zbar\",\"manatee\",\"tachyoniq\",\"talbemex\"]", environment.getJSONArray("scanners").toString());
        assertEquals(1, environment.getJSONArray("langs").length());

        assertEquals(PluginResult.Status.OK.ordinal(), call("setEnvironmentBanner", "STAGING").getStatus());
        ViewGroup frame = (ViewGroup) webView().getParent();
        TextView banner = (TextView) frame.getChildAt(frame.getChildCount() - 1);
        assertEquals("STAGING", banner.getText().toString());
    }

    @Test
    public void aZbarScanOfAQrFramePushesTheCodeAndClosingFreesTheCamera() throws Exception {
        start();
        assertEquals(PluginResult.Status.OK.ordinal(), call("openScanner", "{\"scannerType\":\"zbar\",\"args\":{}}").getStatus());
        ZbarCustomScanner scanner = (ZbarCustomScanner) openScanner();
        showSurface(scanner.surfaceView);
        Camera camera = (Camera) field(CameraManager.get(), CameraManager.class, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();

        // a blank frame first: the next frame is still asked for and scanned
        shadowOf(camera).invokePreviewCallback(qrFrame(null, size.width, size.height));
        run(20);
        handFrames(camera, qrFrame(CODE, size.width, size.height), 100);
        assertEquals("javascript:excDidScanCode('https:\\/\\/example.org\\/p\\/4006381333931', 'QRCODE', 'zbar')", Start.JS.get(0));
        // a horizontal code as a phone held upright sees it: across the landscape frame's columns
        handFrames(camera, turnedEanFrame("4006381333931", size.width, size.height), 100);
        assertTrue(Start.JS.toString(), Start.JS.contains("javascript:excDidScanCode('4006381333931', 'EAN13', 'zbar')"));

        assertEquals(PluginResult.Status.OK.ordinal(), call("closeScanner", "").getStatus());
        assertTrue(shadowOf(camera).isReleased());
        assertNull(scanner.surfaceView.getParent());
    }

    @Test
    public void aTalbemexScanOfAnEanFramePushesTheCodeAndItsResolvedTitle() throws Exception {
        start();
        call("openScanner", "{\"scannerType\":\"talbemex\",\"args\":{\"password\":\"stand-in-media-secret\"}}");
        TalbemexScanner scanner = (TalbemexScanner) openScanner();
        assertSame(scanner.scannerView, ((ViewGroup) webView().getParent()).getChildAt(0));
        // the texture comes with the window's first hardware draw, which the host doesn't make
        ReflectionHelpers.<CameraSurfaceView>getField(scanner.scannerView, "mSurfaceView").getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        Camera camera = null;
        for (int i = 0; i < 500 && camera == null; i++) {
            run(20);
            Camera open = ReflectionHelpers.getField(CameraWrapperBase.get(), "mCamera");
            camera = open != null && !shadowOf(open).getAddedCallbackBuffers().isEmpty() ? open : null;
        }
        byte[] frame = Frames.nv21(BarcodeFormat.EAN_13, "4006381333931", 640, 480);
        for (int i = 0; i < 500 && !Start.JS.toString().contains("TALBEMEX_IMAGE"); i++) {
            shadowOf(camera).invokePreviewCallback(frame);
            run(20);
        }

        assertEquals("javascript:excDidScanCode('4006381333931', 'EAN13', 'talbemex')", Start.JS.get(0));
        assertTrue(Start.JS.contains("javascript:excDidScanCode('Fine liner 0.4 mm', 'TALBEMEX_IMAGE', 'talbemex')"));
        call("closeScanner", "");
        assertNull(scanner.scannerView.getParent());
    }

    @Test
    public void licenceRefusedScannersShowTheCameraPushNothingAndClose() throws Exception {
        start();
        call("openScanner", "{\"scannerType\":\"manatee\",\"args\":{\"license_key\":\"KEY\"}}");
        ManateeScanner manatee = (ManateeScanner) openScanner();
        showSurface(manatee.surfaceView);
        Camera camera = (Camera) field(CameraManager.get(), CameraManager.class, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        handFrames(camera, qrFrame(CODE, size.width, size.height), 10);
        call("closeScanner", "");
        assertTrue(shadowOf(camera).isReleased());

        call("openScanner", "{\"scannerType\":\"tachyoniq\",\"args\":{\"duty_cycle\":\"100,100\",\"camera_mode\":\"rear\","
                + "\"client_id\":\"CLIENT\",\"license_key\":\"KEY\"}}");
        SurfaceView preview = (SurfaceView) CortexDecoderLibrary.sharedObject(activity, "rear").getCameraPreview();
        assertSame(webView().getParent(), preview.getParent());
        showSurface(preview);
        camera = (Camera) field(CortexDecoderLibrary.sharedObject(activity, "rear"), CortexDecoderLibrary.class, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        run(1000);
        call("closeScanner", "");
        assertTrue(shadowOf(camera).isReleased());
        assertNull(preview.getParent());

        assertTrue(Start.JS.isEmpty());
        assertEquals(PluginResult.Status.ERROR.ordinal(), call("openScanner", "{\"scannerType\":\"laser\",\"args\":{}}").getStatus());
    }

    @Test
    @Config(shadows = PictureCamera.class)
    public void theSelfieCameraTakesAPhotoWithTheFrontCamera() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        PictureCamera.picture = jpeg.toByteArray();
        start();
        assertEquals("Camera isn't open", call("takePhoto", "").getStrMessage());
        call("openCamera", "");
        SurfaceView view = (SurfaceView) ((ViewGroup) webView().getParent()).getChildAt(0);
        showSurface(view);
        Camera camera = (Camera) field(selfie(), SelfieCam.class, "camera");
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());

        PluginResult photo = call("takePhoto", "");
        assertEquals(PluginResult.Status.OK.ordinal(), photo.getStatus());
        assertEquals(Base64.encodeToString(PictureCamera.picture, Base64.NO_WRAP), photo.getStrMessage());

        call("closeCamera", "");
        assertTrue(shadowOf(camera).isReleased());
        assertNull(view.getParent());
        assertNull(selfie());
    }

    @Test
    public void xtraInitIsAnsweredFromTheStandInAndTheLoginReachesThePage() throws Exception {
        start();
        JSONObject refused = new JSONObject(call("initXtra", "{\"languageCode\":\"nl\"}").getMessage());
        assertEquals("refresh_error", refused.getString("error_type"));

        call("openXtra", "{\"top\":56}");
        run(100);
        LoginFragment login = (LoginFragment) field(activity.fprPlugin, JalviTiaCordovaPlugin.class, "loginFragment");
        WebView page = login.getWebView();
        String loginUrl = shadowOf(page).getLastLoadedUrl();
        assertEquals(server.url() + "/xtra/auth.syst.shop.example/auth/v1/nl/customer/logon?client=YOUR_XTRA_CLIENT_ID", loginUrl);
        // the login page's form, as the browser posts it; the web view client gets the page it ends on
        WebViewClient client = shadowOf(page).getWebViewClient();
        client.onPageFinished(page, XtraStandIn.postLoginForm(loginUrl, "an.peeters@example.com"));
        for (int i = 0; i < 500 && Start.JS.isEmpty(); i++) {
            run(20);
        }
        assertTrue(Start.JS.get(0).startsWith("javascript:fprDidReceiveXtraAuth({"));
        JSONObject auth = new JSONObject(Start.JS.get(0).substring("javascript:fprDidReceiveXtraAuth(".length(), Start.JS.get(0).length() - 1));
        assertEquals("An", auth.getString("first_name"));
        assertEquals("CBH-100234", auth.getString("uid"));

        JSONObject session = new JSONObject(call("initXtra", "{\"languageCode\":\"nl\"}").getMessage());
        assertEquals("Peeters", session.getString("last_name"));
        assertTrue(session.getString("access_token").startsWith("at-"));
        call("closeXtra", "");
        assertEquals(View.GONE, login.getView().getVisibility());
        call("logoutXtra", "");
        assertEquals("refresh_error", new JSONObject(call("initXtra", "{\"languageCode\":\"nl\"}").getMessage()).getString("error_type"));
    }

    @Test
    public void sirlCallsBeforeSirlIsEnabledOrItsSearchIsOpenAreAnswered() throws Exception {
        start();
        assertEquals(PluginResult.Status.ERROR.ordinal(),
                call("reportSIRLEvent", "{\"event\":\"CODE_SCANNED\",\"data\":\"4006381333931\"}").getStatus());
        assertEquals(PluginResult.Status.OK.ordinal(), call("closeSIRLSearch", "").getStatus());
    }

    @Test
    @Config(qualifiers = "nl-rBE") // a Belgian device writes decimals with a comma
    public void sirlInTestModePushesPositionsAndItsSearchOpensTheMapWithARouteToTheItem() throws Exception {
        // the SIRL SDK's singletons start again, as on a new device
        new SirlDevice();
        start();
        call("enableSIRL", "{\"customer_id\":7,\"purchase_id\":42,\"api_key\":\"key\",\"test_mode\":true,\"sirl_store_id\":7}");
        run(2500);
        assertTrue(Start.JS.size() >= 2);
        String[] position = Start.JS.get(0).replaceAll("javascript:onSIRLPositionUpdate\\(\"(.*)\", \"(.*)\"\\)", "$1 $2").split(" ");
        assertEquals(11.5, Double.parseDouble(position[0]), 0.5);
        assertEquals(4.5, Double.parseDouble(position[1]), 0.5);
        assertEquals(PluginResult.Status.OK.ordinal(),
                call("reportSIRLEvent", "{\"event\":\"CODE_SCANNED\",\"data\":\"4006381333931\"}").getStatus());

        call("openSIRLSearch", "{\"top\":56,\"itemLocation\":{\"x\":16.5,\"y\":5}}");
        SirlMapFragment map = (SirlMapFragment) field(activity.fprPlugin, JalviTiaCordovaPlugin.class, "sirlMapFragment");
        SirlSearchFragment search = (SirlSearchFragment) field(activity.fprPlugin, JalviTiaCordovaPlugin.class, "sirlSearchFragment");
        SirlMapView mapView = null;
        for (int i = 0; i < 300 && (mapView == null || mapView.getPaths().isEmpty()); i++) {
            run(20);
            mapView = activity.findViewById(com.solmenix.mapping.R.id.sirlmap);
        }
        assertTrue(map.isAdded() && search.isAdded());
        assertSame(map.getView().getParent(), search.getView().getParent());
        assertFalse(mapView.getPaths().isEmpty());

        call("closeSIRLSearch", "");
        assertEquals(View.GONE, ((View) map.getView().getParent()).getVisibility());
    }

    @Test
    public void aDeepLinkReachesThePageAtColdStartAndLater() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("jalvitia://offer/12?from=mail"));
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        start(link);
        call("getEnvironment", "{}");
        // the plugin's thread answers first, then posts the link to the main thread
        for (int i = 0; i < 100 && Start.JS.isEmpty(); i++) run(20);
        assertEquals("javascript:handleOpenURL('jalvitia%3A%2F%2Foffer%2F12%3Ffrom%3Dmail');", Start.JS.get(0));
        call("getEnvironment", "{}");
        assertEquals(1, Start.JS.size());

        Start.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("jalvitia://cart?n='2'")));
        assertEquals("javascript:handleOpenURL('jalvitia%3A%2F%2Fcart%3Fn%3D%5C%272%5C%27');", Start.JS.get(1));
    }

    @Test
    public void thePageReloadsOnTheRestartTimerUntilItIsCancelled() throws Exception {
        Settings.AppBootRestartTimer = 1;
        start();
        JalviTiaCordovaPlugin first = activity.fprPlugin;
        run(2300);
        assertEquals("[https://localhost/index.html, https://localhost/index.html]", Start.LOADS.toString());
        // each reload makes the plugins anew; the page cancels the timer of the one it talks to
        assertNotSame(first, activity.fprPlugin);
        call("cancelAppRestartTimer", "");
        run(2300);
        assertEquals(2, Start.LOADS.size());
    }

    @Test
    public void bugsnagDeliversTheReportWithTheMetadataAndTheCustomerIdAsANumber() throws Exception {
        // a Bugsnag of this test's own, which sends to this test's stand-in
        ReflectionHelpers.setStaticField(Bugsnag.class, "client", null);
        start();
        call("nativeBugsnagUpdateMetadata", "{\"metadata\":{\"store\":\"Gent\"}}");
        assertEquals(PluginResult.Status.OK.ordinal(), call("nativeBugsnagNotify",
                "{\"description\":\"no stock\",\"errorName\":\"Checkout\",\"metadata\":{\"customer_id\":100234}}").getStatus());

        JSONObject event = null;
        for (long end = System.currentTimeMillis() + 10000; event == null && System.currentTimeMillis() < end; ) {
            String body = BugsnagService.RECEIVED.poll(20, TimeUnit.MILLISECONDS);
            if (body != null && body.contains("no stock")) {
                event = new JSONObject(body).getJSONArray("events").getJSONObject(0);
            }
        }
        assertEquals("Checkout: no stock", event.getJSONArray("exceptions").getJSONObject(0).getString("message"));
        JSONObject custom = event.getJSONObject("metaData").getJSONObject("custom");
        assertEquals("Gent", custom.getString("store"));
        assertEquals(100234, custom.getInt("customer_id"));
        assertEquals("100234", event.getJSONObject("user").getString("id"));
    }

    @Test
    public void theConsentScreenOpensWhenNoConsentIsStoredOrWhenForced() throws Exception {
        start();
        assertEquals(PluginResult.Status.OK.ordinal(), call("openOneTrust", "{\"application_id\":\"0b7a1c2e-demo\",\"force\":false}").getStatus());
        Intent banner = null;
        for (int i = 0; i < 250 && banner == null; i++) {
            run(20);
            banner = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(OTPublishersSDKActivity.class.getName(), banner.getComponent().getClassName());
        assertFalse(banner.getBooleanExtra("force", true));

        Start.call(activity, "openOneTrust", "{\"application_id\":\"0b7a1c2e-demo\",\"force\":true}");
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("force", false));
    }

    @Test
    public void cameraPermissionDeniedOnceIsAskedAgainByTheEnvironmentAndThenRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        start();
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        assertEquals("android_camera_undetermined", camera(call("getEnvironment", "{}")));

        PluginResult refused = call("openScanner", "{\"scannerType\":\"zbar\",\"args\":{}}");
        assertEquals(100, Start.lastPermissionRequest);
        assertEquals(JalviTiaCordovaPlugin.CAMERA_PERMISSIONS_FAILURE, refused.getStrMessage());

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        assertEquals("android_camera_denied", camera(call("getEnvironment", "{}")));
        run(20);
        assertEquals(101, Start.lastPermissionRequest);
        Start.lastPermissionRequest = 0;
        assertEquals(JalviTiaCordovaPlugin.CAMERA_PERMISSIONS_FAILURE, call("openCamera", "").getStrMessage());
        assertEquals(0, Start.lastPermissionRequest);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertEquals("android_camera_granted", camera(call("getEnvironment", "{}")));
        assertEquals(PluginResult.Status.OK.ordinal(), call("openCamera", "").getStatus());
    }

    @Test
    public void scannedTextIsEscapedForTheJavascriptString() throws Exception {
        start();
        Message message = new Message();
        message.obj = new ScannedBarcode("it's \"5\"\\ 50% é ŝ \u20ac\n\t\u0001", "CODE_128", "zbar");
        ((Handler) field(activity.fprPlugin, JalviTiaCordovaPlugin.class, "scanHandler")).sendMessage(message);
        run(20);
        assertEquals("javascript:excDidScanCode('it\\'s \\\"5\\\"\\\\ 50\\u0025 \\u00E9 \\u015D \\u20AC\\n\\t\\u0001', 'CODE_128', 'zbar')",
                Start.JS.get(0));
    }

    static String camera(PluginResult environment) throws Exception {
        return new JSONObject(environment.getMessage()).getJSONObject("permissions").getString("camera");
    }

    /** The device's camera, whose picture is a JPEG: Robolectric's own hands takePicture an empty one. */
    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera {
        static byte[] picture;
        @RealObject
        Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            jpeg.onPictureTaken(picture, camera);
        }
    }

    View webView() throws Exception {
        return Start.appView(activity).getView();
    }

    ScannerInterface openScanner() throws Exception {
        return ((ScannerManager) field(activity.fprPlugin, JalviTiaCordovaPlugin.class, "scannerManager")).get();
    }

    SelfieCam selfie() throws Exception {
        return (SelfieCam) ((ScannerManager) field(activity.fprPlugin, JalviTiaCordovaPlugin.class, "selfieManager")).get();
    }

    static void showSurface(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.RGBX_8888, 1080, 1920);
    }

    /** Hands the frame until something new is pushed to the page, at most the given number of times. */
    void handFrames(Camera camera, byte[] frame, int times) throws Exception {
        List<String> pushed = new ArrayList<>(Start.JS);
        for (int i = 0; i < times && pushed.containsAll(Start.JS); i++) {
            shadowOf(camera).invokePreviewCallback(frame);
            run(20);
        }
    }

    /** An NV21 frame: light grey, with the QR code of text (if any) where the zbar scanner looks. */
    static byte[] qrFrame(String text, int width, int height) throws Exception {
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, 0, width * height, (byte) 200);
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        if (text != null) {
            int side = Math.min(width / 4, height * 3 / 5) - 8;
            BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
            int left = width / 5 + 4;
            int top = height / 5 + 4;
            for (int y = 0; y < qr.getHeight(); y++) {
                for (int x = 0; x < qr.getWidth(); x++) {
                    if (qr.get(x, y)) {
                        frame[(top + y) * width + left + x] = 20;
                    }
                }
            }
        }
        return frame;
    }

    /** An NV21 frame: light grey, with the EAN-13 running down the frame where the zbar scanner looks. */
    static byte[] turnedEanFrame(String ean, int width, int height) throws Exception {
        byte[] frame = qrFrame(null, width, height);
        BitMatrix code = new EAN13Writer().encode(ean, BarcodeFormat.EAN_13, 0, 0);
        int module = (height * 3 / 5 - 8) / code.getWidth();
        for (int i = 0; i < code.getWidth() * module; i++) {
            int row = (height / 5 + 4 + i) * width;
            if (code.get(i / module, 0)) {
                Arrays.fill(frame, row + width / 5 + 4, row + width * 2 / 5, (byte) 20);
            }
        }
        return frame;
    }

    static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
