/*
 * Drives load errors through the app's WebViewClient by hand. Each test loads a page, pushes
 * history as the WebView would, then reports the error. A network error swaps in the bundled
 * offline page: Back skips over it, and its emis-app:retry link loads the failed URL again. An
 * ERR_CACHE_MISS on a POST answer loads that URL again. After recreation, the app's version path
 * and another host both give way to the start page.
 */
package ng.bronzebit.emis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceError;

import org.junit.Test;

/** J5 and J6: the offline page with its retry link, Back over it, and the page restored. */
public class OfflineTest extends AppTest {
    /**
     * The offline page ships in the app's assets.
     */
    static final String OFFLINE = "file:///android_asset/offline.html";

    @Test
    public void networkErrorShowsOfflinePageWhoseLinkReloadsAndBackStepsOver() {
        start();
        String first = Config.BASE_URL + Config.START_PATH, failed = Config.BASE_URL + "/staff/home.aspx";
        finish(first);
        web.loadUrl(failed);
        shadowOf(web).pushEntryToHistory(failed);
        // The error object is null; a main-frame request failing is enough to bring the offline
        // page.
        client().onReceivedError(web, request(failed, "GET"), null);
        assertEquals(OFFLINE, shadowOf(web).getLastLoadedUrl());
        shadowOf(web).pushEntryToHistory(OFFLINE);
        client().onPageFinished(web, OFFLINE);
        // Back goes past the offline page and the failed entry to the first page, and the activity
        // stays open.
        app.onBackPressed();
        assertEquals(first, web.getUrl());
        assertFalse(app.isFinishing());
        // The app takes the retry link itself and loads the failed URL again.
        assertTrue(client().shouldOverrideUrlLoading(web, "emis-app:retry"));
        assertEquals(failed, shadowOf(web).getLastLoadedUrl());
        // With nothing left to go back to, Back finishes the activity.
        app.onBackPressed();
        assertTrue(app.isFinishing());
    }

    @Test
    public void cacheMissOfAFormAnswerIsLoadedAgainAndBackStepsOverThePost() {
        start();
        String first = Config.BASE_URL + Config.START_PATH, form = Config.BASE_URL + "/reports/report.aspx";
        finish(first);
        shadowOf(web).pushEntryToHistory(form);
        // The description carries net::ERR_CACHE_MISS for a POST, the case this test drives.
        client().onReceivedError(web, request(form, "POST"), new WebResourceError() {
            public int getErrorCode() { return -1; }
            public CharSequence getDescription() { return "net::ERR_CACHE_MISS"; }
        });
        // The same URL is loaded again, as a GET, since loadUrl sends no body.
        assertEquals(form, shadowOf(web).getLastLoadedUrl());
        finish(form);
        // Back then reaches the first page rather than the posted form.
        app.onBackPressed();
        assertEquals(first, web.getUrl());
    }

    @Test
    public void recreationLoadsSitePagesOnlyElseTheStartPage() {
        start();
        for (String url : new String[]{Config.BASE_URL + "/App/version.ashx", "https://example.org/page.aspx"}) {
            finish(url);
            // recreate() makes a new activity and WebView, so found() must refresh app and web
            // before checking.
            controller.recreate();
            found();
            assertEquals(Config.BASE_URL + Config.START_PATH, shadowOf(web).getLastLoadedUrl());
        }
    }
}
