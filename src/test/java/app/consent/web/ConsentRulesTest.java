/*
 * Checks three helpers on their own: OfflineFileCache mapping URLs to files under its cache
 * directory, CookieParser turning the cookie's groups into JSON, and CookieGroupUpdater rewriting
 * them.
 */
package app.consent.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the consent jobs: cache file naming, and reading and updating the consent cookie's groups. */
@RunWith(RobolectricTestRunner.class)
public class ConsentRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void cacheMirrorsTheUrlPathAndWrapsDataFilesAsScripts() throws Exception {
        OfflineFileCache cache = new OfflineFileCache(context);
        String cacheDir = context.getFilesDir() + "ot_file_cache";

        // A .json URL is stored as a .js file at the same path, and its content assigns the data
        // to window['base name'].
        String data = cache.saveContent("{\"a\":1}", "http://cdn.test/consent/d1/d1.json");
        assertEquals(new File(cacheDir + "/consent/d1/d1.js").getPath(), data);
        assertEquals("window['d1'] = {\"a\":1}", read(data));

        // A path with no extension gets .js added.
        assertEquals(new File(cacheDir + "/geo/location.js").getPath(),
                cache.saveContent("x", "http://cdn.test/geo/location"));
        // Encoded dot segments that would climb out of the cache directory are refused with null.
        assertNull(cache.saveContent("x", "http://cdn.test/a/%2e%2e/%2e%2e/%2e%2e/escaped.js"));
    }

    @Test
    public void groupsAreReadFromTheConsentCookie() throws Exception {
        // The groups value is URL-decoded and each id:flag pair becomes a JSON number; other
        // parameters are ignored.
        assertEquals("{\"C1\":1,\"C2\":0}",
                new CookieParser("datestamp=x&groups=C1%3A1%2CC2%3A0&hosts=").parse().groups);
        // A groups value holding '=' keeps only its first group.
        assertEquals("{\"C1\":1}", new CookieParser("x=1&groups=\"C1:1,C2:0\"=y").parse().groups);
        // With no groups parameter, groups is null.
        assertNull(new CookieParser("datestamp=x").parse().groups);
    }

    @Test
    public void updatingSetsTheNamedGroupAndTheListedOnes() throws Exception {
        // The named group matches case-insensitively. It and each listed group are set, and the
        // result is re-encoded with the other parameters kept.
        assertEquals("a=1&groups=C1%3A1%2CC2%3A1%2CC3%3A1",
                new CookieGroupUpdater("a=1&groups=C1%3A1%2CC2%3A0%2CC3%3A0", new String[]{"C3"}).updateGroup("c2", true));
        assertEquals("groups=C1%3A0%2CC2%3A0",
                new CookieGroupUpdater("groups=C1%3A1%2CC2%3A0", new String[0]).updateGroup("C1", false));
        // Without a groups parameter there is nothing to update, so null comes back.
        assertNull(new CookieGroupUpdater("a=1", new String[0]).updateGroup("C1", true));
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }
}
