/*
 * Tests the reader classes directly: video frames in YUV420 form, ARGB bitmaps, audio samples,
 * symbology mask validation, detection regions, the read cache and the Balanced performance
 * strategy. Video records each read and a copy of each frame's metadata. Its frame method idles
 * the main looper after processing, so results posted there are in the lists before the assertions
 * run. Barcodes come from Frames, which centres them on white.
 */
package com.talbemex.dms.readers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader.ImageSymbology;
import com.talbemex.dms.readers.audio.AudioCaptureReader;
import com.talbemex.dms.readers.audio.AudioReader;
import com.talbemex.dms.readers.image.CaptureFormat;
import com.talbemex.dms.readers.image.ImageReader;
import com.talbemex.dms.readers.image.VideoCaptureReader;

import com.talbemex.dms.internal.SdkInitProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReadersTest {

    /**
     * These dimensions are passed both to Frames.nv21 and to processImageFrame, so the buffer
     * length matches the declared size.
     */
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;
    /**
     * Image_Talbemex is included because an EAN-13 mask without it is refused unless the
     * barcodes-only option is set.
     */
    private static final int EAN = BaseReader.buildSymbologyMask(ImageSymbology.Image_Talbemex, ImageSymbology.Image_EAN13);

    /** A video reader that keeps what it is told. */
    static class Video extends VideoCaptureReader {
        final List<ReadResult> reads = new ArrayList<>();
        final List<DataDictionary> frames = new ArrayList<>();

        Video(int mask, ReaderOptions options) throws ReaderException {
            super(mask, options, CaptureFormat.YUV420);
            addListener(new StatusListenerInterface() {
                @Override
                public void onImageOperationComplete(DataDictionary metadata) {
                    // Stores a copy, so each entry keeps that frame's values apart from the
                    // dictionary passed in.
                    frames.add(metadata.copy());
                }

                @Override
                public void onAudioOperationComplete(DataDictionary metadata) {
                }
            });
        }

        @Override
        public void onRead(List<ReadResult> results) {
            reads.addAll(results);
        }

        @Override
        public void onError(ReaderError error) {
            // Any reader error fails the running test immediately.
            fail("reader error " + error);
        }

        void frame(byte[] frame) throws ReaderException {
            processImageFrame(frame, WIDTH, HEIGHT);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Before
    public void startTheSdkProvider() {
        // what the platform does for the manifest's providers when the app starts
        Robolectric.setupContentProvider(SdkInitProvider.class);
    }

    @Test
    public void videoFrameOfAnEan13ReachesOnRead() throws Exception {
        // Null options give the reader's defaults.
        Video reader = new Video(EAN, null);
        reader.frame(Frames.nv21(BarcodeFormat.EAN_13, "4006381333931", WIDTH, HEIGHT));

        assertEquals(1, reader.reads.size());
        Payload payload = reader.reads.get(0).getDecodedPayload();
        assertEquals(ImageSymbology.Image_EAN13, payload.getSymbology());
        assertEquals("4006381333931", payload.getRepresentation(Payload.BasicRepresentation.EAN_13));
        assertEquals("ISO.EAN13.v1.0.4006381333931", payload.getPayloadString());
        reader.release();
    }

    @Test
    public void bitmapWithAQrCodeIsReadOnlyWhenTheOptionAllowsBarcodeBitmaps() throws Exception {
        int mask = BaseReader.buildSymbologyMask(ImageSymbology.Image_Talbemex, ImageSymbology.Image_QRCode);
        ReaderOptions allowed = new ReaderOptions();
        // Without this option set to "1", processBitmap throws a ReaderException whose message
        // mentions bitmaps.
        allowed.setValue("OptionEntry3", "1");
        ImageReader reader = new ImageReader(mask, allowed, CaptureFormat.ARGB8888);

        List<ReadResult> results = reader.processBitmap(Frames.bitmap(BarcodeFormat.QR_CODE, "https://example.com/a.b?c=1", 400, 400));

        assertEquals(1, results.size());
        Payload payload = results.get(0).getDecodedPayload();
        assertEquals(ImageSymbology.Image_QRCode, payload.getSymbology());
        assertEquals("https://example.com/a.b?c=1", payload.getRepresentation(Payload.BasicRepresentation.QRCode));

        ImageReader refused = new ImageReader(mask, new ReaderOptions(), CaptureFormat.ARGB8888);
        try {
            refused.processBitmap(Frames.bitmap(BarcodeFormat.QR_CODE, "hello", 400, 400));
            fail();
        } catch (ReaderException expected) {
            assertTrue(expected.getMessage().contains("bitmaps"));
        }
    }

    @Test
    public void audioSamplesGoThroughTheAudioReadersWithoutAResult() throws Exception {
        int mask = BaseReader.AudioSymbology.Audio_Talbemex.getMask();
        // 4000 bytes are 2000 16-bit samples; only the even-indexed bytes are set.
        byte[] samples = new byte[4000];
        for (int i = 0; i < samples.length; i += 2) {
            samples[i] = (byte) (Math.sin(i / 20.0) * 100);
        }
        AudioReader reader = new AudioReader(mask, null, 16000, 1);
        // The sample count is 4000 / 2 = 2000. A sine tone carries no payload, so the result is
        // null.
        assertNull(reader.processAudioSamples(samples, samples.length / 2));
        ByteBuffer buffer = ByteBuffer.allocate(samples.length);
        buffer.put(samples);
        assertNull(reader.processAudioSamples(buffer));
        reader.release();

        final List<ReadResult> reads = new ArrayList<>();
        // The capture variant reports through onRead rather than a return value; after the looper
        // is idled, no read has arrived.
        AudioCaptureReader capture = new AudioCaptureReader(mask, null, 16000, 1) {
            @Override
            public void onRead(List<ReadResult> results) {
                reads.addAll(results);
            }

            @Override
            public void onError(ReaderError error) {
                fail();
            }
        };
        capture.processAudioSamples(buffer);
        capture.release();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reads.isEmpty());
    }

    @Test
    public void symbologyMasksAreValidatedPerReader() throws Exception {
        // An audio-only mask gives ImageReader no image symbology to read, and mixing in the audio
        // bit is refused as unreadable. EAN-13 without Image_Talbemex is refused unless
        // OptionEntry4 is set, and then EAN-13 is the only active symbology.
        int audio = BaseReader.AudioSymbology.Audio_Talbemex.getMask();
        assertRefused(audio, null, "No valid symbology");
        assertRefused(EAN | audio, null, "can't read");
        assertRefused(ImageSymbology.Image_EAN13.getMask(), null, "needs the Talbemex image symbology");
        ReaderOptions barcodesOnly = new ReaderOptions();
        barcodesOnly.setValue("OptionEntry4", "1");
        assertEquals(ImageSymbology.Image_EAN13.getMask(),
                new ImageReader(ImageSymbology.Image_EAN13.getMask(), barcodesOnly, CaptureFormat.YUV420).getActiveSymbologies());
        try {
            // AudioReader accepts only 16 kHz, so 8 kHz is refused.
            new AudioReader(audio, null, 8000, 1);
            fail();
        } catch (ReaderException expected) {
            assertTrue(expected.getMessage().contains("16 kHz"));
        }
    }

    /**
     * The exception message is used as the assertion text, so a mismatch shows the actual reason.
     */
    private static void assertRefused(int mask, ReaderOptions options, String reason) {
        try {
            new ImageReader(mask, options, CaptureFormat.YUV420);
            fail();
        } catch (ReaderException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains(reason));
        }
    }

    @Test
    public void theReadRegionIsCheckedAndLimitsReading() throws Exception {
        Video reader = new Video(EAN, null);
        // The first region extends to 1.1 and the second is only 0.05 by 0.05, and both are
        // refused. OptionEntry5 makes the small region acceptable.
        assertEquals(BaseReader.ReaderError.Error_Invalid_Image_Region, reader.setImageDetectionRegion(new RectF(0.5f, 0f, 1.1f, 1f)));
        assertEquals(BaseReader.ReaderError.Error_Invalid_Image_Region, reader.setImageDetectionRegion(new RectF(0.5f, 0.5f, 0.55f, 0.55f)));
        // Frames draws the barcode height / 2 tall and centred, so it spans about rows 120 to 360
        // of 480. The band from 0 to 0.2 ends at row 96 and misses it; the band from 0.25 to 0.75
        // covers rows 120 to 360.
        assertEquals(BaseReader.ReaderError.None, reader.setImageDetectionRegion(new RectF(0f, 0f, 1f, 0.2f)));
        reader.frame(Frames.nv21(BarcodeFormat.EAN_13, "4006381333931", WIDTH, HEIGHT));
        assertTrue("the barcode lies outside the region", reader.reads.isEmpty());

        assertEquals(BaseReader.ReaderError.None, reader.setImageDetectionRegion(new RectF(0f, 0.25f, 1f, 0.75f)));
        reader.frame(Frames.nv21(BarcodeFormat.EAN_13, "4006381333931", WIDTH, HEIGHT));
        assertEquals(1, reader.reads.size());

        ReaderOptions small = new ReaderOptions();
        small.setValue("OptionEntry5", "1");
        assertEquals(BaseReader.ReaderError.None,
                new Video(EAN, small).setImageDetectionRegion(new RectF(0.5f, 0.5f, 0.55f, 0.55f)));
    }

    @Test
    public void aPayloadReadAgainIsNotNewUntilTheCacheIsCleared() throws Exception {
        // Every frame is still reported. Only the second read is marked as not new, because
        // clearCache runs before the third.
        Video reader = new Video(EAN, null);
        byte[] frame = Frames.nv21(BarcodeFormat.EAN_13, "4006381333931", WIDTH, HEIGHT);
        reader.frame(frame);
        reader.frame(frame);
        reader.clearCache();
        reader.frame(frame);

        assertEquals(3, reader.reads.size());
        assertTrue(reader.reads.get(0).isNewRead());
        assertFalse(reader.reads.get(1).isNewRead());
        assertTrue(reader.reads.get(2).isNewRead());
    }

    @Test
    public void aBalancedStrategyDropsEveryOtherFrame() throws Exception {
        // With Balanced, the frames at indexes 1 and 3 are flagged FrameDropped, but each of the
        // four frames still reaches the listener. Only the two kept frames produce reads, and
        // those reads carry a BarcodeLocation.
        Video reader = new Video(EAN, null);
        reader.setPerformanceStrategy(BaseReader.PerformanceStrategy.Balanced);
        byte[] frame = Frames.nv21(BarcodeFormat.EAN_13, "4006381333931", WIDTH, HEIGHT);
        for (int i = 0; i < 4; i++) {
            reader.frame(frame);
        }

        assertEquals(4, reader.frames.size());
        for (int i = 0; i < 4; i++) {
            assertEquals(i % 2 == 1, reader.frames.get(i).getValue("FrameDropped"));
        }
        assertEquals(2, reader.reads.size());
        assertNotNull(reader.reads.get(0).getMetadata().getValue("BarcodeLocation"));
    }
}
