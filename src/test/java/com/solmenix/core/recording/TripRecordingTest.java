/*
 * Checks trip recording from trip start to upload. Each test starts the manager through start(),
 * which turns off automatic trip start and stop and may add a resolver. It then drives device time
 * and inspects the files under the app's tripData directories and what the stub backend received.
 * Trips counts the listener's start and stop calls, FixedStore enters a set location on every
 * frame, and text, upload and openExecLog read back uploaded or open files. The cases are a full
 * trip, external entries, a partial upload, resuming after a restart, files without a token, a
 * refused upload and a token request for a store that yields no trip.
 */
package com.solmenix.core.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solmenix.core.SirlPipsManager;
import com.solmenix.core.config.FeatureFlags;
import com.solmenix.core.listeners.TripStateListener;
import com.solmenix.core.location.LocationProviderConfig;
import com.solmenix.core.location.MappedLocationResolveCallback;
import com.solmenix.core.location.MappedLocationResolver;
import com.solmenix.core.models.MappedLocation;
import com.solmenix.core.utils.SirlDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.zip.ZipInputStream;

import stubserver.SirlService;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TripRecordingTest {
    private StubServer server;
    private SirlService backend;
    private SirlDevice device;
    private final Trips trips = new Trips();

    static class Trips extends TripStateListener {
        /**
         * Volatile because the SDK may call the listener off the test thread while await polls
         * these counts.
         */
        volatile int started, stopped;

        @Override
        public void onTripStart() {
            started++;
        }

        @Override
        public void onTripStop() {
            stopped++;
        }
    }

    /** Reports the store it is given on every frame, as a fixed-store app does. */
    static class FixedStore extends MappedLocationResolver {
        /**
         * Volatile so a test can swap the store between runs while the SDK reads it on another
         * thread.
         */
        volatile MappedLocation store = new MappedLocation(7);

        FixedStore(SirlDevice device) {
            super(device.app);
        }

        @Override
        public void determineMappedLocation(MappedLocationResolveCallback callback) {
            callback.enteredLocation(store);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        backend = SirlService.of(server);
        device = new SirlDevice();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private SirlPipsManager start(MappedLocationResolver resolver) {
        // Automatic trip start and stop are off; a null resolver keeps the SDK's own, which is
        // used when entry comes from adverts.
        LocationProviderConfig.Builder location = new LocationProviderConfig.Builder(device.app).enableAutoTripStartStop(false);
        if (resolver != null) location.useMappedLocationResolver(resolver);
        SirlPipsManager manager = SirlPipsManager.getInstance(new SirlPipsManager.Config(device.app)
                .setAPIKey("key").setServerUrl(server.url()).setLocationConfig(location.build()));
        manager.registerTripStateListener(trips);
        manager.startLocationUpdates();
        return manager;
    }

    private File dir(String name) {
        // The name is appended with no separator, giving tripDataIncomplete, tripDataComplete or
        // tripDataCompleteNoToken.
        return new File(device.app.getFilesDir(), "Documents/tripData" + name);
    }

    private static String text(SirlService.Upload upload) throws Exception {
        // Uploads not ending in .zip are raw UTF-8 text; zipped ones are read from their first
        // entry, and the \A delimiter makes next() return the whole entry.
        if (!upload.fileName.endsWith(".zip")) return new String(upload.content, StandardCharsets.UTF_8);
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(upload.content))) {
            zip.getNextEntry();
            return new Scanner(zip, "UTF-8").useDelimiter("\\A").next();
        }
    }

    private SirlService.Upload upload(String dataType) {
        for (SirlService.Upload upload : backend.uploads()) {
            // Returns the first recorded upload of this data type, or null while none has arrived,
            // which the await conditions rely on.
            if (upload.dataType.equals(dataType)) return upload;
        }
        return null;
    }

    private String openExecLog() throws Exception {
        for (File file : dir("Incomplete").listFiles()) {
            // Returns the first open exec log in tripDataIncomplete, or an empty string so that
            // contains checks simply fail.
            if (file.getName().startsWith("execLog_") && file.getName().endsWith(".txt")) return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        }
        return "";
    }

    @Test
    public void aTripFromEnteringToLeavingRecordsPositionsAndLogAndUploadsThem() throws Exception {
        SirlPipsManager manager = start(null);
        // Six adverts at -65 let the SDK's own resolver enter the store and start the trip.
        for (int node = 1; node <= 6; node++) {
            device.advertise("01020304010" + node, -65);
        }
        device.await("the trip", () -> trips.started == 1, 60_000);
        assertTrue(FeatureFlags.getInstance().isLoaded());
        // Twenty rounds of fresh adverts, with node 2 louder at -60 than the rest at -75 and each
        // round followed by 500 ms, give the trip 10 s of scans to record positions from.
        for (int i = 0; i < 20; i++) {
            for (int node = 1; node <= 6; node++) {
                device.hear("01020304010" + node, node == 2 ? -60 : -75);
            }
            device.run(500);
        }
        manager.stopLocationUpdates();
        // the stand-in keeps each upload before it answers, and the app removes the file on the answer
        device.await("the uploads and their answers", () -> backend.uploads().size() == 2 && dir("Complete").list().length == 0, 30_000);

        assertEquals(1, trips.stopped);
        // One trip uses exactly one session token.
        assertEquals(1, backend.tokenRequests().size());
        String pos = text(upload("pos"));
        // The position file begins with its format line, then JSON, and holds x coordinates from
        // the scanned frames.
        assertTrue(pos, pos.startsWith("Format:3.0\n{\""));
        assertTrue(pos, pos.contains("\"x\":"));
        String log = text(upload("execLog"));
        assertTrue(log, log.contains("\tevent\tCORE\tSESSION\tSTART"));
        assertTrue(log, log.contains("\tevent\tCORE\tSESSION\tFINISH"));
        assertEquals(0, dir("Complete").list().length);
    }

    @Test
    public void externalEntriesLandInTheOpenTrip() throws Exception {
        // Recorded before any trip is open, yet expected in the trip's log.
        ExternalLogger.getInstance().recordExternalUserId(4242);
        start(new FixedStore(device));
        device.await("the trip", () -> trips.started == 1, 30_000);
        ExternalLogger.getInstance().recordCustomEntry("SCREEN", "checkout");
        ExternalLogger.getInstance().recordProductCollected("0123456789012");
        device.run(1000);

        String log = openExecLog();
        // Each entry is one tab-separated line ending in a newline, with ext, custom or event as
        // its type.
        assertTrue(log, log.contains("\text\tUSER_ID\t4242\n"));
        assertTrue(log, log.contains("\tcustom\tSCREEN\tcheckout\n"));
        assertTrue(log, log.contains("\tevent\tRETAIL\tPRODUCT_COLLECTED\t0123456789012\n"));
    }

    @Test
    public void aPartialUploadSendsTheOpenTripsLog() throws Exception {
        SirlPipsManager manager = start(new FixedStore(device));
        device.await("the trip", () -> trips.started == 1, 30_000);
        ExternalLogger.getInstance().recordCustomEntry("SCREEN", "checkout");
        device.run(1000);
        manager.initiatePartialLogUpload();
        // The wait needs both the execLog upload and the two open files in tripDataIncomplete,
        // because a partial upload must leave the open trip in place.
        device.await("the upload and its answer", () -> upload("execLog") != null && dir("Incomplete").list().length == 2, 30_000);

        String uploaded = text(upload("execLog"));
        assertTrue(uploaded, uploaded.contains("\tcustom\tSCREEN\tcheckout\n"));
        assertEquals(backend.tokenRequests().size(), 1);
        // The open log still holds the entry, so the partial upload sent a copy without clearing
        // the log.
        assertTrue(openExecLog().contains("\tcustom\tSCREEN\tcheckout\n"));
        assertEquals("the trip's two files, pips being off", 2, dir("Incomplete").list().length);

        // the trip's own upload still follows
        manager.stopLocationUpdates();
        // Three uploads: the partial log plus the trip's own two files at its end.
        device.await("the trip's uploads and their answers", () -> backend.uploads().size() == 3 && dir("Complete").list().length == 0, 30_000);
    }

    @Test
    public void resumesATripInterruptedLessThanFiveMinutesAgo() throws Exception {
        start(new FixedStore(device));
        device.await("the trip", () -> trips.started == 1, 30_000);
        // The open trip's file names are kept to compare after the restart.
        String[] files = dir("Incomplete").list();

        // The process ends in the store and starts again.
        device = new SirlDevice();
        start(new FixedStore(device));
        device.await("the resumed trip", () -> trips.started == 2, 30_000);

        // No second token and identical file names show the old trip was continued, and its log
        // marks this with a recover entry.
        assertEquals(1, backend.tokenRequests().size());
        assertEquals(String.join(",", files), String.join(",", dir("Incomplete").list()));
        assertTrue(openExecLog().contains("\trecover\t"));
    }

    @Test
    public void filesWithoutATokenGetOneBeforeTheirUpload() throws Exception {
        File noToken = dir("CompleteNoToken");
        noToken.mkdirs();
        // A finished position file with no token is left in tripDataCompleteNoToken before the SDK
        // starts; the digits in its name are the value expected in the second token request.
        Files.write(new File(noToken, "pos_Unknown_1700000000000.txt").toPath(), "Format:3.0\n{\"1\":{}}\n".getBytes(StandardCharsets.UTF_8));
        SirlPipsManager manager = start(new FixedStore(device));
        device.await("the trip", () -> trips.started == 1, 30_000);
        manager.stopLocationUpdates();
        // Three uploads: the trip's two files and the left-over file, which must also leave
        // tripDataCompleteNoToken.
        device.await("the uploads and their answers", () -> backend.uploads().size() == 3 && noToken.list().length == 0, 30_000);

        assertEquals("1700000000000", backend.tokenRequests().get(1).get("requestTimestamp"));
        String recovered = null;
        for (SirlService.Upload upload : backend.uploads()) {
            // The left-over file is found among the uploads by its exact content and must have
            // gone out with its own session token.
            if (text(upload).equals("Format:3.0\n{\"1\":{}}\n")) recovered = upload.sessionToken;
        }
        assertTrue(recovered, recovered.startsWith("ust2x"));
        assertEquals(0, noToken.list().length);
    }

    @Test
    public void retriesAFailedUpload() throws Exception {
        // The backend refuses one upload, so the Complete directory empties only if the refused
        // file is sent again.
        backend.refuseUploads(1);
        SirlPipsManager manager = start(new FixedStore(device));
        device.await("the trip", () -> trips.started == 1, 30_000);
        manager.stopLocationUpdates();
        device.await("the uploads and their answers", () -> backend.uploads().size() == 2 && dir("Complete").list().length == 0, 30_000);
        assertEquals(0, dir("Complete").list().length);
    }

    @Test
    public void aRefusedTokenRequestDoesNotBlockTheNextTrip() throws Exception {
        FixedStore resolver = new FixedStore(device);
        // With store 99 a token request reaches the backend but no trip start is awaited; the stop
        // and restart then check that this outcome does not hold up a trip for store 7.
        resolver.store = new MappedLocation(99);
        SirlPipsManager manager = start(resolver);
        device.await("the token request", () -> backend.tokenRequests().size() == 1, 30_000);
        device.run(2000);
        manager.stopLocationUpdates();
        device.run(2000);

        resolver.store = new MappedLocation(7);
        manager.startLocationUpdates();
        device.await("the trip", () -> trips.started == 1, 30_000);
    }
}
