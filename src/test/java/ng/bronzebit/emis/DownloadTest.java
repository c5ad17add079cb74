/*
 * Tests the three ways a download leaves the page. A file URL on the site is enqueued with
 * DownloadManager, carrying the page's cookie and user agent and aimed at Downloads. A package
 * archive is handed to another app. A blob URL, or a site page answered by a file, goes back to
 * the page's script, which sends the bytes through fileBegin, fileChunk and fileEnd. Files built
 * that way are written through MediaStore's Downloads collection and offered in a dialog, while
 * empty or HTML results are refused with a toast and nothing is inserted.
 */
package ng.bronzebit.emis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** J9: site files go to DownloadManager, page-made files come back through the bridge. */
public class DownloadTest extends AppTest {
    static final String REPORT = Config.BASE_URL + "/reports/report.aspx";

    @Test
    public void eachDownloadTakesItsPath() throws Exception {
        start();
        finish(REPORT);
        // Set after the page finishes; the request built for BASE_URL must carry exactly this
        // cookie.
        CookieManager.getInstance().setCookie(Config.BASE_URL, "session=abc");
        DownloadListener listener = shadowOf(web).getDownloadListener();
        listener.onDownloadStart(Config.BASE_URL + "/files/list.pdf", "eMIS-test",
                "attachment; filename=list.pdf", "application/pdf", 10);
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Takes the newest request enqueued, which must carry the cookie and user agent as headers
        // and take its name from Content-Disposition.
        DownloadManager.Request req = shadowOf(dm).getRequest(shadowOf(dm).getRequestCount() - 1);
        assertTrue(shadowOf(req).getRequestHeaders().contains(Pair.create("Cookie", "session=abc")));
        assertTrue(shadowOf(req).getRequestHeaders().contains(Pair.create("User-Agent", "eMIS-test")));
        assertTrue(shadowOf(req).getDestination().toString().endsWith("/Download/list.pdf"));
        assertEquals("Downloading list.pdf - it will be in Downloads.", ShadowToast.getTextOfLatestToast());

        // A package archive is not enqueued; the app starts an activity with the same URL as its
        // data.
        listener.onDownloadStart(Config.BASE_URL + "/App/get.ashx", "eMIS-test", null, "application/vnd.android.package-archive", 10);
        assertEquals(Config.BASE_URL + "/App/get.ashx", shadowOf(app).getNextStartedActivity().getDataString());
        // A blob URL can only be read inside the page, so the app calls the page's __emisBlob hook
        // with it.
        listener.onDownloadStart("blob:" + Config.BASE_URL + "/1234", "eMIS-test", null, "text/plain", 5);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().startsWith("window.__emisBlob&&window.__emisBlob(\"blob:"));
        bridge("posted");
        // A site page reported as a download is not enqueued; the page's __emisRefetch is asked to
        // fetch it again under the name report.txt.
        listener.onDownloadStart(REPORT, "eMIS-test", "attachment; filename=report.txt", "text/plain", 5);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("__emisRefetch(\"report.txt\""));
        // Of the four downloads, only the first reached DownloadManager.
        assertEquals(1, shadowOf(dm).getRequestCount());
    }

    @Test
    public void piecesAreSavedIntoDownloadsAndOffered() throws Exception {
        start();
        finish(REPORT);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // This is the URI the test expects the first insert into Downloads to get. The output
        // stream registered for it collects the bytes written.
        Uri entry = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1");
        shadowOf(app.getContentResolver()).registerOutputStream(entry, saved);
        // fileBegin returns the id that ties the later chunks and the end to this file; the name
        // given contains a slash.
        String id = (String) bridge("fileBegin", "Term 1/2.txt", "text/plain");
        // Chunks arrive as Base64 without line breaks and are appended in order, so "Hello, " then
        // "school" gives "Hello, school".
        bridge("fileChunk", id, Base64.encodeToString("Hello, ".getBytes("UTF-8"), Base64.NO_WRAP));
        bridge("fileChunk", id, Base64.encodeToString("school".getBytes("UTF-8"), Base64.NO_WRAP));
        bridge("fileEnd", id);
        // The save finishes off the main thread, so the test waits for the dialog.
        AlertDialog done = dialog(null);
        assertEquals("Downloaded", shadowOf(done).getTitle().toString());
        assertEquals("Hello, school", saved.toString("UTF-8"));
        // The slash in "Term 1/2.txt" has become a space, so the display name cannot point into a
        // folder.
        assertEquals("Term 1 2.txt", shadowOf(app.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Downloads.DISPLAY_NAME));
        // The positive button opens the saved entry, typed with the file's MIME type.
        tap(done, DialogInterface.BUTTON_POSITIVE);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(entry, open.getData());
        assertEquals("text/plain", open.getType());
    }

    @Test
    public void emptyAndHtmlFilesAreRefused() throws Exception {
        start();
        finish(REPORT);
        // A file with no chunks at all: begin, then end at once.
        bridge("fileEnd", bridge("fileBegin", "empty.txt", "text/plain"));
        assertEquals("The file could not be saved.", ShadowToast.getTextOfLatestToast());
        String id = (String) bridge("fileBegin", "page.html", "text/html");
        bridge("fileChunk", id, Base64.encodeToString("<p>".getBytes("UTF-8"), Base64.NO_WRAP));
        bridge("fileEnd", id);
        // An HTML result gets a different message from an empty one.
        assertEquals("The file could not be prepared. Please try again.", ShadowToast.getTextOfLatestToast());
        // Neither refusal inserted a row.
        assertEquals(0, shadowOf(app.getContentResolver()).getInsertStatements().size());
    }
}
