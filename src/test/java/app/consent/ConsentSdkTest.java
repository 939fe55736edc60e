/*
 * Runs the consent SDK entry points under Robolectric against a StubServer that serves the consent
 * scripts. The tests cover initialisation and its file cache, the preference centre page, and the
 * WebBridge round trip through stored consent, a background upload and closing the banner. Work
 * started by the SDK finishes on other threads or on the paused main looper, so each helper polls
 * with a deadline while idling the main looper. Every test gets a fresh server from setUp, stopped
 * in tearDown.
 */
package app.consent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.startup.InitializationProvider;
import androidx.work.WorkManager;

import app.consent.web.WebBridge;
import app.consent.web.util.prefs.ConsentPreferences;

import com.onetrust.otpublisherssdk.OTPublishersSDK;
import com.onetrust.otpublisherssdk.OTPublishersSDKActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

import stubserver.ConsentService;
import stubserver.StubServer;

/** The consent SDK stand-in as the plugin calls it, through app/** and the consent stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ConsentSdkTest {

    /**
     * Domain id that the server has script data for; initialise() uses it by default.
     */
    private static final String DOMAIN = "0b7a1c2e-demo";
    /**
     * A cookie list as the bridge receives it, with a URL-encoded groups value. Storing it is what
     * turns initialise's answer to false in the first test.
     */
    private static final String COOKIES =
            "[{\"name\":\"OptanonConsent\",\"value\":\"datestamp=x&groups=C0001%3A1%2CC0002%3A0\"}]";

    private StubServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void initialisingCachesTheDomainFilesAndAsksForTheBannerUntilConsentIsStored() throws Exception {
        // A domain the server has no data for answers false, while the known domain answers true
        // as long as no consent cookie is stored.
        assertFalse("a domain the CDN doesn't hold", initialise("0b7a1c2e-other"));
        assertTrue(initialise());
        // The domain's data is cached as a .js file that assigns it to a window property named
        // after the domain.
        String data = read(new File(context.getFilesDir() + "ot_file_cache/consent/scripttemplates/" + DOMAIN + ".js"));
        assertTrue(data, data.startsWith("window['" + DOMAIN + "'] = {"));
        // The stub script is awaited rather than read at once, as it can appear only after the
        // needLoad answer.
        assertTrue(await(new File(context.getFilesDir(), "otSDKStub.js")).contains("data-domain-script"));

        // Once the bridge has stored the cookie, initialisation reports that the banner is no
        // longer needed.
        new WebBridge(context, null, null, false).evaluateOptanonCookieData(COOKIES);
        assertFalse(initialise());
    }

    @Test
    public void preferenceCentreShowsThePageBuiltAroundTheCachedDomainData() throws Exception {
        initialise();
        WebView webView = webView(preferenceCentre(true));

        // The page is taken from the last loadDataWithBaseURL call on the activity's WebView.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
        // The base URL is the cached scripttemplates directory with a trailing slash, so relative
        // script paths in the page resolve against the cache.
        assertEquals(Uri.fromFile(new File(context.getFilesDir() + "ot_file_cache/consent/scripttemplates")) + "/",
                page.baseUrl);
        // The page loads the cached stub script from a file URI, with the domain as
        // data-domain-script, and then toggles the preference display.
        assertTrue(page.data, page.data.contains("<script src=\"" + Uri.fromFile(new File(context.getFilesDir(),
                "otSDKStub.js")) + "\" type=\"text/javascript\" charset=\"UTF-8\" data-domain-script=\"" + DOMAIN + "\">"));
        assertTrue(page.data.contains("Optanon.ToggleInfoDisplay();"));
        // The page calls back into Java through a WebBridge registered as OTBridge.
        assertTrue(shadowOf(webView).getJavascriptInterface("OTBridge") instanceof WebBridge);
    }

    @Test
    public void bridgeStoresTheConsentAndTheWorkerUploadsAndClearsIt() throws Exception {
        // WorkManager.getInstance throws IllegalStateException while uninitialised. Robolectric
        // starts no content providers by itself, so the startup provider is set up by hand to let
        // the upload worker be enqueued.
        try {
            WorkManager.getInstance(context);
        } catch (IllegalStateException notYet) {
            Robolectric.setupContentProvider(InitializationProvider.class, "com.jalvitia.dev.androidx-startup");
        }
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // Marks the active network as validated before any upload is queued.
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), validated);
        initialise();
        // This banner activity is kept so the test can check at the end that it finishes.
        OTPublishersSDKActivity banner = preferenceCentre(false);
        WebBridge bridge = (WebBridge) shadowOf(webView(banner)).getJavascriptInterface("OTBridge");

        bridge.evaluateOptanonCookieData(COOKIES);
        // A fresh page now carries the stored cookie list, quoted by JSONObject.quote as a string
        // literal and parsed inside the page.
        assertTrue(shadowOf(webView(preferenceCentre(false))).getLastLoadDataWithBaseURL().data
                .contains("JSON.parse(" + JSONObject.quote(COOKIES) + ")"));

        // Cleared so that only the upload triggered below is picked up.
        ConsentService.RECEIVED.clear();
        bridge.evaluateConsentLoggingPayload("{\"consentApi\":\"consentreceipts\","
                + "\"consentPayload\":{\"purposes\":[{\"Id\":\"C0002\",\"TransactionType\":\"WITHDRAWN\"}]}}");
        String received = null;
        // Polls for up to 20 s, idling the main looper between 20 ms waits on the queue, until the
        // server has received a body.
        for (long end = System.currentTimeMillis() + 20000; received == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            received = ConsentService.RECEIVED.poll(20, TimeUnit.MILLISECONDS);
        }
        assertNotNull(received);
        JSONObject payload = new JSONObject(received);
        assertEquals("C0002", payload.getJSONArray("purposes").getJSONObject(0).getString("Id"));
        // The uploaded body keeps the purposes and is flagged isAnonymous.
        assertTrue(payload.getBoolean("isAnonymous"));
        // Waits up to 10 s for the queued entries to leave ConsentPreferences after the upload.
        for (long end = System.currentTimeMillis() + 10000; uploadsWaiting() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(uploadsWaiting());

        // With consent given and the alert notice flagged, the bridge closes the banner once the
        // main looper runs.
        bridge.evaluateIsConsentGiven("true");
        bridge.evaluateShowAlertNotice("true");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(banner.isFinishing());
    }

    private Boolean initialise() throws InterruptedException {
        return initialise(DOMAIN);
    }

    private Boolean initialise(String domain) throws InterruptedException {
        // The one-element array lets the lambda set the answer. null means no answer yet, and the
        // method returns null if none comes within 10 s.
        final Boolean[] answer = new Boolean[1];
        new OTPublishersSDK(context).initializeOneTrustPublishersSDK(
                server.url() + "/consent/scripttemplates/otSDKStub.js", domain,
                needLoad -> answer[0] = needLoad);
        for (long end = System.currentTimeMillis() + 10000; answer[0] == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answer[0];
    }

    private OTPublishersSDKActivity preferenceCentre(boolean force) {
        // setup() takes the activity through create, start and resume, so its WebView exists when
        // the helpers read it.
        return Robolectric.buildActivity(OTPublishersSDKActivity.class,
                new OTPublishersSDK(context).loadPreferenceCenter(force)).setup().get();
    }

    private static WebView webView(OTPublishersSDKActivity activity) {
        // The WebView is the first child of the activity's content view.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private boolean uploadsWaiting() {
        // Keys shaped like UUIDs are taken as queued uploads; any other preference keys are
        // ignored.
        for (String key : new ConsentPreferences(context).sharedPreferences.getAll().keySet()) {
            if (key.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) {
                return true;
            }
        }
        return false;
    }

    private static String await(File file) throws Exception {
        // Polls for 10 s; if the file never appears, read throws NoSuchFileException.
        for (long end = System.currentTimeMillis() + 10000; !file.exists() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        return read(file);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
