/*
 * Tests how the app's WebViewClient routes link loads: false from shouldOverrideUrlLoading lets
 * the WebView load the link, and true means the app took it. Pages on the site's host, with or
 * without www, and plain https pages of other hosts stay in the view. Chat, phone and the app
 * download link are started as ACTION_VIEW, and intent: URLs keep their package or fall back to
 * their browser_fallback_url.
 */
package ng.bronzebit.emis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** J3: route() keeps the site's pages in the view and sends the rest to other apps. */
public class LinksTest extends AppTest {
    boolean follow(String url) {
        // Returns true when the app handled the link itself and the WebView must not load it.
        return client().shouldOverrideUrlLoading(web, url);
    }

    @Test
    public void siteStaysAndOtherAppsOpenTheRest() {
        start();
        assertFalse(follow("https://www." + Config.HOST + "/staff/home.aspx"));
        // Another https host is not sent out either; it loads in the view.
        assertFalse(follow("https://example.org/page"));
        for (String out : new String[]{"https://wa.me/2348000000000", "tel:+2348000000000",
                Config.BASE_URL + "/App/get.ashx"}) {
            assertTrue(out, follow(out));
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(out, started.getDataString());
        }
        assertTrue(follow("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
        assertEquals("com.example.scanner", shadowOf(app).getNextStartedActivity().getPackage());
    }

    @Test
    public void noAppGivesFallbackOrMessage() {
        start();
        // With checkActivities on, starting an activity that nothing resolves fails, as on a phone
        // without the app.
        shadowOf(app.getApplication()).checkActivities(true);
        assertTrue(follow("intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Fexample.org%2Fscan;end"));
        assertEquals("https://example.org/scan", shadowOf(web).getLastLoadedUrl());
        // mailto has no fallback, so only a toast is left.
        assertTrue(follow("mailto:office@example.org"));
        assertEquals("No app on this phone can open that link.", ShadowToast.getTextOfLatestToast());
    }
}
