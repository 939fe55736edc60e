package com.onetrust.otpublisherssdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import app.consent.payload.CookieDataPayload;
import app.consent.web.CookieParser;
import app.consent.web.util.prefs.ConsentPreferences;
import app.network.NetworkHelper;
import app.network.NetworkService;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Stand-in for the consent SDK's entry class (the SDK is not served; README "Stand-ins"), with the members the
 * plugin calls. It works through app/**: initialising downloads the stub script and the domain's data next to it
 * on the CDN (NetworkHelper, OfflineFileCache) and tells the listener whether the banner is needed, that is
 * whether the domain's data is cached and no consent is stored yet; the preference centre is
 * {@link OTPublishersSDKActivity}.
 */
public class OTPublishersSDK {

    public interface OTActionListener {
        void needToLoadOTBanner(boolean needLoad);
    }

    static final String STUB_SCRIPT = "otSDKStub.js";
    static final String APPLICATION_ID = "APPLICATION_ID_TO_LOAD";
    static final String CDN_URL = "OT_CDN_URL";
    static final String DOMAIN_DATA_FILE = "OT_DOMAIN_DATA_FILE";
    static final String FORCE = "force";

    private final Context context;

    public OTPublishersSDK(Context context) {
        this.context = context;
    }

    /** The preference centre; with force it opens on the preference details rather than the banner. */
    public Intent loadPreferenceCenter(boolean force) {
        return new Intent(context, OTPublishersSDKActivity.class).putExtra(FORCE, force);
    }

    /** Downloads on a thread of its own and answers the listener on the main thread. */
    public void initializeOneTrustPublishersSDK(final String stubUrl, final String domainId,
                                                final OTActionListener listener) {
        final String cdnUrl = stubUrl.substring(0, stubUrl.lastIndexOf('/') + 1);
        final SharedPreferences preferences = new ConsentPreferences(context).sharedPreferences;
        preferences.edit().putString(APPLICATION_ID, domainId).putString(CDN_URL, cdnUrl).apply();
        new Thread(new Runnable() {
            @Override
            public void run() {
                NetworkHelper helper = new NetworkHelper(context);
                helper.downloadJs(cdnUrl, STUB_SCRIPT, stubUrl, 1, 1);
                String dataUrl = cdnUrl + domainId + ".json";
                Map<String, String> files = new HashMap<>();
                if (!helper.downloadText(files, helper.createRetrofit(cdnUrl).create(NetworkService.class), dataUrl)) {
                    preferences.edit().putString(DOMAIN_DATA_FILE, files.get(dataUrl)).apply();
                }
                final boolean needLoad = preferences.contains(DOMAIN_DATA_FILE) && !consentGiven();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.needToLoadOTBanner(needLoad);
                    }
                });
            }
        }, "consent-init").start();
    }

    /** Whether the stored consent cookie holds consent groups. */
    private boolean consentGiven() {
        try {
            return new CookieParser(new CookieDataPayload(context).get("OptanonConsent")).parse().groups != null;
        } catch (UnsupportedEncodingException | JSONException | NumberFormatException e) {
            return false;
        }
    }
}
