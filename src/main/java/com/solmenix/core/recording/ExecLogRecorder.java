package com.solmenix.core.recording;

import com.solmenix.core.config.AsyncSettings;
import com.solmenix.core.config.CentrallyConfigured;
import com.solmenix.core.config.FeatureToggle;
import com.solmenix.core.sensors.ScanRecord;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * This class governs recording of sensory data and events to the execution log.
 * Each record is written as a tab separated line that starts with its tag.
 */
public class ExecLogRecorder extends CentrallyConfigured {
    /** Execution log is divided into many records and record types. Version tracks execution log schema. */
    public static final String EXEC_LOG_FORMAT_VERSION = "3.6";
    /**
     * Held statically, so every caller of getInstance shares one recorder and one set of flags.
     */
    private static ExecLogRecorder instance;
    /**
     * The recorder holds the listener only weakly. If nothing else keeps the listener reachable,
     * setSink skips the notification.
     */
    private WeakReference<ReadyListener> readyListenerRef;
    /**
     * While this is null, writeEntry passes entries to secondaryLogger and returns false.
     */
    private TripDataCollector sink;

    /**
     * Enable or disable configuration: Execution log records for Bluetooth Low Energy are collected and written to
     * the execution log.
     * In the output record, each field is separated by tab
     */
    private boolean bleEnabled = true;
    /**
     * Gates kind 2 records (tag bl2), in the same way that bleEnabled gates kind 1 records (tag
     * ble).
     */
    private boolean bl2Enabled = true;
    /** trimed BLE info: <b>trimedBleMode</b> refers to a special mode of selectively logging BLE scan records that
     * correspond to Packet RSSI > -85. The latency of skipped records is added to the next logged record.*/
    private boolean trimmedBleMode = false;
    private boolean pipsEnabled = true;
    private boolean infoEnabled = true;
    private boolean debugEnabled = true;
    private boolean notableEventEnabled = true;
    private boolean recoverEnabled = true;
    private boolean externalEnabled = true;
    private boolean errorEnabled = true;
    private boolean promotionEnabled = true;
    private boolean locationEnabled = true;
    private boolean ueidEnabled = true;
    // end of configurations
    //param for trimedBleMode
    private long accumulatedDuration = 0;
    /**
     * May be null. Entries written while there is no sink are then dropped.
     */
    private LocationLogger secondaryLogger = null;
    /**
     * Master switch, checked before each per-type flag. When false, every report method returns
     * without writing, and the boolean ones return false. updateRecorderState does not check it.
     */
    private boolean enabled = true;

    // a generic record, written as "tag\tpayload"
    private class LogEntry {
        private String tag = "INVALID";
        private String payload = "";

        public LogEntry(long timestamp, String tag, String payload) {
            this.tag = tag;
            this.payload = payload;
        }

        @Override
        public String toString() {
            // Locale.US keeps number formatting the same on every device. Tabs or newlines inside
            // the payload are written as they are, so they add fields or lines.
            return String.format(Locale.US, "%s\t%s", tag, payload);
        }
    }

    private ExecLogRecorder() {

    }


    /**
     * Returns true only when a sink took the entry. False means the entry went at most to the
     * secondary logger.
     */
    private boolean writeEntry(LogEntry e) {
        if (sink != null) {
            sink.logExecLogEntry(e.toString());
            return true;
        } else {
            // fail-safe, hand the entry to the secondary logger
            if (secondaryLogger != null)
                secondaryLogger.logWarning(e.toString());
            return false;
        }
    }

    /** Returns singleton instance of {@code ExecLogRecorder} */
    public static ExecLogRecorder getInstance() {
        // Created lazily on first request.
        if (instance == null) instance = new ExecLogRecorder();
        return instance;
    }

