package com.solmenix.core.recording;

/**
 * This class captures external information from third parties using this library.
 * Records are written to the execution log through {@link ExecLogRecorder}.
 */
public class ExternalLogger implements ExecLogRecorder.ReadyListener {
    private String userId;
    private String tripId;
    private Integer userIdNumber;
    private Integer tripIdNumber;
    private String metaInfo;
    /**
     * The static reference keeps the logger reachable, even though the recorder holds it only
     * weakly.
     */
    private static ExternalLogger instance;

    private ExternalLogger () {
        // Registering in the constructor lets the single instance hear about every later setSink.
        registerRecorder();
    }

    private void registerRecorder() {
        ExecLogRecorder.getInstance().setReadyListener(this);
    }


    /** Returns singleton instance of {@code ExternalLogger} */
    public static ExternalLogger getInstance() {
        if (instance == null)
            instance = new ExternalLogger();
        return instance;
    }

    /**
     * Replays stored values so that they reach a sink set after they were first recorded. A value
     * that was already written reaches the sink again on each setSink.
     */
    @Override
    public void onRecorderReady() {
        // write again the values recorded so far
        if (tripId != null) {
            recordExternalTripId(tripId);
        }
        if (tripIdNumber != null) {
            recordExternalTripId(tripIdNumber);
        }
        if (userId != null) {
            recordExternalUserId(userId);
        }
        if (userIdNumber != null) {
            recordExternalUserId(userIdNumber);
        }
        if (metaInfo != null) {
            recordMetaInformation(metaInfo);
        }
    }

    /**
     * Writes a tab separated custom record
     * @param tag Tag of the custom record
     * @param rec The specific record to store
     */
    public void recordCustomEntry(String tag, String rec) {
        writeRecord("custom",tag,rec);
    }

    /**
     * Logs an external trip id
     *
     * @param tripId A trip identifier
     * */
    public void recordExternalTripId(String tripId) {
        writeRecord("ext","TRIP_ID", tripId);
        // Stored even when the write returned false, so that onRecorderReady can replay it.
        this.tripId = tripId;
    }

    /**
     * Logs an external user id
     *
     * @param userId A participant identifier
     * */
    public void recordExternalUserId(String userId) {
        writeRecord("ext","USER_ID",userId); // logs userId
        this.userId  = userId;
    }

    /**
     * Stores meta-information of the trip between START and END records.
     * @param metaInfo Meta-information of the trip
     */
    public void recordMetaInformation(String metaInfo) {
        // END is written only if START was accepted. metaInfo is stored either way. START and the
        // text share one payload, separated by a newline.
        if(writeRecord("custom","META","START\n"+metaInfo)) {
            writeRecord("custom", "META", "END");
        }
        this.metaInfo = metaInfo;
    }

    /**
     * Captures products collected by or identified to the user
     * @param upcAndDetails Details of the collected product
     * */
    public void recordProductCollected(String upcAndDetails) {
        // Goes through reportEvent, so it follows notableEventEnabled rather than externalEnabled.
        // It is not stored for replay.
        ExecLogRecorder.getInstance().reportEvent("RETAIL","PRODUCT_COLLECTED",upcAndDetails);
    }

    /**
     * Logs information related to a consumer <b>purchase</b> between START and END records.
     *
     * @param clt - Contains the transactional log in free format
     * */
    public void recordTransactionLog(String clt) {
        // Unlike the meta record, END is written even if START was not accepted.
        writeRecord("tlog","START\n"+clt);
        writeRecord("tlog","END");
    }

    /**
     * Logs a single item of a consumer <b>purchase</b>.
     *
     * @param cltProduct - A specific product from the receipt
     * @param cltNote - A note or annotation
     * @param quantity - Number of units of the product in question
     * @param amount - Price of the product
     * */
    public void recordTransactionLog(String cltProduct, String cltNote, int quantity, double amount) {
        writeRecord("tlog","ITEM",cltProduct, cltNote,quantity, amount);
    }

    /**
     * Use this as a fallback logger. Receives entries when the recorder has no sink.
     *
     * @param logger A secondary logger*/
    public void setSecondaryLogger(LocationLogger logger) {
        ExecLogRecorder.getInstance().setSecondaryLogger(logger);
    }

    /**
     * Joins values with tabs and adds no trailing tab. For example, ("ITEM", "milk", "", 2, 1.5)
     * becomes "ITEM\tmilk\t\t2\t1.5". A null value is written as "null". Returns true only if a
     * sink took the record.
     */
    private boolean writeRecord(String tag,Object...payload) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0 ; i < payload.length; i++) {
            sb.append(payload[i]);
            if (i < payload.length - 1) sb.append("\t");
        }
        return ExecLogRecorder.getInstance().reportExternal(tag,sb.toString());
    }

    public void recordExternalTripId(int tripId) {
        writeRecord("ext","TRIP_ID", tripId);
        this.tripIdNumber = tripId;
    }

    public void recordExternalUserId(int user) {
        writeRecord("ext","USER_ID",user); // logs user id
        this.userIdNumber = user;
    }
}
