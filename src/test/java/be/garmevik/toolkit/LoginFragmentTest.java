package be.garmevik.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import be.garmevik.toolkit.util.TokenHelper;
import be.garmevik.toolkit.util.XtraError;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The web login: the page itself is the renderer's part, so the test posts its form to the
 * stand-in and hands the web view client the page the browser would finish on.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

    private XtraHostActivity host;
    private WebView webView;
    private WebViewClient client;

    @BeforeClass
    public static void startStandIn() throws Exception {
        XtraStandIn.start();
    }

    @AfterClass
    public static void stopStandIn() {
        XtraStandIn.server.stop();
    }

    @Before
    public void openLogin() {
        XtraStandIn.pointToolkitAtStandIn();
        // setup() takes the activity through create, start and resume, so its container view
        // exists before the fragment is added.
        host = Robolectric.buildActivity(XtraHostActivity.class).setup().get();
        LoginFragment fragment = LoginFragment.newInstance("xtraapp", "nl", 1, false);
        // commitNow adds the fragment synchronously, so its web view and client can be read on the
        // next lines.
        host.getSupportFragmentManager().beginTransaction().add(XtraHostActivity.CONTAINER, fragment).commitNow();
        webView = fragment.getWebView();
        // The shadow keeps the client the fragment set on the web view, which lets the test call
        // its callbacks directly.
        client = shadowOf(webView).getWebViewClient();
    }

    private String loginUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void finishedLoginSavesTheTokensAndTellsTheHost() throws Exception {
        assertEquals(XtraStandIn.server.url() + "/xtra/auth.syst.shop.example/auth/v1/nl/customer/logon?client=xtraapp", loginUrl());

        String finished = XtraStandIn.postLoginForm(loginUrl(), "an.peeters@example.com");
        client.onPageFinished(webView, finished);

        assertEquals("[loginComplete]", host.events.toString());
        String accessToken = TokenHelper.getInstance().getAccessToken(host);
        String refreshToken = TokenHelper.getInstance().getRefreshToken(host);
        // Each saved token must equal the text between its marker and the next delimiter in the
        // finished URL, e.g. accessToken:at-… up to the comma.
        assertTrue(accessToken.startsWith("at-") && finished.contains("accessToken:" + accessToken + ","));
        assertTrue(refreshToken.startsWith("rt-") && finished.contains("refreshToken:" + refreshToken + "}"));
    }

    @Test
    public void faultPagesAndBadTokensReachTheHostAsErrors() throws Exception {
        String fault = XtraStandIn.postLoginForm(loginUrl(), "nobody@example.com");
        String base = XtraStandIn.server.url() + "/xtra/auth.syst.shop.example/auth/v1/nl/customer/logon";
        client.onPageFinished(webView, fault);
        client.onPageFinished(webView, base + "?error=true");
        client.onPageFinished(webView, base + "/done?{accessToken:at-1}");
        client.onPageFinished(webView, base + "/done?{accessToken:'',refreshToken:''}");
        client.onPageFinished(webView, base + "?client=xtraapp");

        List<Integer> types = new ArrayList<>();
        for (XtraError error : host.errors) {
            types.add(error.getType());
        }
        // One error per page, in the order handed over: the fault page gives 1, ?error=true gives
        // 7, a URL without a refresh token gives 2, empty tokens give 3 and the bare login URL
        // gives 6.
        assertEquals("[1, 7, 2, 3, 6]", types.toString());
        XtraError faultError = host.errors.get(0);
        assertEquals("unknown_customer", faultError.getFaultError().getReason());
        assertEquals("xtraapp", faultError.getFaultError().getClient());
        assertEquals("nobody@example.com", faultError.getFaultError().getFrom());
        // None of these pages counts as a finished login, and no token was saved.
        assertTrue(host.events.isEmpty());
        assertEquals("", TokenHelper.getInstance().getAccessToken(host));

        // a login fragment made without its arguments has no URL to load
        host.getSupportFragmentManager().beginTransaction().add(XtraHostActivity.CONTAINER, new LoginFragment()).commitNow();
        // The fragment added without arguments reports through the same host, so its error is the
        // last one appended, with type 0.
        assertEquals(0, host.errors.get(host.errors.size() - 1).getType());
    }
}