    /**
     * Only these ten flags follow the settings. ueidEnabled, externalEnabled and trimmedBleMode
     * keep their current values.
     */
    @Override
    protected void configure(AsyncSettings settings) {
        bleEnabled = settings.getBooleanConfig(FeatureToggle.EXECUTION_LOG_BLE);
        bl2Enabled = settings.getBooleanConfig(FeatureToggle.EXECUTION_LOG_BL2);
        pipsEnabled = settings.getBooleanConfig(FeatureToggle.EXECUTION_LOG_PIPS);
        infoEnabled = settings.getBooleanConfig(FeatureToggle.EXECUTION_LOG_INFO);
        debugEnabled = settings.getBooleanConfig(FeatureToggle.EXECUTION_LOG_DEBUG);
        notableEventEnabled = settings.getBooleanConfig(FeatureToggle.EXECUTION_LOG_NOTABLE_EVENT);
        recoverEnabled = settings.getBooleanConfig(FeatureToggle.EXECUTION_LOG_RECOVER);
        errorEnabled = settings.getBooleanConfig(FeatureToggle.EXECUTION_LOG_ERROR);
        promotionEnabled = settings.getBooleanConfig(FeatureToggle.EXECUTION_LOG_PROMOTION);
        locationEnabled = settings.getBooleanConfig(FeatureToggle.EXECUTION_LOG_LOCATION);
    }

    /**
     * Records Bluetooth raw scan record in the output.<br>
     * Tag: <code>ble, bl2</code><br>
     * <table><tr><td>bl2</td><td>msg-id&emsp;</td><td>latency&emsp;</td><td>major&emsp;</td><td>rssi&emsp;</td><td>uuid&emsp;</td></tr></table>
     * <p><table><tr><td>ble</td><td>msg-id&emsp;</td><td>latency&emsp;</td><td>sequence&emsp;</td><td>rssi&emsp;</td></tr></table>
     * @param record Bluetooth scan record
     * @param latency Latency in millisecond*/
    public void reportBleScanResult(ScanRecord record, long latency) {
        //sanity check: kind 1 is a BLE record, kind 2 a BL2 record
        if (!enabled || (record.getKind() == 1 && !bleEnabled) ||
                (record.getKind() == 2 && !bl2Enabled) )
            return;
        //end of sanity check
        if (trimmedBleMode) {
            //sanity check
            if (record.getRssi() <= -85) {
                // A skipped weak record's latency is carried over, not lost. Example: a record at
                // -90 with latency 40 is skipped, then a record at -70 with latency 30 is logged
                // with latency 70.
                accumulatedDuration += latency;
                return;
            }
            //end of sanity check
            //update the delay
            latency += accumulatedDuration;
            // Reset so that the carried latency is added to exactly one logged record.
            accumulatedDuration = 0;
        }
        //log record
        long timeMillis = System.currentTimeMillis();
        // Kinds other than 1 and 2 pass the gate above and are written in the ble format.
        if (record.getKind() == 2) {
            // Field order must match the bl2 layout in the Javadoc, because readers split on tabs.
            String output = String.format(Locale.US, "%d\t%d\t%d\t%d\t%s",
                    record.getPacketId(),//bl2 msg-id
                    latency,
                    record.getMajor(),
                    record.getRssi(),
                    record.getUuidString());
            LogEntry entry = new LogEntry(timeMillis, "bl2", output);
            writeEntry(entry);
        } else {
            String output = String.format(Locale.US, "%d\t%d\t%d\t%d",
                    record.getPacketId(),//ble msg-id
                    latency,
                    record.getSequenceNumber(),
                    record.getRssi());
            LogEntry entry = new LogEntry(timeMillis, "ble", output);
            writeEntry(entry);
        }
    }

    /**
     * Records debug messages in the trip log with tag <code>d</code>.<br>
     * The required configurations:
     * <ul><li>{@code enabled == true} - turns the logger on.</li>
     * <li>{@code debugEnabled == true} - turns debug records on</li></ul>
     *
     * See {@link CentrallyConfigured#configure(AsyncSettings)}*/
    public void reportDebugMessage(String message) {
        //sanity check
        if (!enabled || !debugEnabled) return;
        //end of sanity check
        long timeMillis = System.currentTimeMillis();
        LogEntry entry = new LogEntry(timeMillis, "d", message);
        writeEntry(entry);
    }

