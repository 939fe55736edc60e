package com.onetrust.otpublisherssdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import app.consent.payload.ConsentStorage;
import app.consent.payload.CookieDataPayload;
import app.consent.payload.DomainDataPayload;
import app.consent.payload.VendorConsentPayload;
import app.consent.web.BannerListener;
import app.consent.web.WebBridge;
import app.consent.web.util.prefs.ConsentPreferences;
import app.network.NetworkHelper;
import app.webview.WebViewHelper;

import java.io.File;

/**
 * Stand-in for the consent SDK's banner and preference centre screen (the SDK is not served; README
 * "Stand-ins"). It shows the page that WebViewHelper builds from the asset consent_template.html around the
 * downloaded stub script, in the folder of the cached domain data, with a WebBridge as the page's "OTBridge"
 * interface; it closes when the page reports that no banner is needed. The a(...) methods keep what the bridge
 * receives and hand the consent logging payload to NetworkHelper.sendConsent.
 */
public class OTPublishersSDKActivity extends Activity {

    static final String TEMPLATE = "consent_template.html";
    static final String BRIDGE = "OTBridge";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = new ConsentPreferences(this).sharedPreferences;
        String domainData = preferences.getString(OTPublishersSDK.DOMAIN_DATA_FILE, null);
        if (domainData == null) {
            finish();
            return;
        }
        boolean force = getIntent().getBooleanExtra(OTPublishersSDK.FORCE, false);
        WebView webView = new WebView(this);
        WebViewHelper helper = new WebViewHelper(this);
        helper.configureWebView(webView);
        webView.addJavascriptInterface(new WebBridge(this, new ConsentStorage(this), new BannerListener() {
            @Override
            public void onBannerResult(boolean showBanner, boolean error) {
                if (!showBanner) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }
            }
        }, force), BRIDGE);
        String html = helper.buildHtml(helper.readAsset(TEMPLATE),
                Uri.fromFile(new File(getFilesDir(), OTPublishersSDK.STUB_SCRIPT)).toString(),
                preferences.getString(OTPublishersSDK.APPLICATION_ID, ""), false, 2, force);
        webView.loadDataWithBaseURL(Uri.fromFile(new File(domainData).getParentFile()) + "/", html,
                "text/html", "UTF-8", null);
        setContentView(webView);
    }

    /** The consent logging payload: uploaded to the CDN's consent logging end point. */
    public void a(Context context, String payload) {
        String baseUrl = new ConsentPreferences(context).sharedPreferences.getString(OTPublishersSDK.CDN_URL, null);
        new NetworkHelper(context).sendConsent(payload, baseUrl);
    }

    public void a(String json, DomainDataPayload payload, Context context) {
        payload.save(json);
    }

    public void a(String json, CookieDataPayload payload, Context context) {
        payload.save(json);
    }

    public void a(String json, VendorConsentPayload payload, Context context) {
        payload.save(json);
    }
}
