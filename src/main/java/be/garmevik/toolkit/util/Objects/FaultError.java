/*
 * Carries the five text fields of one fault report (reason, origin, client, variant and
 * timestamp), each defaulting to an empty string, with a toString that joins them into one
 * readable line.
 */
package be.garmevik.toolkit.util.Objects;

public class FaultError {
    /**
     * Key names for the five fields, spelled the same as the fields they stand for.
     */
    public static final String PARAM_REASON = "reason";
    public static final String PARAM_FROM = "from";
    public static final String PARAM_CLIENT = "client";
    public static final String PARAM_VARIANT = "variant";
    public static final String PARAM_TS = "ts";

    String reason="";
    String from="";
    String client="";
    String variant="";
    String ts="";


    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getVariant() {
        return variant;
    }

    public void setVariant(String variant) {
        this.variant = variant;
    }

    public String getTs() {
        return ts;
    }

    public void setTs(String ts) {
        this.ts = ts;
    }

    public FaultError(){}
    /**
     * Assigns the arguments in order; the last one, a_time, is stored as ts.
     */
    public FaultError(String a_reason,String a_from,String a_client,String a_variant,String a_time){
        reason=a_reason;
        from=a_from;
        client=a_client;
        variant=a_variant;
        ts=a_time;
    }

    @Override
    public String toString() {
        // Output order is reason, client, from, variant, ts, which differs from the constructor's
        // order; a null field prints as the word null.
        return "reason "+reason+ " client "+client+" from "+from+ " variant "+ variant+ " ts "+ts;
    }
}