    /** Reports errors */
    public void reportErrorMessage(String msg) {
        //sanity check
        if (!enabled || !errorEnabled) return;
        //end of sanity check
        long timeMillis = System.currentTimeMillis();
        LogEntry entry = new LogEntry(timeMillis, "e", msg);
        writeEntry(entry);
    }

    /**
     * Records notable events in the execution log with tag <code>event</code>.
     *
     * @param type Event type
     * @param target Target of the event
     * @param message Information related to the event*/
    public void reportEvent(String type, String target, String message) {
        if (!enabled || !notableEventEnabled) return;
        long timeMillis = System.currentTimeMillis();
        String output = String.format(Locale.US, "%s\t%s\t%s", type, target, message);
        LogEntry entry = new LogEntry(timeMillis, "event", output);
        writeEntry(entry);
    }

    /**
     * Records interface for reporting external information.
     * For external users and trip-ids use
     * {@link ExternalLogger#recordExternalUserId(String)} or {@link ExternalLogger#recordExternalTripId(String)} <br>
     * <br> **FOR INTERNAL USE ONLY**
     * @param tag Tag of the record
     * @param payload String type payload to be logged to trip
     * @return True if write ready
     */
    public boolean reportExternal(String tag, String payload) {
        //sanity check
        if (!enabled || !externalEnabled) return false;
        //end of sanity check
        long timeMillis = System.currentTimeMillis();
        LogEntry entry = new LogEntry(timeMillis, tag, payload);
        return writeEntry(entry);

    }

    /** Records info messages in the trip log with tag <code>i</code>.<br>
     * The required configurations:
     * <ul><li>{@code enabled == true} - turns the logger on.</li>
     * <li>{@code infoEnabled == true} - turns info records on</li></ul>
     *
     * See {@link CentrallyConfigured#configure(AsyncSettings)}*/
    public void reportInfoMessage(String message) {
        if (!enabled || !infoEnabled) return;
        long timeMillis = System.currentTimeMillis();
        LogEntry entry = new LogEntry(timeMillis, "i", message);
        writeEntry(entry);
    }

    /**
     * Records PIPS outcomes with tag <code>pips</code>: the first three values of the location estimate,
     * values 2 and 5 of the second vector, and the latency.
     * @param locationEstimate The location estimated by PIPS
     * @param accVector The second output vector
     * @param latency Latency of the output*/
    public void reportLibraryOutput(double[] locationEstimate, double[] accVector, double latency) {
        if (!enabled || !pipsEnabled) return;
        // Shorter arrays are dropped without a record. Index 5 needs at least six values. Each
        // value is written with six decimals.
        if (locationEstimate.length >= 3 && accVector.length >= 6) {
            long timeMillis = System.currentTimeMillis();
            String output = String.format(Locale.US, "%f\t%f\t%f\t%f\t%f\t%f",
                    locationEstimate[0],
                    locationEstimate[1],
                    locationEstimate[2],
                    accVector[2],
                    accVector[5],
                    latency);
            LogEntry entry = new LogEntry(timeMillis, "pips", output);
            writeEntry(entry);
        }
    }


    /**
     * Records Location measurements with tag <code>location</code>
     *
     * @param type Type of the location measurement
     * @param message Logs the Location information (e.g., latitude and longitude)
     * @return True if write ready
     */
    public boolean reportLocation(String type, String message) {
        if (!enabled || !locationEnabled) return false;
        long timeMillis = System.currentTimeMillis();
        String output = String.format(Locale.US, "%s\t%s", type, message);
        LogEntry entry = new LogEntry(timeMillis, "location", output);
        return writeEntry(entry);

    }

