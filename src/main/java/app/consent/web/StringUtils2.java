package app.consent.web;

import app.consent.web.util.StringUtils;

import com.onetrust.otpublisherssdk.Logger.OTLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The consent web code's name for {@link StringUtils}, plus the reading of the domain's consent integration data.
 */
public class StringUtils2 extends StringUtils {

    /**
     * Reads the consent integration data out of the domain's data file and logs the consent logging end point it
     * names. Data that is not a JSON object is logged and left alone.
     */
    public static void processIntegrationData(String json) {
        try {
            JSONObject integration = new JSONObject(json).optJSONObject("ConsentIntegrationData");
            if (integration == null) {
                OTLogger.g("IntegrationData", "no consent integration data");
            } else {
                OTLogger.a("IntegrationData", "consent logging end point = " + integration.optString("consentApi"));
            }
        } catch (JSONException e) {
            OTLogger.c("IntegrationData", "incorrect integration data json: " + e.getMessage());
        }
    }
}
