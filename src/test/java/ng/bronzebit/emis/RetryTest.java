/*
 * Tests timed retries after HTTP errors on the main frame. fails() reports a 503 and then the
 * error page's finish. retriedAfter() moves the view to a "#waiting" URL and steps the looper
 * clock, so a retry shows up as the plain URL coming back exactly at the delay. A failing first
 * page is retried after 900 ms and then 2500 ms, and a third failure loads the site root and
 * clears history. A later page is retried once, a second failure then is not retried at 900 ms,
 * and POSTs and other hosts are not retried. A restored page that fails loads the start page.
 */
package ng.bronzebit.emis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import org.junit.Test;

/** J4: HTTP errors of site pages are retried on a timer. */
public class RetryTest extends AppTest {
    /** The page answers 503, and its error page finishes loading. */
    void fails(String url, String method) {
        // The response carries only a status and a reason.
        client().onReceivedHttpError(web, request(url, method),
                new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null));
        client().onPageFinished(web, url);
        idle();
    }

    /** Whether a retry of the page, kept on view under a fragment, comes after ms and not before. */
    boolean retriedAfter(String url, long ms) {
        // Marks the view, so any later load shows up as a change of the last URL.
        web.loadUrl(url + "#waiting");
        // One millisecond short of the delay, nothing may have loaded yet.
        later(ms - 1);
        if (!shadowOf(web).getLastLoadedUrl().endsWith("#waiting")) return false;
        later(1);
        // The plain page URL, without the fragment, means the retry came on time.
        return url.equals(shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void firstLoadIsRetriedTwiceThenTheSiteRootIsLoaded() {
        start();
        String first = Config.BASE_URL + Config.START_PATH;
        fails(first, "GET");
        // The first wait is 900 ms and the second 2500 ms.
        assertTrue(retriedAfter(first, 900));
        fails(first, "GET");
        assertTrue(retriedAfter(first, 2500));
        fails(first, "GET");
        // A third failure gives up on the start path and loads the site root at once.
        assertEquals(Config.BASE_URL + "/", shadowOf(web).getLastLoadedUrl());
        client().onPageFinished(web, Config.BASE_URL + "/");
        // History is cleared once the root has finished.
        assertTrue(shadowOf(web).wasClearHistoryCalled());
    }

    @Test
    public void laterPageOnceAMinuteAndNeverPostsOrOtherHosts() {
        start();
        finish(Config.BASE_URL + Config.START_PATH);
        String page = Config.BASE_URL + "/staff/home.aspx";
        fails(page, "GET");
        assertTrue(retriedAfter(page, 900));
        fails(page, "GET");
        // A second failure soon after is not retried at 900 ms.
        assertFalse(retriedAfter(page, 900));
        String form = Config.BASE_URL + "/reports/report.aspx";
        fails(form, "POST");
        // A POST answer is not retried.
        assertFalse(retriedAfter(form, 900));
        fails("https://example.org/page.aspx", "GET");
        // Neither is a page on another host.
        assertFalse(retriedAfter("https://example.org/page.aspx", 900));
    }

    @Test
    public void restoredPageThatFailsGivesWayToTheStartPage() {
        start();
        String page = Config.BASE_URL + "/staff/home.aspx";
        finish(page);
        controller.recreate();
        found();
        // Recreation loads the site page that was on view again.
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        fails(page, "GET");
        // Its failure brings the start page at once, not a timed retry.
        assertEquals(Config.BASE_URL + Config.START_PATH, shadowOf(web).getLastLoadedUrl());
    }
}
