package be.garmevik.toolkit;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import be.garmevik.toolkit.util.IntegrationUtility;
import be.garmevik.toolkit.util.TokenHelper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

/**
 * The stand-in server for the toolkit's tests, and the listener that records what the toolkit
 * answers.
 */
public final class XtraStandIn {

    static StubServer server;

    static void start() throws Exception {
        server = StubServer.start();
    }

    /** Points the toolkit's hosts at the stand-in. */
    static void pointToolkitAtStandIn() {
        IntegrationUtility.serverRoot = server.url() + "/xtra/";
    }

    /**
     * Posts the login form as the login page does and returns where the stand-in sends the web
     * view next: the finished page carrying the tokens, or the fault page.
     */
    public static String postLoginForm(String loginUrl, String logonId) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(loginUrl).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("logonId=" + logonId).getBytes(StandardCharsets.UTF_8));
        }
        connection.getResponseCode();
        return new URL(connection.getURL(), connection.getHeaderField("Location")).toString();
    }

    /** Signs in on the stand-in and saves the tokens as the login page's URL hands them over. */
    static void signIn(Context context, String logonId) throws Exception {
        String login = IntegrationUtility.getInstance().getBaseUrlLogin(context) + "nl/customer/logon?client=xtraapp";
        Matcher tokens = Pattern.compile("accessToken:(.*),refreshToken:(.*)}").matcher(postLoginForm(login, logonId));
        if (!tokens.find()) {
            fail("not signed in");
        }
        TokenHelper.getInstance().saveTokens(context, tokens.group(1), tokens.group(2));
    }

    /** Fetches and stores the signed-in customer's profile. */
    static Results requestUserDetails(Context context) throws Exception {
        Results results = new Results();
        IntegrationUtility.getInstance().requestForUserDetails(context, results, "nl");
        await(() -> results.has("details") || results.events.stream().anyMatch(e -> e.startsWith("error") && !e.equals("error 22")));
        return results;
    }

    /** Runs the main looper until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** Records each answer of the toolkit's listeners: "details", "refresh", "profile" or "error N". */
    static class Results implements IntegrationUtility.UserDetailsResultListener,
            IntegrationUtility.RefreshResultListener, IntegrationUtility.GetUserDetailsListener {
        final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        public void onUserDetails() {
            events.add("details");
        }

        @Override
        public void onRefreshComplete() {
            events.add("refresh");
        }

        @Override
        public void onUserDetails(be.garmevik.toolkit.util.Objects.UserProfile userProfile) {
            events.add("profile " + userProfile.getCustomer().getCbhId());
        }

        @Override
        public void onError(int errorCode) {
            events.add("error " + errorCode);
        }

        boolean has(String event) {
            return events.contains(event);
        }
    }

    private XtraStandIn() {
    }
}
