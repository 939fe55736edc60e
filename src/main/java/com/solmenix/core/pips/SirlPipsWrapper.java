/*
 * Feeds BLE scan records into a native positioning library and passes its position results to a
 * listener and the execution log. The constructor obtains native handles and initializes the
 * library. configure registers a location's nodes and any blocked areas, and only after that does
 * onScanRecord send payloads in and poll for positions. If no position arrives for more than 5
 * seconds, onScanRecord calls configure again with the stored model.
 */
package com.solmenix.core.pips;

import android.util.Log;

import com.solmenix.core.Common;
import com.solmenix.core.models.AccessPoint;
import com.solmenix.core.models.MappedLocationData;
import com.solmenix.core.models.backend.Shelf;
import com.solmenix.core.recording.ExecLogRecorder;
import com.solmenix.core.sensors.ScanRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SirlPipsWrapper implements PipsComponent {
    /**
     * These handles come back as long values that the Java side only stores and passes to the
     * other native calls.
     */
    public native long getAdvDataPtr();
    public native long getCmdPtr();
    public native char[] getDbgMsgOut(long ptr);
    public native long getMsgPtr();
    public native long getPipsApiOutPtr();

    public native int setLoopNum(int num);

    public native int pipsRxInit(long pipsApiOut);
    public native int pipsRxAdvData(
        long advData, int rawData, int rssi, long timestamp, long msg, long pipsApiOut
    );

    public native boolean isNewPipsPositionReady(long pipsApiOut);
    public native double[] getPipsXyzr(long pipsApiOut);
    public native double[] getPipsSpeed(long pipsApiOut);
    public native double getConfidence(long pipsApiOut);

    /**
     * configure treats any nonzero result as a failure to add that node.
     */
    public native int addNodeSettingValue(
        int custId, int appId, int locId, int bldId,
        int roomId, int nodeId,
        double nodeX,  double nodeXMin, double nodeXMax,
        double nodeY,  double nodeYMin, double nodeYMax,
        double nodeZ,  double nodeZMin, double nodeZMax,
        double nodeXa, double nodeYa,   double nodeZa,
        int rotationOrder, int rssi0
    );
    public native void clearNodeSettings();
    public native boolean setAdvData(long advDataPtr, char[] data);
    public native boolean addBlockedAreas(AccessPoint[] nodes, Shelf[] blockedAreas);

    /**
     * Obtained once in initPips and reused for the object's lifetime; configure reinitializes the
     * library through the same output handle.
     */
    private long pipsApiOutPtr;
    private long msgPtr;
    private long advDataPtr;

    private double[] position          = {0.0d, 0.0d, 0.0d, 0.0d};
    private double[] speed             = {0.0d, 0.0d, 0.0d, 0.0d, 0.0d, 0.0d};
    private double confidence          = 0.0d;

    private long nextReportTime;

    private int bleCount = 0;

    private long lastBleTimestamp;
    private long lastBleTime;

    private List<ScanRecord> bleScans;

    private MappedLocationData locationModel;
    private PositionUpdateListener positionListener;
    private List<Shelf> blockedAreas;
    /**
     * Set only by configure and never cleared. Until it is true, scans are logged and counted but
     * nothing is sent to the native library.
     */
    private boolean nodesConfigured = false;
    private long lastPositionTime;
    /**
     * True once the current blockedAreas list has been sent to the native side.
     */
    private boolean blockedAreasApplied = false;

    static {
        // The library must load before any native method runs; if it cannot be found, class
        // initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
    }

    public SirlPipsWrapper() {
        initPips();
        this.bleScans = new ArrayList<>();

        // Debug 5 second message timer
        this.lastBleTime = System.currentTimeMillis();
        this.nextReportTime = this.lastBleTime + 5000L;
    }

    private void initPips() {
        this.pipsApiOutPtr = this.getPipsApiOutPtr();
        this.advDataPtr = this.getAdvDataPtr();
        this.msgPtr = this.getMsgPtr();
        getCmdPtr();
        this.lastBleTimestamp = 0;

        pipsRxInit(this.pipsApiOutPtr);
        setLoopNum(4);
    }

    public void setPositionListener(PositionUpdateListener listener) {
        this.positionListener = listener;
    }

    /**
     * Before any successful configure the stored model is null, so this does nothing.
     */
    public void reconfigure() {
        this.configure(this.locationModel);
    }

    /**
     * Configures PIPS using a MappedLocationData object: its nodes and any blocked areas
     * @param locationData The location to configure
     */
    public void configure(MappedLocationData locationData) {
        if (locationData == null) { return; }

        if (this.locationModel != locationData) {
            this.locationModel = locationData;
        }

        int custId = locationData.getCustId();
        int appId = locationData.getAppId();
        int locId = locationData.getLocId();
        int bldId = locationData.getBldId();

        // Reinitializing and clearing first makes each call replace the node set rather than add
        // to it, which the automatic reset depends on.
        this.pipsRxInit(this.pipsApiOutPtr);
        this.clearNodeSettings();

        // Set up nodes
        for (AccessPoint a : locationData.getNodes()) {
            int nodeAdded = this.addNodeSettingValue(
                custId, appId, locId, bldId,
                a.getRoomId(), a.getNodeId(),
                a.getX(), a.getXMin(), a.getXMax(),
                a.getY(), a.getYMin(), a.getYMax(),
                a.getZ(), a.getZMin(), a.getZMax(),
                a.getXa(), a.getYa(), a.getZa(),
                a.getRotationOrder(),
                a.getPathLoss()
            );
            // A failed node only shows a toast; the loop continues, and nodesConfigured is still
            // set afterwards.
            if (nodeAdded != 0) {
                Common.showShortToast("Unable to configure SIRL Node");
            }
        }

        this.nodesConfigured = true;
        // Restarts the 5-second stall timer so a freshly configured library is not reset straight
        // away.
        this.lastPositionTime = System.currentTimeMillis();

        // Load blacklisting
        if (
                this.blockedAreas != null &&
                !this.blockedAreasApplied
        ) {
            // Sends areas that were stored before the nodes were configured. Once they are
            // applied, later configure calls, including the automatic reset, do not send them
            // again.
            this.setBlockedAreas(this.blockedAreas);
        }
    }

    public void setBlockedAreas(List<Shelf> shelves) {
        // A new list reference marks the areas as not yet applied. Passing the same list again
        // keeps the flag, but the list is still sent when nodes are configured; before configure
        // has run it is only stored.
        if (this.blockedAreas != shelves) {
            this.blockedAreas = shelves;
            this.blockedAreasApplied = false;
        }

        if (this.nodesConfigured) {
            addBlockedAreas(
                this.locationModel.getNodes(),
                shelves.toArray(new Shelf[0])
            );
            this.blockedAreasApplied = true;
        }
    }

    public void onScanRecord(ScanRecord scan) {
        // Handle null scan results
        if (scan == null) { return; }

        // Milliseconds since the previous scan; the first scan passes its absolute timestamp
        long dp = scan.getTimestampMillis() - this.lastBleTimestamp;

        // Store value in state
        this.lastBleTimestamp = scan.getTimestampMillis();

        // Pass scan result to exec log
        ExecLogRecorder
            .getInstance()
            .reportBleScanResult(scan, dp);

        // Keep scans seen in the first 2 seconds of every 10 seconds
        if (System.currentTimeMillis() % 10000L < 2000L) {
            // The window uses wall-clock time: when currentTimeMillis modulo 10000 is 1500 the
            // scan is kept, and at 5000 it is dropped.
            this.bleScans.add(scan);
        }

        // Debug message every 5 seconds
        long thisBleTime = System.currentTimeMillis();
        this.lastBleTime = thisBleTime;
        // The scan that triggers a report is not counted and the count restarts at zero, so each
        // report counts the scans after the previous report.
        if (thisBleTime >= this.nextReportTime) {
            this.nextReportTime = thisBleTime + 5000L; // 5 sec window
            String msg = String.format(
                Locale.US,
                "Passed %d BLE data points into PIPS in the last 5 seconds",
                this.bleCount
            );
            Log.d("SIRL_DBG", msg);
            ExecLogRecorder.getInstance().reportInfoMessage(msg);
            this.bleCount = 0;
            this.bleScans.clear();
        } else {
            this.bleCount++;
        }

        if (this.nodesConfigured) {
            // Only scans with RSSI of -40 or lower go to the library, so -65 is passed and -30 is
            // skipped. Polling for a position below still happens either way.
            if (scan.getRssi() <= -40) {
                // Payload as hex characters
                char[] advData = scan.getPayloadHex();
                // The payload is copied into the native buffer first because pipsRxAdvData reads
                // it through the same handle. The time argument is the gap dp since the previous
                // scan, not an absolute time.
                this.setAdvData(this.advDataPtr, advData);
                this.pipsRxAdvData(
                        this.advDataPtr,
                        advData.length,
                        scan.getRssi(),
                        dp,
                        this.msgPtr,
                        this.pipsApiOutPtr
                );
            }

            // Handle PIPS position data
            if (this.isNewPipsPositionReady(this.pipsApiOutPtr)) {
                // Mark location
                this.lastPositionTime = System.currentTimeMillis();

                this.position = this.getPipsXyzr(this.pipsApiOutPtr);
                this.speed = this.getPipsSpeed(this.pipsApiOutPtr);
                this.confidence = this.getConfidence(this.pipsApiOutPtr);
                if (Common.getDebugMode()) {
                    char[] msgData = this.getDbgMsgOut(this.pipsApiOutPtr);
                    Log.d("SIRL_DBG", new String(msgData));
                }
                // These locals are the same array references, so the listener and the log receive
                // the same arrays.
                double[] position = this.position;
                double[] speed = this.speed;
                double confidence = this.confidence;

                // Return position data
                if (this.positionListener != null) {
                    this.positionListener.onUpdate(
                        new PipsPositionResult(position, speed, confidence)
                    );
                } else {
                    ExecLogRecorder
                        .getInstance()
                        .reportInfoMessage("Attempted to return RawCoordsUpdate but callback is null");
                }

                // Write data out to log
                ExecLogRecorder
                    .getInstance()
                    .reportLibraryOutput(
                        this.position,
                        this.speed,
                        this.confidence
                    );
            }

            // Reinitialize PIPS if no updates in 5 seconds
            else {
                // Example: a last position at t=0 and a scan at t=5200 give 5200 ms, which is
                // above 5000, so the library is reconfigured. Exactly 5000 does not trigger a
                // reset.
                long timeSinceLastUpdate = System.currentTimeMillis() - this.lastPositionTime;
                // Reset PIPS
                if (timeSinceLastUpdate > 5000) {
                    Log.d(
                        "PipsWrapper",
                        "PIPS_RESET: " +
                        "Re-initializing PIPS and Position libraries due to lack of location updates."
                    );
                    ExecLogRecorder
                        .getInstance()
                        .reportErrorMessage(
                            "PIPS_RESET: " +
                            "Re-initializing PIPS and Position libraries due to lack of location updates."
                        );
                    // locationModel is non-null here because nodesConfigured is only set after
                    // configure has accepted a non-null model. configure also resets
                    // lastPositionTime, so the next reset waits another 5 seconds.
                    this.configure(this.locationModel);
                }
            }
        }
    }
}
