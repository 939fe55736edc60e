/*
 * Robolectric tests that drive a detector view from initialization through camera preview frames
 * to detection and resolver callbacks. setUp registers the SDK's content provider, grants the
 * camera permission, declares a camera feature and starts a stub server. openView registers a back
 * camera, attaches the view to an activity, points its resolver at the stub server, initializes
 * and starts it, then hands the view's surface a texture. The listeners append to shared lists,
 * which each test reads after pumping frames through waitFor. tearDown stops and uninitializes the
 * view, destroys the texture and clears the registered camera info.
 */
package com.talbemex.dis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.talbemex.dis.interfaces.DISErrorListener;
import com.talbemex.dis.interfaces.DISListener;
import com.talbemex.dms.helpers.camerahelper.CameraSurfaceView;
import com.talbemex.dms.helpers.camerahelper.CameraWrapperBase;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.Frames;
import com.talbemex.dms.readers.ReaderException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DetectorViewTest {

    /**
     * The view is initialized with this mask, which holds three image symbologies; it lets both
     * the EAN-13 frames and the QR frames below be detected.
     */
    private static final int MASK = BaseReader.buildSymbologyMask(BaseReader.ImageSymbology.Image_Talbemex,
            BaseReader.ImageSymbology.Image_EAN13, BaseReader.ImageSymbology.Image_QRCode);

    /**
     * Filled by the listener with each detected payload string, for example
     * "ISO.EAN13.v1.0.4006381333931".
     */
    private final List<String> detected = new ArrayList<>();
    /**
     * Each entry joins the five identification fields with '|', so one string comparison checks
     * them all; an empty field shows up as "||".
     */
    private final List<String> identified = new ArrayList<>();
    /**
     * Tests that expect success assert this stays empty; aDeviceWithoutCameraGivesTheNoCameraError
     * reads its entries in order.
     */
    private final List<DMSDetectorView.DISError> errors = new ArrayList<>();
    private StubServer server;
    private DMSDetectorView view;
    private CameraSurfaceView surface;

    private final DISListener listener = new DISListener() {
        @Override
        public boolean OnTalbemexDetected(Payload payload) {
            detected.add(payload.getPayloadString());
            return true;
        }

        @Override
        public void OnMediaIdentified(MediaType type, String payload, String title, String subtitle, String content) {
            identified.add(type + "|" + payload + "|" + title + "|" + subtitle + "|" + content);
        }
    };

    private final DISErrorListener errorListener = new DISErrorListener() {
        @Override
        public void onError(DMSDetectorView.DISError error, String detail) {
            errors.add(error);
        }
    };

    @Before
    public void setUp() throws Exception {
        // what the platform does: the manifest's provider, the granted permission, the device's camera
        Robolectric.setupContentProvider(SdkInitProvider.class);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // Started before every test and stopped in tearDown; openView passes its https URL to the
        // view as the resolver.
        server = StubServer.start();
    }

    @After
    public void tearDown() {
        // view is null in tests that never assign it, such as
        // theDetectRegionNeedsAnInitializedView, which builds its view in a local.
        if (view != null) {
            view.stop();
            view.uninitialize();
        }
        // surface is set only by openView; the texture is destroyed after the view has been
        // stopped.
        if (surface != null) {
            surface.getSurfaceTextureListener().onSurfaceTextureDestroyed(null);
        }
        // Removes the camera that openView registered, so it does not carry over into a later test
        // that expects no camera.
        ShadowCamera.clearCameraInfo();
        server.stop();
    }

    private void openView() throws Exception {
        // Camera id 0 is registered as a back camera with orientation 90, ahead of initialize and
        // start.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new DMSDetectorView(activity, null);
        activity.setContentView(view);
        view.setResolverURL(server.httpsUrl() + "/talbemex");
        // The first initialize returns true; a second call on the same view returns false and
        // reports Already_Initialized.
        assertTrue(view.initialize("jalvitia-media", "stand-in-media-secret", listener, errorListener, MASK, null));
        view.start();
        // mSurfaceView is read by reflection, because the texture callback below and tearDown both
        // need the surface.
        surface = ReflectionHelpers.getField(view, "mSurfaceView");
        // the texture comes with the window's first hardware draw, which the host doesn't make
        surface.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
    }

    /** The device camera, once it is previewing with its buffers configured. */
    private static Camera camera() throws Exception {
        // Returns null if the camera has not reached all three conditions within waitFor's 10
        // seconds; callers then fail with an exception on the first shadowOf call.
        return waitFor(new Callable<Camera>() {
            @Override
            public Camera call() {
                Camera camera = ReflectionHelpers.getField(CameraWrapperBase.get(), "mCamera");
                return camera != null && shadowOf(camera).isPreviewing() && !shadowOf(camera).getAddedCallbackBuffers().isEmpty()
                        ? camera : null;
            }
        });
    }

    /**
     * Calls the condition at least once and then keeps polling until it returns non-null or 10
     * seconds pass, whichever comes first. Each round idles the main looper, so callbacks posted
     * there run, and then sleeps 20 ms, which gives about 500 rounds at most. The last value is
     * returned, so a timeout yields null.
     */
    private static <T> T waitFor(Callable<T> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        T value;
        while ((value = condition.call()) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return value;
    }

    /**
     * The frame takes the camera's current preview size, so its length matches what the view
     * expects: 640x480 gives 640*480*3/2 = 460800 bytes of NV21.
     */
    private byte[] frame(BarcodeFormat format, String contents) throws Exception {
        Point size = CameraWrapperBase.get().getPreviewSizeAsPoint();
        return Frames.nv21(format, contents, size.x, size.y);
    }

    @Test
    public void framesOfAnEan13AreDetectedAndResolvedThroughTheResolverService() throws Exception {
        // Each poll that finds no identification yet sends the frame again, so frames keep coming
        // until the resolver's answer arrives.
        openView();
        Camera camera = camera();
        // The preview size equals the 640x480 texture handed over in openView.
        assertEquals(new Point(640, 480), CameraWrapperBase.get().getPreviewSizeAsPoint());
        final byte[] frame = frame(BarcodeFormat.EAN_13, "4006381333931");

        String result = waitFor(new Callable<String>() {
            @Override
            public String call() {
                if (identified.isEmpty()) {
                    shadowOf(camera).invokePreviewCallback(frame);
                    return null;
                }
                return identified.get(0);
            }
        });

        assertEquals("ISO.EAN13.v1.0.4006381333931", detected.get(0));
        // The title, subtitle and content fields come from the stub server's answer for this
        // payload.
        assertEquals("BARCODE|ISO.EAN13.v1.0.4006381333931|Fine liner 0.4 mm|Black, pack of 10|https://127.0.0.1/media/fineliner", result);
        // The extra frames sent while waiting have not produced a second identification by the
        // time of this check.
        assertEquals(1, identified.size());
        assertTrue(errors.isEmpty());
    }

    @Test
    public void aDeviceWithoutCameraGivesTheNoCameraError() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new DMSDetectorView(activity, null);
        assertTrue(view.initialize("jalvitia-media", "stand-in-media-secret", listener, errorListener, MASK, null));
        shadowOf(Looper.getMainLooper()).idle();
        // view is stored in the field, so tearDown stops and uninitializes it.
        assertEquals(DMSDetectorView.DISError.NoCamera, errors.get(0));

        assertTrue(!view.initialize("jalvitia-media", "stand-in-media-secret", listener, errorListener, MASK, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DMSDetectorView.DISError.Already_Initialized, errors.get(1));
    }

    @Test
    public void aNewCameraSettingsFileRestartsTheCameraWithItsSettings() throws Exception {
        openView();
        final Camera first = camera();
        // This is the same settings file that CaptureHelpersTest writes to set Manager's
        // recommendations.
        File kb = new File(RuntimeEnvironment.getApplication().getDir("camerasettings", 0), "CameraSettingsKB_Android.json");
        try (FileOutputStream out = new FileOutputStream(kb)) {
            out.write("{\"version\": \"2\", \"previewSize\": \"320x240\"}".getBytes(StandardCharsets.UTF_8));
        }

        Camera second = waitFor(new Callable<Camera>() {
            @Override
            public Camera call() throws Exception {
                Camera camera = ReflectionHelpers.getField(CameraWrapperBase.get(), "mCamera");
                // Comparing by identity tells the reopened camera apart from the first one, which
                // is still previewing until it is released.
                return camera != first && camera != null && shadowOf(camera).isPreviewing() ? camera : null;
            }
        });
        assertNotNull("the camera was reopened", second);
        assertTrue(shadowOf(first).isReleased());
        assertEquals(new Point(320, 240), CameraWrapperBase.get().getPreviewSizeAsPoint());
    }

    @Test
    public void theDetectRegionLimitsDetectionAndPausedFramesAreDropped() throws Exception {
        openView();
        Camera camera = camera();
        // the QR code sits in the middle of the frame, outside the top fifth
        assertTrue(view.setImageDetectionRegion(new RectF(0f, 0f, 1f, 0.2f)));
        // A right edge of 1.5 lies outside the 0 to 1 range, so the call is refused. The empty
        // result below shows the refusal did not widen the region.
        assertTrue(!view.setImageDetectionRegion(new RectF(0f, 0f, 1.5f, 1f)));
        byte[] frame = frame(BarcodeFormat.QR_CODE, "https://example.com/offer");
        // Each frame is followed by 100 ms and a looper idle, which gives any detection time to
        // reach the listener before the emptiness check.
        for (int i = 0; i < 5; i++) {
            shadowOf(camera).invokePreviewCallback(frame);
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(detected.isEmpty());

        // The region is widened to the whole frame while detection is paused, so only the pause
        // can explain the empty result that follows.
        view.setDetectionEnabled(false);
        assertTrue(view.setImageDetectionRegion(new RectF(0f, 0f, 1f, 1f)));
        for (int i = 0; i < 5; i++) {
            shadowOf(camera).invokePreviewCallback(frame);
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(detected.isEmpty());

        // Once detection is enabled again, the same frame is resent until it is identified.
        view.setDetectionEnabled(true);
        final Camera previewing = camera;
        final byte[] qr = frame;
        String result = waitFor(new Callable<String>() {
            @Override
            public String call() {
                if (identified.isEmpty()) {
                    shadowOf(previewing).invokePreviewCallback(qr);
                    return null;
                }
                return identified.get(0);
            }
        });
        // For this QR payload the title and content both equal the encoded URL, and the subtitle
        // is empty.
        assertEquals("QR_CODE|ISO.QRCODE.v1.0.https://example.com/offer|https://example.com/offer||https://example.com/offer", result);
    }

    @Test(expected = ReaderException.class)
    public void theDetectRegionNeedsAnInitializedView() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new DMSDetectorView(activity, null).setImageDetectionRegion(new RectF(0f, 0f, 1f, 1f));
    }
}
