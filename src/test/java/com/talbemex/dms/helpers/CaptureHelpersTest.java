/*
 * Tests the audio capture helper against a Robolectric microphone and a bound audio service, and
 * tests the camera parameters that Manager recommends with and without a settings file. record
 * grants the permission, installs a source that fills every read with a byte ramp, binds the
 * service and runs the helper until at least two buffers arrive. The camera test builds parameter
 * sets from flattened strings, queries Manager, then writes the settings file and queries again.
 */
package com.talbemex.dms.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Looper;

import com.talbemex.dms.helpers.audiohelper.AudioHelper;
import com.talbemex.dms.helpers.audiohelper.AudioService;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.readers.Manager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CaptureHelpersTest {

    @Before
    public void startTheSdkProvider() {
        // The SDK's provider is set up before every test.
        Robolectric.setupContentProvider(SdkInitProvider.class);
    }

    /**
     * The helper's callback and record's polling loop both use this list, so every access is
     * synchronized on it.
     */
    final List<byte[]> buffers = new ArrayList<>();

    /** Records with this helper from a microphone that gives a ramp of samples, until two buffers came. */
    private void record(AudioHelper helper) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Each read sets byte k of the buffer to (byte) k, so a buffer delivered from one read
        // holds (byte) 1234, which is -46, at index 1234.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                for (int i = 0; i < sizeInBytes; i++) {
                    buffer.put(i, (byte) i);
                }
                return sizeInBytes;
            }
        });
        // the platform binds the service the manifest declares
        AudioService service = Robolectric.setupService(AudioService.class);
        // Binding to AudioService's component now returns the binder of this service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));

        assertTrue(AudioHelper.haveAudioPermission());
        helper.start();
        // The loop runs for up to 10 seconds, idling the main looper each round, and stops early
        // once two buffers are counted. The helper is released before the final assertion.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (buffers) {
                if (buffers.size() >= 2) {
                    break;
                }
            }
            Thread.sleep(20);
        }
        helper.release();
        synchronized (buffers) {
            assertTrue(buffers.size() >= 2);
        }
    }

    @Test
    public void microphoneBuffersReachOnAudioBuffer() throws Exception {
        AudioHelper helper = new AudioHelper() {
            @Override
            public void onAudioBuffer(ByteBuffer buffer) {
                synchronized (buffers) {
                    // Copies the bytes up to the buffer's position, so the stored data does not
                    // depend on what happens to the buffer afterwards.
                    buffers.add(Arrays.copyOf(buffer.array(), buffer.position()));
                }
            }
        };
        record(helper);
        synchronized (buffers) {
            // 125 ms of 16 kHz mono PCM16
            assertEquals(4000, buffers.get(0).length);
            assertEquals((byte) 1234, buffers.get(0)[1234]);
        }
        // The no-argument helper defaults to 16 kHz mono.
        assertEquals(16000, helper.getSampleRate());
        assertEquals(1, helper.getNumChannels());
    }

    @Test
    public void theMicrophoneRecordsAtTheHelpersOwnRate() throws Exception {
        // Same as above, but at 8 kHz mono, so each buffer is half as long.
        record(new AudioHelper(8000, 1) {
            @Override
            public void onAudioBuffer(ByteBuffer buffer) {
                synchronized (buffers) {
                    buffers.add(Arrays.copyOf(buffer.array(), buffer.position()));
                }
            }
        });
        synchronized (buffers) {
            // 125 ms of 8 kHz mono PCM16
            assertEquals(2000, buffers.get(0).length);
        }
    }

    /**
     * Opens camera 0 only to obtain a Parameters object and releases it at once. unflatten then
     * sets the current preview size to 640x480, the supported sizes, the focus modes and the
     * yuv420sp format.
     */
    private static Camera.Parameters parameters(String previewSizes, String focusModes) {
        Camera camera = Camera.open(0);
        Camera.Parameters params = camera.getParameters();
        camera.release();
        params.unflatten("preview-size=640x480;preview-size-values=" + previewSizes + ";focus-mode=auto;focus-mode-values="
                + focusModes + ";preview-format=yuv420sp");
        return params;
    }

    @Test
    public void cameraSettingsComeFromTheSettingsFileElseTheDefaults() throws Exception {
        // Without a settings file, the defaults pick 1280x720 out of the four sizes, NV21 format
        // and auto focus.
        Camera.Parameters params = Manager.getInstance().getRecommendedCameraParameters(0,
                parameters("320x240,1920x1080,640x480,1280x720", "auto,macro"));
        assertEquals(1280, params.getPreviewSize().width);
        assertEquals(720, params.getPreviewSize().height);
        assertEquals(ImageFormat.NV21, params.getPreviewFormat());
        assertEquals("auto", params.getFocusMode());
        // Without a settings file, there are no Camera2 parameters to recommend.
        assertNull(Manager.getInstance().getRecommendedCamera2Parameters(0, "preview-size=640x480;preview-size-values=640x480"));

        File kb = new File(RuntimeEnvironment.getApplication().getDir("camerasettings", 0), "CameraSettingsKB_Android.json");
        try (FileOutputStream out = new FileOutputStream(kb)) {
            out.write(("{\"version\": \"3\", \"previewSize\": \"1000x1000\", \"focusMode\": \"macro\","
                    + " \"sensitivityThreshold\": 60, \"imageFormat\": \"raw\"}").getBytes(StandardCharsets.UTF_8));
        }
        // The file asks for 1000x1000, which is 1,000,000 pixels. 1920x1080 has 2,073,600, 640x480
        // has 307,200 and 1280x720 has 921,600, so 1280x720 is the largest size that does not
        // exceed it. Macro focus is supported here, so it is applied.
        params = Manager.getInstance().getRecommendedCameraParameters(0, parameters("1920x1080,640x480,1280x720", "auto,macro"));
        assertEquals("the largest size of no more pixels", 1280, params.getPreviewSize().width);
        assertEquals("macro", params.getFocusMode());
        // Both sizes exceed 1,000,000 pixels (2,073,600 and 1,920,000), so the smaller one,
        // 1600x1200, is chosen. Macro focus is not offered, so focus stays on auto.
        params = Manager.getInstance().getRecommendedCameraParameters(0, parameters("1920x1080,1600x1200", "auto"));
        assertEquals("else the smallest", 1600, params.getPreviewSize().width);
        assertEquals("auto", params.getFocusMode());
        // Only the sensitivityThreshold and imageFormat entries appear, as key=value pairs each
        // ending in ';'.
        assertEquals("sensitivityThreshold=60;imageFormat=raw;",
                Manager.getInstance().getRecommendedCamera2Parameters(0, "preview-size=640x480;preview-size-values=640x480"));
    }
}
