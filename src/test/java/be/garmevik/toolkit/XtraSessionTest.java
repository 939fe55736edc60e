package be.garmevik.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import be.garmevik.toolkit.util.Constants;
import be.garmevik.toolkit.util.IntegrationUtility;
import be.garmevik.toolkit.util.Objects.UserOptions;
import be.garmevik.toolkit.util.Objects.UserProfile;
import be.garmevik.toolkit.util.TokenHelper;
import be.garmevik.toolkit.util.UserDetailsHelper;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The toolkit's session after login: set-up, user details, token refresh, options and logout,
 * through its public calls and the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class XtraSessionTest {

    private static final String LOGON_ID = "an.peeters@example.com";

    /**
     * Singleton instances; each test rebuilds the state it needs through setUp and signIn rather
     * than relying on an earlier test.
     */
    private final IntegrationUtility toolkit = IntegrationUtility.getInstance();
    private final TokenHelper tokens = TokenHelper.getInstance();
    private final UserDetailsHelper details = UserDetailsHelper.getInstance();
    private Context context;

    @BeforeClass
    public static void startStandIn() throws Exception {
        XtraStandIn.start();
    }

    @AfterClass
    public static void stopStandIn() {
        XtraStandIn.server.stop();
    }

    @Before
    public void setUp() {
        XtraStandIn.pointToolkitAtStandIn();
        context = RuntimeEnvironment.getApplication();
        // Runs again before every test, so settings changed by one test, as the first does with
        // webshop, fr and the test build type, are reset for the next.
        toolkit.initSdk(context, "xtraapp", "nl", 1, false);
    }

    private void signIn() throws Exception {
        XtraStandIn.signIn(context, LOGON_ID);
    }

    private XtraStandIn.Results requestUserDetails() throws Exception {
        return XtraStandIn.requestUserDetails(context);
    }

    @Test
    public void initSdkStoresTheSettingsAndTheUrlsOfTheBuildType() {
        toolkit.initSdk(context, "webshop", "fr", Constants.TYPE.TYPE_TEST, true);

        assertEquals("webshop", toolkit.getClient(context));
        assertEquals("fr", toolkit.getLanguage(context));
        assertEquals(Constants.TYPE.TYPE_TEST, toolkit.getBuildType(context));
        assertTrue(IntegrationUtility.getLogging(context));
        // Each URL is this root plus a host for the test build type and a path: the data host for
        // the base URL, the auth host with rest for tokens, and the auth host without rest for the
        // login page.
        String root = XtraStandIn.server.url() + "/xtra/";
        assertEquals(root + "data.test.shop.example/data/rest/v1/", toolkit.getBaseUrl(context));
        assertEquals(root + "auth.test.shop.example/auth/rest/v1/", toolkit.getTokenUrl(context));
        assertEquals(root + "auth.test.shop.example/auth/v1/", toolkit.getBaseUrlLogin(context));
    }

    @Test
    public void userDetailsAreFetchedStoredAndReadBack() throws Exception {
        signIn();

        // requestUserDetails waits for details or any error other than 22, so a lone details event
        // means the request succeeded with no error reported on the way.
        assertEquals("[details]", requestUserDetails().events.toString());

        UserProfile profile = details.getUserDetails(context);
        assertEquals("CBH-100234", profile.getCustomer().getCbhId());
        assertEquals("Veldstraat", profile.getCustomer().getAddress().getStreetName());
        assertEquals(LOGON_ID, details.getUsername(context));
        assertTrue(details.isUserLoggedIn(context));
        XtraStandIn.Results async = new XtraStandIn.Results();
        details.getUserDetailsAsync(context, async);
        // The async getter answers only through the listener, so the test pumps the looper until
        // an event arrives; the event carries the stored profile's CBH id.
        XtraStandIn.await(() -> !async.events.isEmpty());
        assertEquals("[profile CBH-100234]", async.events.toString());
    }

    @Test
    public void theSessionIsStoredEncrypted() throws Exception {
        signIn();
        requestUserDetails();
        String accessToken = tokens.getAccessToken(context);

        // Dumps every stored preference as text; neither the token, a profile field nor even the
        // key name accessToken may appear in it.
        String file = context.getSharedPreferences(Constants.sharedPreferenceName, Context.MODE_PRIVATE).getAll().toString();
        assertFalse(file.contains(accessToken));
        assertFalse(file.contains("Veldstraat"));
        assertFalse(file.contains("accessToken"));
        // Confirms a real token was read back, so the absence checks above can't pass on an empty
        // value.
        assertTrue(accessToken.startsWith("at-"));
    }

    @Test
    public void refreshRequestsSaveNewTokens() throws Exception {
        signIn();
        String firstRefresh = tokens.getRefreshToken(context);

        XtraStandIn.Results results = new XtraStandIn.Results();
        toolkit.requestRefreshTokens(context, results);
        XtraStandIn.await(() -> !results.events.isEmpty());
        assertEquals("[refresh]", results.events.toString());
        String secondRefresh = tokens.getRefreshToken(context);
        // Each refresh must yield a new refresh token: first through the listener call, then
        // through the blocking call, which returns true on success.
        assertNotEquals(firstRefresh, secondRefresh);

        assertTrue(toolkit.refreshTokenSynchronous(context));
        assertNotEquals(secondRefresh, tokens.getRefreshToken(context));
    }

    @Test
    public void aDataCallAnswered401IsRefreshedAndRetried() throws Exception {
        signIn();
        // Only the access token is spoiled, so the refresh token still works for the refresh and
        // retry this test expects.
        tokens.saveAccessToken(context, "at-expired");

        XtraStandIn.Results results = requestUserDetails();

        assertTrue(results.events.toString(), results.has("details"));
        assertEquals("CBH-100234", details.getUserDetails(context).getCustomer().getCbhId());
        assertNotEquals("at-expired", tokens.getAccessToken(context));
    }

    @Test
    public void aRefusedRefreshLogsOutWithError23() throws Exception {
        signIn();
        // Both tokens are replaced, so the refresh after the failed data call is refused and the
        // session is expected to be cleared with error 23.
        tokens.saveTokens(context, "at-expired", "rt-unknown");

        XtraStandIn.Results results = requestUserDetails();

        // The recorded event list is the failure message, so an unexpected sequence shows in the
        // report.
        assertTrue(results.events.toString(), results.has("error 23"));
        assertFalse(results.has("details"));
        assertEquals("", tokens.getAccessToken(context));
        assertEquals("", tokens.getRefreshToken(context));
        assertFalse(details.isUserLoggedIn(context));
    }

    @Test
    public void logoutClearsTheTokensAndTheStoredProfile() throws Exception {
        signIn();
        requestUserDetails();

        toolkit.logoutUser(context);

        assertEquals("", tokens.getAccessToken(context));
        assertEquals("", tokens.getRefreshToken(context));
        assertNull(details.getUserDetails(context));
        assertFalse(details.isUserLoggedIn(context));
        XtraStandIn.Results async = new XtraStandIn.Results();
        details.getUserDetailsAsync(context, async);
        XtraStandIn.await(() -> !async.events.isEmpty());
        // After logout no profile is stored, so the async getter answers error 14 instead of a
        // profile.
        assertEquals("[error 14]", async.events.toString());
    }

    @Test
    public void userOptionsAreFetchedAndStored() throws Exception {
        // before sign-in the server refuses them, and the caller hears so
        XtraStandIn.Results refused = new XtraStandIn.Results();
        // Without tokens this request ends in error 13; await fails the test if that doesn't
        // arrive within ten seconds.
        toolkit.requestForUserOptions(context, refused, "nl", "hasAddress");
        XtraStandIn.await(() -> refused.has("error 13"));

        signIn();

        XtraStandIn.Results results = new XtraStandIn.Results();
        toolkit.requestForUserOptions(context, results, "nl", "hasAddress");
        XtraStandIn.await(() -> !results.events.isEmpty());

        // Options are reported through onUserDetails as well, hence the details event.
        assertEquals("[details]", results.events.toString());
        UserOptions options = details.getUserOptions(context);
        assertTrue(options.getHasAddress());
        assertTrue(options.getIsConfirmed());
        assertFalse(options.getIsLegacy());
    }

    @Test
    public void offlineRequestsAnswerError30() throws Exception {
        signIn();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the shadowed connectivity manager reports the device as
        // offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        XtraStandIn.Results results = new XtraStandIn.Results();
        toolkit.requestForUserDetails(context, results, "nl");
        toolkit.requestRefreshTokens(context, results);

        // No looper run or wait happens before this check, so both requests must have answered
        // error 30 before they returned.
        assertEquals("[error 30, error 30]", results.events.toString());
    }
}
