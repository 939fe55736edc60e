/*
 * Robolectric tests that run Resolver against a local StubServer over HTTPS, plus parsing checks
 * on ResolvedContent. Each resolving test builds a Resolver whose callbacks only store their
 * argument in the resolved or error field, starts it, submits one payload and pumps the main
 * looper until one of those fields is set or ten seconds pass. A test that resolves twice must
 * release the resolver and null the field set last, or the wait would return at once.
 */
package com.talbemex.dms.resolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.payload.Payload;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ResolverTest {

    static final String USER = "jalvitia-media";
    static final String PASSWORD = "stand-in-media-secret";

    private StubServer server;
    private Resolver resolver;
    private ResolvedContent resolved;
    private Resolver.ResolveError error;

    @Before
    public void startTheServer() throws Exception {
        Robolectric.setupContentProvider(SdkInitProvider.class);
        server = StubServer.start();
    }

    @After
    public void stopTheServer() {
        // Null when a test never resolved, such as the ResolvedContent parsing test.
        if (resolver != null) {
            resolver.release();
        }
        server.stop();
    }

    private void resolve(String user, String password, String payload) {
        // A new resolver on every call, so a test must release the previous one first; the service
        // URL is the stub server's HTTPS base with /talbemex appended.
        resolver = new Resolver(user, password, false, server.httpsUrl() + "/talbemex") {
            @Override
            public void onPayloadResolved(ResolvedContent content) {
                resolved = content;
            }

            @Override
            public void onError(Payload payload, ResolveError resolveError) {
                error = resolveError;
            }
        };
        resolveAgain(payload);
    }

    private void resolveAgain(String payload) {
        resolver.start();
        resolver.resolve(new Payload(payload));
        long end = System.currentTimeMillis() + 10000;
        // Ends on a result, an error or the ten-second deadline; a timeout is not reported here
        // and shows up as a failed assertion or a NullPointerException in the test.
        while (resolved == null && error == null && System.currentTimeMillis() < end) {
            // Runs tasks posted to the main looper, which Robolectric holds until idled, so
            // callbacks posted there can set the fields; the yield gives other threads a turn.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    @Test
    public void anEanPayloadResolvesThroughTheResolverService() {
        resolve(USER, PASSWORD, "ISO.EAN13.v1.0.4006381333931");

        assertNull(error);
        ContentItem item = resolved.getContentItems().get(0);
        assertEquals("Fine liner 0.4 mm", item.getTitle());
        assertEquals("Black, pack of 10", item.getSubTitle());
        assertEquals("https://127.0.0.1/media/fineliner", item.getContent());
        assertEquals("ISO.EAN13.v1.0.4006381333931", item.getPayload());
        assertEquals("stand-in-1", resolved.getCorrelationKey());
        assertEquals("Linea", resolved.getProductDetail().getBrand());
    }

    @Test
    public void aQrPayloadResolvesLocally() {
        // With the server down and made-up credentials, these QR payloads can only succeed by
        // resolving on the device.
        server.stop();
        resolve("nobody", "nothing", "ISO.QRCODE.v1.0.https://example.com/offer");
        ContentItem web = resolved.getContentItems().get(0);
        assertEquals("https://example.com/offer", web.getTitle());
        assertEquals("https://example.com/offer", web.getContent());
        assertTrue(web.isSynthesizedContent());

        resolver.release();
        // Cleared so the wait loop waits for the new result instead of returning on the old one.
        resolved = null;
        resolve("nobody", "nothing", "ISO.QRCODE.v1.0.tea & cake");
        // Text that is not a URL becomes a shopping search: the spaces become + and the ampersand
        // %26.
        assertEquals("https://www.google.com/search?q=tea+%26+cake&tbm=shop", resolved.getContentItems().get(0).getContent());

        // started again after release, as its documentation expects
        resolver.release();
        resolved = null;
        resolveAgain("ISO.QRCODE.v1.0.https://example.com/offer");
        assertEquals("https://example.com/offer", resolved.getContentItems().get(0).getContent());
    }

    @Test
    public void wrongCredentialsAreRefused() {
        resolve(USER, "guess", "ISO.EAN13.v1.0.4006381333931");
        assertEquals(Resolver.ResolveError.Error_Invalid_Credentials, error);

        resolver.release();
        error = null;
        resolve(Resolver.DEFAULT_USERNAME, Resolver.DEFAULT_PASSWORD, "ISO.EAN13.v1.0.4006381333931");
        // The default credentials give their own error, distinct from wrong ones, and no result
        // arrives.
        assertEquals(Resolver.ResolveError.Error_Default_Credentials, error);
        assertNull(resolved);
    }

    @Test
    public void anUnknownPayloadResolvesToInactiveContent() {
        // A payload the service does not know still gives a result rather than an error.
        resolve(USER, PASSWORD, "KE.WOM1.v7.0.00FFFF01");
        assertTrue(resolved.getContentItems().get(0).isInactiveContent());
        assertFalse(resolved.isProductDetailAvailable());
    }

    @Test
    public void theResponseNeedsPayoffsAndPutsSmartLabelsFirst() throws Exception {
        Payload payload = new Payload("ISO.UPCA.v1.0.036000291452");
        // Each must be refused: no Payoffs, an empty Payoffs array, no PayloadPath, and text that
        // is not JSON.
        for (String json : new String[]{
                "{\"Result\":\"OK\",\"PayloadPath\":\"ISO.UPCA.v1.0.303336\"}",
                "{\"Result\":\"OK\",\"PayloadPath\":\"ISO.UPCA.v1.0.303336\",\"Payoffs\":[]}",
                "{\"Result\":\"OK\",\"Payoffs\":[{\"Title\":\"A\"}]}",
                "not json"}) {
            try {
                new ResolvedContent(payload, json);
                // Reached only if the constructor accepted the input, which becomes the failure
                // message.
                fail(json);
            } catch (ResolvedContentException expected) {
            }
        }

        // Payoffs arrive as A, SmartLabel, B; the checks expect the SmartLabel one moved first and
        // the rest kept in order.
        ResolvedContent content = new ResolvedContent(payload, "{\"Result\":\"OK\",\"PayloadPath\":\"ISO.UPCA.v1.0.303336\","
                + "\"Payoffs\":[{\"Title\":\"A\"},{\"Title\":\"SmartLabel\",\"Content\":\"s\"},{\"Description\":\"B\"}]}");
        List<ContentItem> items = content.getContentItems();
        assertEquals(ContentItem.Category.SmartLabel, items.get(0).getCategory());
        assertEquals("Smart Label", items.get(0).getTitle());
        assertTrue(new com.talbemex.dms.imported.CpmBase(items.get(0).getPayload()).isObscured());
        assertEquals("A", items.get(1).getTitle());
        // This payoff has only a Description, and its title comes out as that text.
        assertEquals("B", items.get(2).getTitle());
        assertEquals("ISO.UPCA.v1.0.036", items.get(1).getPayload());
        assertNotNull(content.getContentItemsForCategory(ContentItem.Category.Default));
        assertFalse(items.get(1).isInactiveContent());
    }
}
