package com.jalvitia.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.codecorp.decoder.CortexDecoderLibrary;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jalvitia.dev.MainActivityStub;
import com.manateeworks.CameraManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The scanners as the plugin opens and closes them through ScannerManager, with frames handed in
 * through Robolectric's camera.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerManagerTest {
    static final String CODE = "https://example.org/p/4006381333931";

    CordovaActivity activity;
    CordovaWebView webView;
    final List<ScannedBarcode> scans = new ArrayList<>();
    Handler scanHandler;

    @Before
    public void startActivity() throws Exception {
        activity = Robolectric.buildActivity(MainActivityStub.class).setup().get();
        // As the app's activity does: the page, in the web view that the scanners go under.
        activity.loadUrl((String) field(activity, CordovaActivity.class, "launchUrl"));
        webView = (CordovaWebView) field(activity, CordovaActivity.class, "appView");
        scanHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                scans.add((ScannedBarcode) message.obj);
            }
        };
    }

    @Test
    public void zbarScansTheQrCodeOfTheFrameAfterABlankOneAndCloses() throws Exception {
        ZbarCustomScanner scanner = new ZbarCustomScanner(webView, scanHandler);
        ScannerManager manager = new ScannerManager(scanner);
        manager.onStart();
        showSurface(scanner.surfaceView);
        Camera camera = (Camera) field(CameraManager.get(), CameraManager.class, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();

        shadowOf(camera).invokePreviewCallback(frame(null, size.width, size.height));
        idle();
        handFrames(camera, frame(CODE, size.width, size.height), 100);

        assertFalse(scans.isEmpty());
        assertEquals(CODE, scans.get(0).getCode());
        assertEquals("QRCODE", scans.get(0).getType());
        assertEquals("zbar", scans.get(0).getSource());

        manager.onStop();
        assertTrue(shadowOf(camera).isReleased());
        assertNull(scanner.surfaceView.getParent());
    }

    @Test
    public void licenceRefusedScannersShowTheCameraPushNothingAndClose() throws Exception {
        ManateeScanner manatee = new ManateeScanner(webView, scanHandler, new JSONObject().put("license_key", "KEY"));
        ScannerManager manager = new ScannerManager(manatee);
        manager.onStart();
        showSurface(manatee.surfaceView);
        Camera camera = (Camera) field(CameraManager.get(), CameraManager.class, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        handFrames(camera, frame(CODE, size.width, size.height), 10);
        manager.onStop();
        assertTrue(shadowOf(camera).isReleased());

        JSONObject args = new JSONObject().put("duty_cycle", "100,100").put("camera_mode", "rear")
                .put("client_id", "CLIENT").put("license_key", "KEY");
        manager = new ScannerManager(new TachyoniqScanner(webView, scanHandler, args));
        manager.onStart();
        SurfaceView preview = (SurfaceView) CortexDecoderLibrary.sharedObject(activity, "rear").getCameraPreview();
        assertSame(webView.getView().getParent(), preview.getParent());
        showSurface(preview);
        camera = (Camera) field(CortexDecoderLibrary.sharedObject(activity, "rear"), CortexDecoderLibrary.class, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        manager.onStop();
        assertTrue(shadowOf(camera).isReleased());
        assertNull(preview.getParent());

        assertTrue(scans.isEmpty());
    }

    @Test
    public void selfieCamTakesAPhotoWithTheFrontCameraAndCloses() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        SelfieCam selfie = new SelfieCam(webView);
        ScannerManager manager = new ScannerManager(selfie);
        manager.onStart();
        SurfaceView view = (SurfaceView) ((ViewGroup) webView.getView().getParent()).getChildAt(0);
        showSurface(view);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Camera camera = (Camera) field(selfie, SelfieCam.class, "camera");

        Answer answer = new Answer(webView);
        ((SelfieCam) manager.get()).takePicture(new CordovaInterfaceImpl(activity), answer);
        assertTrue(answer.done.await(5, TimeUnit.SECONDS));
        assertEquals(PluginResult.Status.OK.ordinal(), answer.result.getStatus());
        assertEquals(PluginResult.MESSAGE_TYPE_STRING, answer.result.getMessageType());

        manager.onStop();
        assertTrue(shadowOf(camera).isReleased());
        assertNull(view.getParent());
    }

    /** The page's callback. */
    static class Answer extends CallbackContext {
        final CountDownLatch done = new CountDownLatch(1);
        volatile PluginResult result;

        Answer(CordovaWebView webView) {
            super("photo", webView);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            result = pluginResult;
            done.countDown();
        }
    }

    static void showSurface(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.RGBX_8888, 1080, 1920);
    }

    /** Hands the frame until a scan comes back, at most the given number of times, 20 ms apart. */
    void handFrames(Camera camera, byte[] frame, int times) throws InterruptedException {
        for (int i = 0; i < times && scans.isEmpty(); i++) {
            shadowOf(camera).invokePreviewCallback(frame);
            idle();
            Thread.sleep(20);
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An NV21 frame: light grey, with the QR code of text (if any) where the zbar scanner looks. */
    static byte[] frame(String text, int width, int height) throws Exception {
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

    static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
