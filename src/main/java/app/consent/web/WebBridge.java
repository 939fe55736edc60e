package app.consent.web;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.onetrust.otpublisherssdk.Logger.OTLogger;
import com.onetrust.otpublisherssdk.OTPublishersSDKActivity;

import app.consent.payload.ConsentPayload;
import app.consent.payload.ConsentStorage;
import app.consent.payload.CookieDataPayload;
import app.consent.payload.DomainDataPayload;
import app.consent.payload.VendorConsentPayload;
import app.consent.web.util.StringUtils;

/**
 * This Class is responsible for handling the Bridge communication between Javascript and Android
 */
public class WebBridge {

    public boolean consentGiven;
    public Context context;
    public ConsentPayload payload;
    public final OTPublishersSDKActivity activity = new OTPublishersSDKActivity();
    public BannerListener listener;
    public boolean forceLoad;

    public WebBridge(Context context, ConsentPayload payload, BannerListener listener,boolean forceLoad) {
        this.context = context;
        this.payload = payload;
        this.listener = listener;
        this.forceLoad = forceLoad;
    }

    /**
     * Called from JS to evaluate the consent logging payload.
     * @param jsonString consent logging payload.
     */
    @JavascriptInterface
    public void evaluateConsentLoggingPayload(final String jsonString) {
        OTLogger.e("EvaluateBelow19", "Consent payload below 19? = " + jsonString);
        // Each evaluate call replaces payload, so the field holds only the latest kind received.
        payload = new ConsentStorage(context);
        if (jsonString != null) {
            activity.a(context,jsonString);
        }
    }

    /**
     * Called from JS with the domain data.
     * @param jsonString domain data.
     */
    @JavascriptInterface
    public void evaluateDomainData(final String jsonString) {
        payload = new DomainDataPayload(context);
        // The cast always succeeds because payload was assigned on the line before.
        activity.a(jsonString, (DomainDataPayload) payload,context);
    }

    /**
     * This method will notify the SDK whether consent exists
     */
    @JavascriptInterface
    public void evaluateIsConsentGiven(final String data) {
        // Only the exact lowercase "true" sets the flag; null or any other text clears it.
        consentGiven = (data != null && data.equals("true"));
        OTLogger.e("EvaluateBelow19", "Consent given flag? = " + data);
    }

    /**
     * Called from JS with the cookie data.
     * @param jsonString cookie data.
     */
    @JavascriptInterface
    public void evaluateOptanonCookieData(String jsonString) {
        payload = new CookieDataPayload(context);
        activity.a(jsonString, (CookieDataPayload) payload,context);
    }

    /**
     * Called from JS to evaluate the conditions for displaying the banner
     * @param jsonString "true" if the banner is allowed.
     */
    @JavascriptInterface
    public void evaluateShowAlertNotice(final String jsonString) {
        OTLogger.e("EvaluateBelow19", "Banner allowed on geo-location? = " + jsonString
                + "forceLoad ="+forceLoad
                +"consentGiven = "+consentGiven);
        boolean bannerAllowed = (jsonString != null && jsonString.equals("true"));

        // A null or empty answer returns without calling the listener, so no result is reported at
        // all. Any other text that is not "true" reports false.
        if (listener == null || StringUtils.isNullOrEmpty(jsonString)) {
            return;
        }
        // With forceLoad the banner depends only on the geo-location answer; otherwise an existing
        // consent suppresses it. consentGiven holds the last value from evaluateIsConsentGiven and
        // stays false until that call, so JS must send it first.
        if(forceLoad) {
            if (bannerAllowed) {
                listener.onBannerResult(true, false);
            } else {
                listener.onBannerResult(false, false);
            }
        }else {
            if (bannerAllowed && !consentGiven) {
                listener.onBannerResult(true, false);
            } else {
                listener.onBannerResult(false, false);
            }
        }
    }

    /**
     * Called from JS with the vendor consent data.
     * @param jsonString vendor consent data.
     */
    @JavascriptInterface
    public void evaluateVendorConsentRequest(String jsonString) {
        payload = new VendorConsentPayload(context);
        activity.a(jsonString, (VendorConsentPayload) payload,context);
    }


}