    /** Marks a recover event in execution log */
    void reportRecoverEvent() {
        if (!enabled || !recoverEnabled) return;
        long timeMillis = System.currentTimeMillis();
        LogEntry entry = new LogEntry(timeMillis, "recover", "");
        writeEntry(entry);
    }

    /**
     * Records promo events in execution data with tag <code>promo</code>
     *
     * @param category Nature of the event
     * @param promoCode The promotion code
     * @param msg The description of the message*/
    public void reportPromotionEvent(String category, int promoCode, String msg) {
        //sanity check
        if (!enabled || !promotionEnabled) return;
        //end of sanity check
        long timeMillis = System.currentTimeMillis();
        String output = String.format(Locale.US, "%s\t%d\t%s", category, promoCode, msg);
        LogEntry entry = new LogEntry(timeMillis, "promo", output);
        writeEntry(entry);
    }

    /**
     * Records UE id in trip log execution data with tag <code>ueid</code>
     *
     * @param ueid The identifier to record
     * @return True if write ready
     */
    public boolean reportUEId(int ueid){
        if (enabled && ueidEnabled) {
            long timeMillis = System.currentTimeMillis();
            // The int is written in plain decimal, for example 42 becomes "42".
            String output = String.format(Locale.US, "%s", ueid);
            LogEntry entry = new LogEntry(timeMillis, "ueid", output);
            return writeEntry(entry);
        }
        return false;
    }

    /**
     * Records user session token
     * @param sessionToken Session token received
     */
    public void reportUserSessionToken(String sessionToken){
        // Gated by notableEventEnabled and tagged event, not by a separate flag.
        if (enabled && notableEventEnabled) {
            long timeMillis = System.currentTimeMillis();
            // The token reaches the secondary logger whether or not a sink is set.
            if(secondaryLogger != null) secondaryLogger.logError(sessionToken);
            String output = String.format(Locale.US, "%s\t%s\t%s\t%s", "CORE","SESSION","TOKEN_RECEIVE",sessionToken);
            LogEntry entry = new LogEntry(timeMillis, "event", output);
            writeEntry(entry);
        }
    }

    /**
     * Control data logging by Execution Log Recorder
     * @param enabled Logging may be disabled when data collection is paused.
     * */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Use this as a fallback logger. Receives entries when no sink is set.
     *
     * @param secondaryLogger A secondary logger*/
    public void setSecondaryLogger(LocationLogger secondaryLogger) {
        this.secondaryLogger = secondaryLogger;
    }
    /**
     * A null argument throws NullPointerException on unboxing. Changing the mode does not clear
     * accumulatedDuration.
     */
    public void setTrimedBLEMode(Boolean trimedBleMode) {this.trimmedBleMode = trimedBleMode;}

    /**
     * Passes the recorder state to the secondary logger.
     *
     * @param state Sets the recorder state to client requested state
     */
    public void updateRecorderState(String state) {
        if(this.secondaryLogger != null) {
            secondaryLogger.logInfo(state);
        }
    }

    void setReadyListener(ReadyListener listener) {
        // Replaces any earlier listener, so only one is notified.
        readyListenerRef = new WeakReference<>(listener);
    }

    /**
     * Same promo record as the three-argument form, but without the message field.
     */
    public void reportPromotionEvent(String category, int promoCode) {
        //sanity check
        if (!enabled || !promotionEnabled) return;
        //end of sanity check
        long timeMillis = System.currentTimeMillis();
        String output = String.format(Locale.US, "%s\t%d", category, promoCode);
        LogEntry entry = new LogEntry(timeMillis, "promo", output);
        writeEntry(entry);
    }


    void setSink(TripDataCollector collector) {
        sink = collector;
        // Fires on every call, including setSink(null), but only when the listener is still
        // reachable.
        ReadyListener readyListener = readyListenerRef != null ? readyListenerRef.get() : null;
        if (readyListener != null) {
            readyListener.onRecorderReady();
        }
    }

    public interface ReadyListener {
        void onRecorderReady();
    }
}
