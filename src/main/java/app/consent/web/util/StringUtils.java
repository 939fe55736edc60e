package app.consent.web.util;

import com.onetrust.otpublisherssdk.Logger.OTLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * String checks shared by the consent code, and the reading of the domain's consent integration data.
 */
public class StringUtils {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Turns a URL into one safe folder name: every character other than a letter, a digit, '.', '-' or '_'
     * becomes '_'. For example, https://cdn.example/a/b.json gives https___cdn.example_a_b.json.
     */
    public static String toFolderName(String url) {
        return url.replaceAll("[^A-Za-z0-9._-]", "_");
    }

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
