/*
 * Shows the web portal in a full-screen WebView, with a native splash over it, a thin progress bar
 * on top and a background version check that can force an update. Every navigation passes through
 * route(), which keeps the site's own pages in the view and sends other links to other apps. HTTP
 * errors are retried on a timer, and network errors swap in a bundled offline page whose
 * back-stack entries backStep() steps over. A script from the assets is injected into each site
 * page and calls back through Bridge to report form posts and sign-ins, send files in Base64
 * pieces and ask for saved sign-ins, which are kept in preferences sealed with an Android keystore
 * AES/GCM key. File choosers, camera, location and storage requests wait in single pending fields
 * until onActivityResult or onRequestPermissionsResult answers them.
 */
package ng.bronzebit.emis;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All fields are read and written on the main thread, apart from the volatile ones and the
 * incoming map that the Bridge methods touch from the WebView's own thread.
 */
public class MainActivity extends Activity {

    /**
     * Base address with no trailing slash; the start page, retries, version check and update link
     * are all built by appending a path that begins with "/".
     */
    private static final String EMIS = Config.BASE_URL;
    /**
     * Build number sent to the version check and compared with the reply's "min" and "latest" in
     * onVersion.
     */
    private static final int APP_CODE = Config.VERSION_CODE;
    private static final String APP_VERSION = Config.VERSION_NAME;

    /**
     * REQ_FILE matches the chooser result in onActivityResult; the other codes tell permission
     * answers apart in onRequestPermissionsResult.
     */
    private static final int REQ_FILE = 11;
    private static final int REQ_GEO = 21;
    private static final int REQ_CAMERA = 22;
    private static final int REQ_STORAGE = 23;
    private static final int REQ_CAMERA_PICK = 24;

    private static final long CHECK_EVERY_MS = 20 * 60 * 1000L;   // check for updates this often
    private static final long MAX_FILE = 200L * 1024 * 1024;      // largest file the app will save

    private WebView web;
    private ProgressBar bar;
    private View cover;            // native splash, drawn over the page until eMIS is ready
    private boolean firstDone;     // the first eMIS page has finished loading
    private int firstTries;        // retries of the first load
    private boolean clearHistoryNext;  // empty the back stack once the next page has finished
    /**
     * Bridge calls and background threads post through this to reach the views and the
     * non-volatile fields.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Answered with null before a newer request replaces it, and cleared once onActivityResult
     * hands back the chosen files.
     */
    private ValueCallback<Uri[]> fileCallback;   // waiting file request from the page
    private Uri cameraUri;                       // where a photo taken for that request goes
    private FileChooserParams pendingChooser;    // file request waiting for the camera permission
    private String geoOrigin;                    // waiting location request
    private GeolocationPermissions.Callback geoCallback;
    private PermissionRequest pendingMedia;      // waiting camera request
    /**
     * One slot only; Downloads overwrites it, while saveFile gives up on a new file when it is
     * already taken.
     */
    private Runnable pendingDownload;            // download waiting for storage permission
    private File pendingPart;                    // part file of a saveFile waiting there
    /**
     * Set when a delayed retry is scheduled and cleared when it runs; while it is set,
     * onPageFinished ignores the error page that shares its page key.
     */
    private String retrying;                     // URL being retried after an HTTP error
    /**
     * Keyed by pageKey, with the time of the last retry in milliseconds; read only for pages after
     * the first has loaded.
     */
    private final HashMap<String, Long> retried = new HashMap<String, Long>();  // last retry of each page

    // The last page that failed to load, for the offline page's retry link.
    private String failedUrl;

    /**
     * Cleared by the first HTTP error of the first load, so the fallback to the start page happens
     * once.
     */
    private boolean restoredFirst; // the first eMIS load is a restored page, not the start page

    // URLs that have failed this session, by page. Used to step the back
    // stack clear of failed pages.
    private final HashSet<String> failedPages = new HashSet<String>();
    // The page of the last form answer that a cache miss loaded again; backStep steps over its
    // post entry, which sits just below the reload.
    private String missedPage;

    // Updates. When the server's minimum version is above this app's, the
    // update notice is shown again each time the app comes back.
    private boolean updateRequired;
    /**
     * Lasts only as long as this activity instance, so the optional notice can appear again after
     * the activity is recreated.
     */
    private boolean offeredUpdate;   // the optional notice has been shown once already
    /**
     * Filled by onVersion and read by showUpdate; empty until a reply arrives, which gives the
     * dialog its generic wording.
     */
    private String updateUrl = "";
    private String updateName = "";
    private String updateNotes = "";

    /**
     * Set when a check starts rather than when it answers, so a failed check also waits
     * CHECK_EVERY_MS before onResume asks again.
     */
    private long lastCheck;          // when the version was last asked
    private AlertDialog updateDialog;

    /**
     * Kept so that showLoginDialog shows one sign-in dialog at a time and onDestroy can dismiss
     * it.
     */
    private AlertDialog loginDialog;   // the save / pick sign-in question

    // Files are handed to the app one message at a time through this, and
    // assembled into a file in the app's cache.
    private static class Pending {
        /**
         * Open stream to the part file, or null when fileBegin could not create it; failed is then
         * set from the start and size counts the decoded bytes written so far.
         */
        OutputStream out;
        File part;
        String name, mime;
        long size;
        boolean failed;
    }
    /**
     * Keyed by the id that fileBegin returns; shared between bridge calls, so every access holds
     * its lock.
     */
    private final Map<String, Pending> incoming = new HashMap<String, Pending>();

    /**
     * Builds the view stack, sets up the WebView, loads the restored or the start page, schedules
     * the latest time the splash comes down and starts the first version check.
     */
    @SuppressWarnings("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        // A FrameLayout with the brand-coloured splash drawn over the page
        // until eMIS has answered.
        FrameLayout root = new FrameLayout(this);
        // White shows while the WebView is still empty once the splash has faded.
        root.setBackgroundColor(0xFFFFFFFF);

        web = new WebView(this);
        root.addView(web, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Three-dp bar pinned to the top over the page; hidden until onPageStarted shows it.
        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setIndeterminate(false);
        bar.setProgressTintList(ColorStateList.valueOf(0xFFD6A828));
        bar.setVisibility(View.GONE);
        root.addView(bar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(3), Gravity.TOP));

        // Added last, so it sits above both the page and the progress bar.
        cover = buildCover();
        root.addView(cover, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // Runs before any page can call fileBegin, so only part files left by an earlier run can
        // be deleted.
        clearParts();
        setUpWeb();

        // When the system recreates the activity, the eMIS page it last showed
        // is loaded again; otherwise the start page.
        String restore = state == null ? null : state.getString("url");
        // A saved URL is reused only when it is https, on one of the site's hosts and a page
        // rather than a handler: a path ending in ".aspx" or "/" passes, one ending in ".ashx"
        // does not.
        boolean restored;
        try {
            // Uri.parse can fail on a malformed string, and the catch then falls back to the start
            // page.
            restored = restore != null && restore.startsWith("https://")
                    && isOurs(Uri.parse(restore).getHost()) && isPage(restore);
        } catch (Exception e) {
            restored = false;
        }
        // Lets onReceivedHttpError give way to the start page at once if the restored page fails.
        restoredFirst = restored;
        web.loadUrl(restored ? restore : EMIS + Config.START_PATH);

        // The cover comes down after twelve seconds at the latest.
        ui.postDelayed(new Runnable() { public void run() { hideCover(); } }, 12000);

        // Besides asking the server, this stamps lastCheck, which onResume measures from.
        checkVersion();
    }

    /**
     * Every return re-shows a required update, and the version is asked again when more than 20
     * minutes (1,200,000 ms) have passed since the last check; after 19 minutes nothing is asked.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (web != null) web.onResume();
        if (updateRequired) showUpdate(true);
        // Ask again when coming back after a while.
        if (System.currentTimeMillis() - lastCheck > CHECK_EVERY_MS) checkVersion();
    }

    @Override
    protected void onPause() {
        if (web != null) web.onPause();
        // Flushes cookies to storage so that the session set by the pages survives if the process
        // is killed while paused.
        try { CookieManager.getInstance().flush(); } catch (Exception ignored) { }
        super.onPause();
    }

    // Remember the page on screen, if it is an https page.
    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // web is null once onDestroy has run.
        if (web != null) {
            String url = web.getUrl();
            // The offline page (a file: URL) and any http page are left out, so recreation after
            // them starts at the start page.
            if (url != null && url.startsWith("https://")) state.putString("url", url);
        }
    }

    @Override
    protected void onDestroy() {
        // A dialog still on screen would otherwise leak this activity's window.
        if (updateDialog != null && updateDialog.isShowing()) updateDialog.dismiss();
        // Both dialogs are closed here because they hold this activity's window.
        if (loginDialog != null && loginDialog.isShowing()) loginDialog.dismiss();
        // Drops the password held in memory from a just-submitted sign-in.
        clearPending();
        if (web != null) {
            // Stops loading and detaches the view before destroying it, and sets web to null so
            // posted runnables that check web return early.
            web.stopLoading();
            ((ViewGroup) web.getParent()).removeView(web);
            web.destroy();
            web = null;
        }
        // Transfers that the page left unfinished are closed and their part files deleted.
        synchronized (incoming) {
            for (Pending p : incoming.values()) {
                try { if (p.out != null) p.out.close(); } catch (Exception ignored) { }
                if (p.part != null) p.part.delete();
            }
            incoming.clear();
        }
        super.onDestroy();
    }

    // Back steps through the page history, skipping the offline page and the
    // failed pages it stood for; the app closes when there is nowhere to go back to.
    @Override
    public void onBackPressed() {
        // backStep gives 0 or a negative step count, and 0 goes to the default back action, which
        // closes the activity.
        int moves = web == null ? 0 : backStep();
        if (moves < 0) {
            web.goBackOrForward(moves);
        } else {
            super.onBackPressed();
        }
    }

    // 0 means close the app; a negative number means move back that many steps.
    private int backStep() {
        // Starts at the entry just before the current one and moves further back past offline
        // pages and the failed pages recorded with them. Example: with [A, B failed, offline, C]
        // and C current, i starts at 2, the offline entry takes it to 1, B to 0, and the result is
        // 0 - 3 = -3, straight back to A.
        try {
            WebBackForwardList list = web.copyBackForwardList();
            int i = list.getCurrentIndex() - 1;
            // Leaving the offline page, step over the failed page it stood for.
            String current = web.getUrl();
            // When the offline page itself is current, its failed page sits just below it: with
            // [A, B failed, offline] current at 2, i drops from 1 to 0 and the result is -2.
            if (current != null && current.startsWith("file:")
                    && i >= 0 && failedAt(list, i)) i--;
            // Leaving a form answer that a cache miss loaded again, step over its post entry.
            if (current != null && i >= 0 && urlAt(list, i) != null
                    && pageKey(current).equals(missedPage) && missedPage.equals(pageKey(urlAt(list, i)))) i--;
            while (i >= 0 && offlineAt(list, i)) {
                i--;                                    // back over the offline page
                if (i >= 0 && failedAt(list, i)) i--;   // and over the failed address it left
            }
            // i below zero means only skipped entries remain, so 0 is returned and the app closes.
            if (i >= 0) return i - list.getCurrentIndex();
        } catch (Exception ignored) {
            // If the history list cannot be read, a plain single step back is used when one is
            // possible.
            if (web.canGoBack()) return -1;
        }
        return 0;
    }

    /**
     * Null when the index holds no item, which offlineAt treats as a page to skip.
     */
    private static String urlAt(WebBackForwardList list, int i) {
        WebHistoryItem item = list.getItemAtIndex(i);
        return item == null ? null : item.getUrl();
    }

    // A page the app itself put on the stack, or no page at all.
    private static boolean offlineAt(WebBackForwardList list, int i) {
        // Missing entries count as offline ones so that backStep moves past them too.
        String url = urlAt(list, i);
        return url == null || url.startsWith("file:");
    }

    /**
     * Compares by pageKey, so fragment and trailing-slash variants of a failed URL match as well.
     */
    private boolean failedAt(WebBackForwardList list, int i) {
        String url = urlAt(list, i);
        return url != null && failedPages.contains(pageKey(url));
    }

    /**
     * Normalises a URL for comparison: the fragment goes, trailing slashes go and the rest is
     * lower-cased, while the query stays. Example: ".../Home/#top" and ".../home" give the same
     * key.
     */
    private static String pageKey(String url) {
        // stripFragment cuts at the first '#', so everything after it is ignored.
        String u = stripFragment(url);
        while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        // Locale.US keeps lower-casing the same on every device language.
        return u.toLowerCase(Locale.US);
    }

    /**
     * Builds the splash view: the mark, two lines of text and a spinner, stacked and centred on
     * the brand colour.
     */
    private View buildCover() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(getResources().getColor(R.color.brand_dark));
        // Being clickable, the splash takes the touches, so taps do not reach the page underneath
        // while it is shown.
        box.setClickable(true);      // swallow taps while it is up

        ImageView mark = new ImageView(this);
        mark.setImageResource(R.drawable.splash_mark);
        mark.setScaleType(ImageView.ScaleType.FIT_CENTER);
        box.addView(mark, new LinearLayout.LayoutParams(dp(170), dp(170)));

        TextView words = new TextView(this);
        words.setText(Config.STATE_NAME + "\nEducation Management Information System");
        words.setTextColor(0xDCFFFFFF);
        words.setGravity(Gravity.CENTER);
        words.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        words.setLineSpacing(0, 1.2f);
        LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        wp.topMargin = dp(8);
        box.addView(words, wp);

        ProgressBar spin = new ProgressBar(this);
        spin.setIndeterminateTintList(ColorStateList.valueOf(0xC8FFFFFF));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(dp(28), dp(28));
        sp.topMargin = dp(26);
        box.addView(spin, sp);
        return box;
    }

    /**
     * Called from onCreate's timer, onPageFinished and showOffline; whichever comes first fades
     * the splash out over 220 ms, and later calls return once it is GONE.
     */
    private void hideCover() {
        if (cover == null || cover.getVisibility() != View.VISIBLE) return;
        final View c = cover;
        // The view is captured in a final local so that the end action hides the same view the
        // animation ran on.
        c.animate().alpha(0f).setDuration(220).withEndAction(new Runnable() {
            public void run() { c.setVisibility(View.GONE); }
        });
    }

    /**
     * Turns on what the portal's pages need, adds the app's marker to the user agent, allows
     * cookies and installs the bridge and the three client objects.
     */
    @SuppressWarnings("SetJavaScriptEnabled")
    private void setUpWeb() {
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);       // eMIS is built from it
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setAllowFileAccess(false);        // the offline page is a bundled asset, never opened from storage
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setGeolocationEnabled(true);
        // An https page may not load any http resource.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // With multiple windows off, links and scripts that ask for a new window load in this same
        // view.
        s.setSupportMultipleWindows(false);
        // A marker after the WebView string says which app this is.
        String ua = s.getUserAgentString();
        // The server can tell app traffic from browser traffic by the appended marker; the version
        // check sends the marker alone.
        s.setUserAgentString(ua + " " + appAgent());

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Third-party cookies are allowed for this view as well as first-party ones.
        cm.setAcceptThirdPartyCookies(web, true);

        // Each @JavascriptInterface method of Bridge becomes callable from page scripts as
        // window.eMISApp.name; several of them check ourPage or doorOf before acting.
        web.addJavascriptInterface(new Bridge(), "eMISApp");
        web.setWebViewClient(new Client());
        web.setWebChromeClient(new Chrome());
        web.setDownloadListener(new Downloads());
    }

    /**
     * The app's marker, built from its version, build and state: "eMISApp/1.1.0 (Android; build 2;
     * mote)".
     */
    static String appAgent() {
        return "eMISApp/" + APP_VERSION + " (Android; build " + APP_CODE + "; " + Config.STATE
                + ")";
    }

    /**
     * Exact, case-insensitive match on the two site host names; other subdomains and a null host
     * give false.
     */
    private static boolean isOurs(String host) {
        if (host == null) return false;
        String h = host.toLowerCase(Locale.US);
        return h.equals(Config.HOST) || h.equals("www." + Config.HOST);
    }

    /**
     * Judges by the host of the URL the WebView currently shows; print and fileEnd use it to act
     * only while a site page is on screen.
     */
    private boolean ourPage() {
        if (web == null) return false;
        String url = web.getUrl();
        if (url == null) return false;
        try {
            return isOurs(Uri.parse(url).getHost());
        } catch (Exception e) {
            return false;
        }
    }

    // An address that shows a page, as opposed to a file or a handler.
    private static boolean isPage(String url) {
        // Only the path counts, so the query string does not matter; "/", an empty path and
        // anything ending in ".aspx" are pages, and "/App/get.ashx" is not.
        try {
            String path = Uri.parse(url).getPath();
            String p = path == null ? "" : path.toLowerCase(Locale.US);
            return p.endsWith(".aspx") || p.endsWith("/") || p.length() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Checks only the path suffix, so callers test the host with isOurs first.
     */
    private static boolean isInstaller(Uri u) {
        String path = u.getPath() == null ? "" : u.getPath().toLowerCase(Locale.US);
        return path.endsWith("/app/get.ashx");
    }

    // True when the app has dealt with the address itself and the WebView must not load it.
    private boolean route(String url) {
        // Returning false lets the WebView load the address itself.
        if (url == null) return false;
        Uri u;
        try {
            u = Uri.parse(url);
        } catch (Exception e) {
            return false;
        }
        // A missing scheme becomes "" and falls through to the final branch, which hands the URL
        // to another app.
        String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.US);
        // This scheme is used by the offline page's retry link; it reloads the page that failed,
        // or the start page when nothing has failed yet.
        if (scheme.equals("emis-app")) {
            // The offline page's retry link.
            web.loadUrl(failedUrl != null ? failedUrl : EMIS + Config.START_PATH);
            return true;
        }
        // On the site's hosts everything stays in the view except the installer; a short fixed
        // list of outside hosts goes to other apps; any other web host also stays in the view.
        if (scheme.equals("http") || scheme.equals("https")) {
            String host = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.US);
            if (isOurs(host)) {
                if (isInstaller(u)) {
                    openOutside(url);
                    return true;
                }
                return false;
            }
            // The "maps.google." prefix matches the map host under any country domain.
            if (host.equals("wa.me") || host.endsWith("whatsapp.com") || host.equals("play.google.com")
                    || host.equals("maps.app.goo.gl") || host.startsWith("maps.google.") || host.equals("goo.gl")) {
                openOutside(url);
                return true;
            }
            return false;
        }
        // Script, about, data and blob URLs are left to the WebView.
        if (scheme.equals("javascript") || scheme.equals("about") || scheme.equals("data")
                || scheme.equals("blob")) {
            return false;
        }
        // The intent link is parsed and started; if no app takes it, its browser_fallback_url
        // extra is loaded in the view when present. True is returned either way, so the raw intent
        // URL is not loaded.
        if (scheme.equals("intent")) {
            try {
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                // The browsable category and the cleared component and selector leave the link to
                // resolve only through intent filters, never by naming a specific component.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                startActivity(intent);
            } catch (Exception e) {
                try {
                    String fallback = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                            .getStringExtra("browser_fallback_url");
                    if (fallback != null) web.loadUrl(fallback);
                } catch (Exception ignored) { }
            }
            return true;
        }
        // Any other scheme, such as tel or mailto, goes to whatever app handles it.
        openOutside(url);
        return true;
    }

    /**
     * Opens a URL in another app, and shows a different message when no app can take it than when
     * starting it fails.
     */
    private void openOutside(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK starts the other app in its own task instead of on top of this activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            toast("No app on this phone can open that link.");
        } catch (Exception e) {
            toast("That link could not be opened.");
        }
    }

    /**
     * putLogin drops the oldest entry for a sign-in page once this many other accounts are already
     * saved there.
     */
    private static final int MAX_PER_DOOR = 10;                   // sign-ins kept for any one sign-in page
    private static final long CHECK_MAX = 64 * 1024;              // limit on a version check reply
    private static final long PENDING_MS = 3 * 60 * 1000L;        // how long a just-submitted sign-in waits to be confirmed
    private static final String LOGINS = "emis-logins";           // preferences holding the saved sign-ins
    private static final String LOGIN_KEY = "emis-logins-key";    // keystore alias of the key that seals them

    // The shim script from the assets, read once.
    private String shim;

    // The sign-in just submitted, kept in memory until the browser leaves the
    // sign-in page; it is offered for saving only if the next page is a
    // signed-in one.
    private String pendingDoor, pendingUser, pendingLabel, pendingPass;
    /**
     * Milliseconds when the pending sign-in was captured, or 0 when none is held; afterPage drops
     * it after PENDING_MS, which is 180,000 ms.
     */
    private long pendingAt;

    // The page that last finished loading, read by the bridge.
    private volatile String shownUrl;

    // When the page last posted a form, as told by the shim.
    private volatile long lastPostAt;

    /**
     * Reads the shim once and caches it; on any read failure it caches "", so onPageFinished skips
     * injection and the asset is not read again.
     */
    private String shim() {
        if (shim != null) return shim;
        try {
            InputStream in = getAssets().open("shim.js");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            in.close();
            // The asset is decoded as UTF-8 regardless of the device's default charset.
            shim = new String(bos.toByteArray(), "UTF-8");
        } catch (Exception e) {
            shim = "";
        }
        return shim;
    }

    /**
     * Records the failed address for the retry link and for backStep, then shows the bundled
     * offline page.
     */
    private void showOffline(String failed) {
        // A failing file: URL is not recorded, so a failure of the offline page itself keeps the
        // earlier retry target.
        if (failed != null && !failed.startsWith("file:")) {
            failedUrl = failed;
            failedPages.add(pageKey(failed));
        }
        // Loaded as an asset URL, which WebView allows even though file access is turned off.
        if (web != null) web.loadUrl("file:///android_asset/offline.html");
        hideCover();
    }

    /**
     * Asks the server for the version rules on a new thread and posts the parsed reply, or null on
     * any failure, back to the main thread.
     */
    private void checkVersion() {
        lastCheck = System.currentTimeMillis();
        new Thread(new Runnable() {
            public void run() {
                JSONObject reply = null;
                HttpURLConnection conn = null;
                try {
                    // The build number and platform go in the query; the reply is read as JSON.
                    URL u = new URL(EMIS + "/App/version.ashx?p=android&code=" + APP_CODE
                            + "&state=" + Config.STATE);
                    conn = (HttpURLConnection) u.openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setUseCaches(false);
                    conn.setRequestProperty("User-Agent", appAgent());
                    conn.setRequestProperty("Accept", "application/json");
                    // Any other status leaves the reply null, which onVersion ignores.
                    if (conn.getResponseCode() == 200) {
                        InputStream in = conn.getInputStream();
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] buf = new byte[4096];
                        int n;
                        while ((n = in.read(buf)) > 0 && bos.size() < CHECK_MAX) bos.write(buf, 0, n);
                        // The size test comes before each write, so the stored reply can reach
                        // CHECK_MAX plus up to 4,095 bytes; a reply cut off there usually fails to
                        // parse and counts as no answer.
                        in.close();
                        reply = new JSONObject(new String(bos.toByteArray(), "UTF-8"));
                    }
                } catch (Exception ignored) {
                    // No network or no usable answer: nothing to do.
                } finally {
                    if (conn != null) conn.disconnect();
                }
                // Copied to a final local so the posted runnable can carry it to onVersion.
                final JSONObject delivered = reply;
                ui.post(new Runnable() { public void run() { onVersion(delivered); } });
            }
        }).start();
    }

    /**
     * Applies a version reply: a required update when APP_CODE is below "min", otherwise a
     * one-time optional notice when it is below "latest".
     */
    private void onVersion(JSONObject reply) {
        // A reply must carry "ok": true; a missing reply or a closing activity ends here.
        if (reply == null || isFinishing() || !reply.optBoolean("ok", false)) return;
        // Missing numbers default to 0, and since APP_CODE is 2 they can never require or offer an
        // update.
        int min = reply.optInt("min", 0);
        int latest = reply.optInt("latest", 0);
        updateName = reply.optString("latestName", "");
        String path = reply.optString("path", "");
        // A "path" beginning with "/" is joined to the base address; otherwise the "url" field is
        // used, and failing that the base plus "/App.aspx".
        updateUrl = path.startsWith("/") ? EMIS + path : reply.optString("url", EMIS + "/App.aspx");
        updateNotes = reply.optString("notes", "");

        // Example: "min" 3 makes 2 < 3 true, so the notice can only be left by closing the app.
        if (APP_CODE < min) {
            // No way past this until the app is updated.
            updateRequired = true;
            showUpdate(true);
        } else {
            // A later reply that no longer requires an update clears the flag and closes a
            // required notice still on screen.
            updateRequired = false;
            if (updateDialog != null && updateDialog.isShowing()) updateDialog.dismiss();
            // Example: "min" 2 and "latest" 3 show the optional notice once; replies after that do
            // not show it again.
            if (APP_CODE < latest && !offeredUpdate) {
                offeredUpdate = true;
                showUpdate(false);
            }
        }
    }

    /**
     * Builds and shows the update notice, replacing any one already on screen.
     */
    private void showUpdate(final boolean required) {
        if (isFinishing()) return;
        // Dismissing the old notice first keeps repeated onResume calls from stacking dialogs.
        if (updateDialog != null && updateDialog.isShowing()) updateDialog.dismiss();

        // A name from the reply is used when it has one, e.g. "version 1.2.0"; otherwise the
        // generic wording.
        String vs = updateName.length() > 0 ? "version " + updateName : "the new version";
        String msg = required
                ? "This version of the app (" + APP_VERSION + ") can no longer be used. "
                        + "Install " + vs + " to carry on - your sign-in details stay the same."
                : "A new version of the app is ready: " + vs + ". Install it now or later.";
        if (updateNotes.length() > 0) msg += "\n\n" + updateNotes;

        // A required notice cannot be cancelled with back or an outside tap; its only ways out are
        // the two buttons.
        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle(required ? "Update required" : "A new version is available")
                .setMessage(msg)
                .setCancelable(!required)
                .setPositiveButton("Update now", null);   // overridden below, so a tap cannot dismiss a required one
        // For a required update the negative button closes the activity; for an optional one it
        // just dismisses.
        if (required) {
            b.setNegativeButton("Close the app", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) { finish(); }
            });
        } else {
            b.setNegativeButton("Later", null);
        }
        // Kept in the field so that onVersion, showUpdate and onDestroy can close it.
        updateDialog = b.create();
        // The dialog's buttons exist only once it is shown, so the positive button's click handler
        // is replaced here.
        updateDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface d) {
                updateDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        openOutside(updateUrl);
                        // A required notice stays up after the installer link opens, so the user
                        // returns to it.
                        if (!required) updateDialog.dismiss();
                    }
                });
            }
        });
        updateDialog.show();
    }

    /**
     * Long toasts for every message in the app.
     */
    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
    }

    /**
     * Converts dp to pixels with rounding: at density 2.625, dp(3) is round(7.875) = 8 pixels.
     */
    private int dp(int d) {
        return Math.round(d * getResources().getDisplayMetrics().density);
    }

    // The sign-in page an address shows, by its lower-case path, or null if it is not one.
    static String doorOf(String url) {
        // Returns the lower-cased path of a sign-in page on the site over https. Example:
        // "/staff/login.aspx" is returned, while "/staff/forgotlogin.aspx", any path containing
        // "first", a path under "/cbt/" or an http address all give null.
        if (url == null) return null;
        try {
            Uri u = Uri.parse(url);
            // The scheme test is case-insensitive.
            if (!"https".equalsIgnoreCase(u.getScheme()) || !isOurs(u.getHost())) return null;
            String path = u.getPath() == null ? "" : u.getPath().toLowerCase(Locale.US);
            // The path checks are substring tests, so "forgot" or "first" anywhere in the path
            // excludes it.
            if (path.endsWith("login.aspx") && !path.contains("forgot") && !path.contains("first")
                    && !path.contains("/cbt/")) {
                return path;
            }
        } catch (Exception ignored) { }
        return null;
    }

    // Whether the address is a page inside the area the sign-in page belongs to.
    static boolean signedInAt(String door, String url) {
        // The area is the sign-in page's folder. Example: for "/staff/login.aspx" the base is
        // "/staff/", so "/staff/home.aspx" counts and "/pupils/home.aspx" does not.
        try {
            Uri u = Uri.parse(url);
            if (!isOurs(u.getHost())) return false;
            String path = u.getPath() == null ? "" : u.getPath().toLowerCase(Locale.US);
            // Sign-in, password reset and error pages are never counted as signed-in.
            if (path.endsWith("login.aspx") || path.contains("forgot") || path.contains("/errorpages/")) {
                return false;
            }
            int slash = door.lastIndexOf('/');
            // With the sign-in page at the root, lastIndexOf gives 0 and the base becomes "/".
            String base = slash > 0 ? door.substring(0, slash + 1) : "/";
            if (!base.equals("/")) return path.startsWith(base);
            // At the root, a page counts when its first folder is not one of the shared ones.
            // Example: "/dashboard/x.aspx" gives top "/dashboard/" and counts, "/app/start.aspx"
            // does not, and "/home.aspx" has no folder and does not.
            int next = path.indexOf('/', 1);
            if (next < 0) return false;
            String top = path.substring(0, next + 1);
            return !(top.equals("/app/") || top.equals("/shared/") || top.equals("/errorpages/")
                    || top.equals("/content/") || top.equals("/scripts/") || top.equals("/assets/")
                    || top.equals("/images/"));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Runs from onPageFinished on each site page and decides what happens to a just-submitted
     * sign-in.
     */
    private void afterPage(String url) {
        if (pendingDoor == null) return;
        // An expired sign-in is dropped without offering to save it.
        if (System.currentTimeMillis() - pendingAt > PENDING_MS) {
            clearPending();
            return;
        }
        // Reloads of the same sign-in page, such as after a wrong password, keep the sign-in
        // pending.
        if (pendingDoor.equals(doorOf(url))) return;   // still on the sign-in page
        // The offer is made only when the next page is inside the sign-in page's area.
        if (signedInAt(pendingDoor, url)) offerSave(pendingDoor, pendingUser, pendingLabel, pendingPass);
        // Any other page, inside the area or not, ends the pending sign-in.
        clearPending();
    }

    /**
     * Clears the held sign-in, including the plain-text password, from memory.
     */
    private void clearPending() {
        pendingDoor = null;
        pendingUser = null;
        pendingLabel = null;
        pendingPass = null;
        pendingAt = 0;
    }

    /**
     * Private preferences holding "list", a JSON array of saved sign-ins with keys d (sign-in
     * page), u (account), l (label), s (sealed password) and t (time saved), and "never", a JSON
     * array of keys from neverKey.
     */
    private SharedPreferences logins() {
        return getSharedPreferences(LOGINS, MODE_PRIVATE);
    }

    /**
     * Account names match after trimming and ignoring case; null matches nothing, not even null.
     */
    private static boolean same(String a, String b) {
        return a != null && b != null && a.trim().equalsIgnoreCase(b.trim());
    }

    /**
     * A missing or unreadable list is treated as empty.
     */
    private JSONArray allLogins() {
        try {
            return new JSONArray(logins().getString("list", "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    // The sign-ins saved for a sign-in page, newest first; only the given account's if one is given.
    private ArrayList<JSONObject> loginsFor(String door, String account) {
        // Returns the entries saved for one sign-in page, newest first, narrowed to one account
        // when a non-blank one is given.
        ArrayList<JSONObject> found = new ArrayList<JSONObject>();
        JSONArray all = allLogins();
        // A blank or null account means every account saved for this sign-in page.
        boolean one = account != null && account.trim().length() > 0;
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.optJSONObject(i);
            if (o == null || !door.equals(o.optString("d", ""))) continue;
            if (one && !same(account, o.optString("u", ""))) continue;
            // Insertion sort on t, newest first; an entry moves past those with an equal or newer
            // time. Example: times 5, 9, 7 end up as 9, 7, 5.
            int at = 0;
            while (at < found.size() && found.get(at).optLong("t", 0) >= o.optLong("t", 0)) at++;
            // Equal times keep their stored order.
            found.add(at, o);
        }
        return found;
    }

    /**
     * Newest entry for the account, or null when none is saved.
     */
    private JSONObject findLogin(String door, String user) {
        ArrayList<JSONObject> found = loginsFor(door, user);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Rewrites the whole list with the new entry last, after dropping any entry for the same
     * sign-in page and account. Returns false when the JSON cannot be built.
     */
    private boolean putLogin(String door, String user, String label, String sealed) {
        try {
            JSONArray all = allLogins();
            JSONArray kept = new JSONArray();
            JSONObject oldest = null;
            int atDoor = 0;
            for (int i = 0; i < all.length(); i++) {
                JSONObject o = all.optJSONObject(i);
                if (o == null) continue;
                boolean here = door.equals(o.optString("d", ""));
                // The old entry for the same account is not counted, so updating an account that
                // is already saved does not evict anyone else.
                if (here && same(user, o.optString("u", ""))) continue;   // replaced below
                if (here) {
                    atDoor++;
                    // Tracks the entry with the smallest t among the other accounts on this
                    // sign-in page.
                    if (oldest == null || o.optLong("t", 0) < oldest.optLong("t", 0)) oldest = o;
                }
                kept.put(o);
            }
            // Example: with ten other accounts saved for this sign-in page, the oldest goes and
            // the new entry brings the count back to ten.
            if (atDoor >= MAX_PER_DOOR && oldest != null) {
                JSONArray trimmed = new JSONArray();
                for (int i = 0; i < kept.length(); i++) {
                    // Compares by reference, which works because kept holds the same objects that
                    // oldest points to.
                    if (kept.optJSONObject(i) != oldest) trimmed.put(kept.optJSONObject(i));
                }
                kept = trimmed;
            }
            JSONObject o = new JSONObject();
            o.put("d", door);
            o.put("u", user);
            o.put("l", label == null ? "" : label);
            o.put("s", sealed);
            o.put("t", System.currentTimeMillis());
            kept.put(o);
            // apply() writes in the background, so true means the change was queued, not that it
            // is on disk.
            logins().edit().putString("list", kept.toString()).apply();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Removes every entry matching the sign-in page and account, then rewrites the list.
     */
    private void removeLogin(String door, String user) {
        JSONArray all = allLogins();
        JSONArray kept = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.optJSONObject(i);
            if (o == null) continue;
            // Matching uses same(), so case and surrounding spaces in the account name do not
            // matter.
            if (door.equals(o.optString("d", "")) && same(user, o.optString("u", ""))) continue;
            kept.put(o);
        }
        logins().edit().putString("list", kept.toString()).apply();
    }

    // Marks a saved sign-in as the newest, and updates its label if one is given.
    private void touchLogin(String door, String user, String label) {
        // Re-saving through putLogin gives the entry a fresh time, which makes it the newest.
        JSONObject o = findLogin(door, user);
        if (o == null) return;
        String l = label != null && label.length() > 0 ? label : o.optString("l", "");
        // The stored spelling of the account name and the sealed password are kept unchanged.
        putLogin(door, o.optString("u", user), l, o.optString("s", ""));
    }

    /**
     * Joins the sign-in page and the trimmed, lower-cased account with a newline, e.g.
     * "/staff/login.aspx" and " User1 " give "/staff/login.aspx\nuser1".
     */
    private static String neverKey(String door, String user) {
        return door + "\n" + (user == null ? "" : user.trim().toLowerCase(Locale.US));
    }

    /**
     * True when the user chose never to save this account on this sign-in page; unreadable data
     * counts as not chosen.
     */
    private boolean isNever(String door, String user) {
        try {
            JSONArray never = new JSONArray(logins().getString("never", "[]"));
            String key = neverKey(door, user);
            for (int i = 0; i < never.length(); i++) {
                if (key.equals(never.optString(i, ""))) return true;
            }
        } catch (Exception ignored) { }
        return false;
    }

    /**
     * Any copy of the key is removed first and added back only when never is true, so the list
     * holds each key at most once.
     */
    private void setNever(String door, String user, boolean never) {
        try {
            JSONArray old = new JSONArray(logins().getString("never", "[]"));
            JSONArray kept = new JSONArray();
            String key = neverKey(door, user);
            for (int i = 0; i < old.length(); i++) {
                if (!key.equals(old.optString(i, ""))) kept.put(old.optString(i, ""));
            }
            // The list is only rewritten when it could be read.
            if (never) kept.put(key);
            logins().edit().putString("never", kept.toString()).apply();
        } catch (Exception ignored) { }
    }

    /**
     * Offers to save or update the sign-in that just succeeded. Nothing happens for blank input,
     * while the activity is closing, while an update is required or when the account is marked
     * never.
     */
    private void offerSave(final String door, final String user, final String label, final String pass) {
        if (door == null || user == null || pass == null || user.length() == 0 || pass.length() == 0
                || isFinishing() || updateRequired || isNever(door, user)) return;
        // An entry whose sealed password cannot be opened compares as different, so it is offered
        // as an update.
        JSONObject saved = findLogin(door, user);
        // When the same password is already saved, the entry is only refreshed and no dialog is
        // shown.
        if (saved != null && pass.equals(openSealed(saved.optString("s", "")))) {
            touchLogin(door, user, label);
            return;
        }
        // The never button is offered only for an account that is not saved yet.
        final boolean update = saved != null;
        String who = label != null && label.length() > 0 ? label : user;
        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle(update ? "Update the saved password?" : "Save this sign-in?")
                .setMessage(update
                        ? "This phone keeps another password for " + who + ". Keep the one you used now instead?"
                        : "Keep the password for " + who
                        + " on this phone? Next time, tap \"Use a saved sign-in\" on the sign-in page instead of typing it.\n\nOnly save it on your own phone.")
                .setPositiveButton(update ? "Update" : "Save", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // Sealing happens only when the user taps save, so the password is not
                        // written anywhere unless it is accepted.
                        String sealed = seal(pass);
                        if (sealed == null) {
                            toast("This phone could not keep the password safely, so it was not saved.");
                            return;
                        }
                        // Saving clears any never mark left for the account.
                        setNever(door, user, false);
                        toast(putLogin(door, user, label, sealed)
                                ? update ? "The saved password was updated." : "Saved on this phone."
                                : "The sign-in could not be saved.");
                    }
                })
                .setNegativeButton("Not now", null);
        // The neutral button records the never mark and saves nothing.
        if (!update) {
            b.setNeutralButton("Never for this account", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) { setNever(door, user, true); }
            });
        }
        showLoginDialog(b);
    }

    /**
     * Shows a sign-in dialog after closing any earlier one, and keeps it so onDestroy can dismiss
     * it.
     */
    private void showLoginDialog(AlertDialog.Builder b) {
        if (isFinishing()) return;
        // Replacing instead of stacking means a second page request shows only the newest choice.
        if (loginDialog != null && loginDialog.isShowing()) loginDialog.dismiss();
        loginDialog = b.create();
        loginDialog.show();
    }

    // With an account given, fills in its sign-in; otherwise lets the user pick one.
    private void showLogins(String account) {
        // Acts only while a sign-in page is on screen and something is saved for it.
        if (web == null || isFinishing()) return;
        final String door = doorOf(web.getUrl());
        if (door == null) return;
        // For a named account this holds only that account's entries, newest first.
        final ArrayList<JSONObject> found = loginsFor(door, account);
        if (found.isEmpty()) return;
        // With an account named, the newest entry is filled in at once without a dialog.
        if (account != null && account.trim().length() > 0) {
            fillLogin(door, found.get(0));
            return;
        }
        // One extra item at the end leads to the removal list, so an index equal to found.size()
        // means remove.
        String[] names = new String[found.size() + 1];
        for (int i = 0; i < found.size(); i++) names[i] = nameOf(found.get(i));
        // This item's index equals found.size(), which the click handler tests for.
        names[found.size()] = "Remove a saved sign-in...";
        showLoginDialog(new AlertDialog.Builder(this)
                .setTitle("Saved sign-ins on this phone")
                .setItems(names, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        if (which < found.size()) {
                            fillLogin(door, found.get(which));
                        } else {
                            chooseRemove(door, found);
                        }
                    }
                })
                .setNegativeButton("Cancel", null));
    }

    /**
     * Builds the shown name from label and account: label "Head Teacher" with account "user1"
     * gives "Head Teacher (user1)", and a blank label or one matching the account gives just
     * "user1".
     */
    private static String nameOf(JSONObject o) {
        String user = o.optString("u", "");
        String label = o.optString("l", "");
        // same() compares while ignoring case and surrounding spaces.
        if (label.length() == 0 || same(label, user)) return user;
        return label + " (" + user + ")";
    }

    /**
     * Lists the entries for one sign-in page and removes the one tapped.
     */
    private void chooseRemove(final String door, final ArrayList<JSONObject> found) {
        String[] names = new String[found.size()];
        for (int i = 0; i < found.size(); i++) names[i] = nameOf(found.get(i));
        showLoginDialog(new AlertDialog.Builder(this)
                .setTitle("Remove which sign-in from this phone?")
                .setItems(names, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        // Removes by the stored account name, covering every entry for that
                        // account on this sign-in page.
                        removeLogin(door, found.get(which).optString("u", ""));
                        toast("Removed from this phone.");
                        if (web != null) {
                            // Calls the page's hook, if it defines one, so it can refresh its
                            // saved sign-in control.
                            web.evaluateJavascript("window.__emisLoginsChanged&&window.__emisLoginsChanged();", null);
                        }
                    }
                })
                .setNegativeButton("Cancel", null));
    }

    /**
     * Types a saved sign-in into the page through the shim's fill hook, once the current URL still
     * shows the same sign-in page as when the list was built.
     */
    private void fillLogin(String door, JSONObject o) {
        // Only into the sign-in page the sign-in was saved for.
        if (web == null || !door.equals(doorOf(web.getUrl()))) return;
        // The account comes from the stored entry, not from the page.
        String user = o.optString("u", "");
        // openSealed gives null when the key is gone or the data does not decrypt.
        String pass = openSealed(o.optString("s", ""));
        if (pass == null) {
            // An entry that cannot be opened is deleted so it is not offered again.
            removeLogin(door, user);
            toast("The saved password could not be read on this phone. Type it once more and save it again.");
            if (web != null) {
                web.evaluateJavascript("window.__emisLoginsChanged&&window.__emisLoginsChanged();", null);
            }
            return;
        }
        // JSONObject.quote turns each value into a quoted, escaped JavaScript string literal
        // before it is placed in the script.
        web.evaluateJavascript("window.__emisFillLogin&&window.__emisFillLogin(" + JSONObject.quote(user) + ","
                + JSONObject.quote(pass) + ");", null);
        // Filling in marks the entry as the newest, which moves it to the top of the list next
        // time.
        touchLogin(door, user, null);
    }

    // The Android keystore key that seals saved passwords; made on first use if asked to.
    private static SecretKey loginKey(boolean create) throws Exception {
        // Loads the Android keystore, returns the existing AES key under LOGIN_KEY and, if asked,
        // creates a 256-bit GCM key with no padding when none exists.
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // An alias holding something other than a secret key is treated like a missing one.
        if (ks.containsAlias(LOGIN_KEY)) {
            KeyStore.Entry entry = ks.getEntry(LOGIN_KEY, null);
            if (entry instanceof KeyStore.SecretKeyEntry) return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        }
        // openSealed passes false, so reading never creates a key; entries sealed under a lost key
        // then fail to open.
        if (!create) return null;
        // The key is made inside the keystore and its material is not exported to the app.
        KeyGenerator gen = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        gen.init(new KeyGenParameterSpec.Builder(LOGIN_KEY,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return gen.generateKey();
    }

    // Sealed form: one byte of IV length, the IV, then the AES/GCM cipher text, in Base64.
    private static String seal(String pass) {
        // Encrypts with the keystore key and packs the IV length, the IV and the cipher text into
        // one Base64 string. Any failure gives null.
        try {
            // GCM with no padding matches the parameters the key was created with.
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the cipher supplies a fresh one for each call.
            c.init(Cipher.ENCRYPT_MODE, loginKey(true));
            // The IV is read back from the cipher to be stored with the cipher text.
            byte[] iv = c.getIV();
            byte[] body = c.doFinal(pass.getBytes("UTF-8"));
            // The length must fit in the single length byte and lie in the range openSealed
            // accepts.
            if (iv == null || iv.length < 12 || iv.length > 32) return null;
            // Example: a 12-byte IV and an 8-byte password with a 16-byte tag give 1 + 12 + 24 =
            // 37 bytes before encoding.
            byte[] all = new byte[iv.length + 1 + body.length];
            // Byte 0 holds the IV length, which openSealed reads back.
            all[0] = (byte) iv.length;
            System.arraycopy(iv, 0, all, 1, iv.length);
            System.arraycopy(body, 0, all, iv.length + 1, body.length);
            // NO_WRAP keeps the result on one line inside the JSON list.
            return Base64.encodeToString(all, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reverses seal: reads the IV length from byte 0, the IV after it and the cipher text after
     * that, then decrypts with a 128-bit tag. Any problem gives null.
     */
    private static String openSealed(String sealed) {
        try {
            if (sealed == null || sealed.length() == 0) return null;
            // Decoding an empty result leaves all[0] out of range, and the exception is caught as
            // null.
            byte[] all = Base64.decode(sealed, Base64.NO_WRAP);
            // The mask reads the length byte as unsigned, 0 to 255.
            int ivLength = all[0] & 0xff;
            // The data must also hold at least one byte after the IV.
            if (ivLength < 12 || ivLength > 32 || all.length <= ivLength + 1) return null;
            // A missing key gives null, and callers then treat the entry as unreadable.
            SecretKey key = loginKey(false);
            if (key == null) return null;
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // The GCM spec takes the IV straight out of the array at offset 1.
            c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, all, 1, ivLength));
            // The cipher text and tag run from just after the IV to the end; a failed tag check
            // throws and gives null.
            return new String(c.doFinal(all, ivLength + 1, all.length - 1 - ivLength), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Makes a name fit for a file: each of \ / : * ? " < > | becomes a space and the ends are
     * trimmed, e.g. "Term 1/2: report.pdf" becomes "Term 1 2  report.pdf".
     */
    private static String cleanName(String name) {
        // A null name, or one left empty after trimming, gets the fallback name.
        String n = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|]", " ").trim();
        return n.length() == 0 ? "eMIS-file" : n;
    }

    // Calls from the page's scripts.
    private class Bridge {

        /**
         * Bridge methods run on a WebView background thread, so anything touching views or the
         * main-thread fields is posted to ui.
         */
        @JavascriptInterface
        public void print() {
            ui.post(new Runnable() {
                public void run() {
                    // The current page's host is checked on the main thread before printing.
                    if (!ourPage()) return;
                    try {
                        String title = getString(R.string.app_name) + " - "
                                + (web.getTitle() == null ? "page" : web.getTitle());
                        PrintManager pm = (PrintManager) getSystemService(PRINT_SERVICE);
                        // The print job is named after the app and the page title, with A4 preset
                        // as the paper size.
                        pm.print(title, web.createPrintDocumentAdapter(title),
                                new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
                    } catch (Exception e) {
                        toast("Printing is not available on this phone.");
                    }
                }
            });
        }

        /**
         * Records the time of a form post; Downloads reads it to decide whether a file is the
         * answer to that post.
         */
        @JavascriptInterface
        public void posted() {
            lastPostAt = System.currentTimeMillis();
        }

        /**
         * Lets page scripts read the app's version string.
         */
        @JavascriptInterface
        public String appVersion() {
            return APP_VERSION;
        }

        // Starts a file the page sends in pieces; the answer is the id for the pieces.
        @JavascriptInterface
        public String fileBegin(String name, String mime) {
            // Names are cleaned and a missing type becomes application/octet-stream before any
            // data arrives.
            Pending p = new Pending();
            p.name = cleanName(name);
            p.mime = mime == null || mime.length() == 0 ? "application/octet-stream" : mime;
            // The id is the current nanoTime as text, and the page passes it back with every
            // piece.
            String id = Long.toString(System.nanoTime());
            try {
                p.part = File.createTempFile("emis-", ".part", getCacheDir());
                p.out = new FileOutputStream(p.part);
            } catch (Exception e) {
                // A part file that cannot be created is still registered as failed, so fileChunk
                // ignores later pieces and fileEnd reports the failure.
                p.failed = true;
            }
            synchronized (incoming) {
                incoming.put(id, p);
            }
            return id;
        }

        /**
         * Decodes one Base64 piece and appends it to the part file, unless the file has failed or
         * the total would pass MAX_FILE.
         */
        @JavascriptInterface
        public void fileChunk(String id, String base64) {
            Pending p;
            synchronized (incoming) {
                p = incoming.get(id);
            }
            // Unknown ids, failed transfers and null pieces are ignored.
            if (p == null || p.failed || p.out == null || base64 == null) return;
            try {
                // Base64.DEFAULT accepts line breaks inside the piece.
                byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                // Checked before writing: with MAX_FILE at 209,715,200 bytes, a piece that would
                // take the total past it marks the file failed, and every later piece is ignored.
                if (p.size + bytes.length > MAX_FILE) {
                    p.failed = true;
                } else {
                    p.out.write(bytes);
                    p.size += bytes.length;
                }
            } catch (Exception e) {
                p.failed = true;
            } catch (OutOfMemoryError e) {
                p.failed = true;
            }
        }

        /**
         * Ends a transfer: the entry is removed, its stream closed, and the rest happens on the
         * main thread.
         */
        @JavascriptInterface
        public void fileEnd(String id) {
            final Pending p;
            synchronized (incoming) {
                // Removing it means a repeated or unknown id does nothing.
                p = incoming.remove(id);
            }
            // The part file is closed here, on the calling thread, before anything is posted.
            if (p == null) return;
            try {
                // A failed close marks the file failed so it is not saved.
                if (p.out != null) p.out.close();
            } catch (Exception e) {
                p.failed = true;
            }
            // The part file is deleted here on every path except the one that hands it to
            // saveFile.
            ui.post(new Runnable() {
                public void run() {
                    boolean handedOn = false;   // saveFile now owns the part file
                    try {
                        // If a site page is no longer shown, the file is dropped.
                        if (!ourPage()) return;
                        if (p.failed || p.part == null || p.size == 0) {
                            toast("The file could not be saved.");
                            return;
                        }
                        // A file typed as HTML is refused and deleted.
                        if (p.mime.startsWith("text/html")) {
                            toast("The file could not be prepared. Please try again.");
                            return;
                        }
                        // Set just before the hand-off, so the finally block leaves the file for
                        // saveFile to delete.
                        handedOn = true;
                        saveFile(p.name, p.mime, p.part);
                    } finally {
                        if (!handedOn && p.part != null) p.part.delete();
                    }
                }
            });
        }

        /**
         * Only tells the user; the page reports here that it could not read the file out.
         */
        @JavascriptInterface
        public void fileFailed(String id) {
            ui.post(new Runnable() {
                public void run() { toast("The file could not be downloaded. Please try again."); }
            });
        }

        /**
         * Holds a submitted sign-in for afterPage, tied to the sign-in page on screen. Account and
         * password must each be 1 to 200 characters after the account is trimmed.
         */
        @JavascriptInterface
        public void loginSubmitted(String user, String label, final String pass) {
            // The sign-in page comes from the last finished URL, so a submit from a page that is
            // not a sign-in page is ignored.
            final String door = doorOf(shownUrl);
            if (door == null || user == null || pass == null) return;
            final String u = user.trim();
            if (u.length() == 0 || u.length() > 200 || pass.length() == 0 || pass.length() > 200) return;
            final String l = label == null ? "" : label.trim();
            // The fields are set on the main thread, where afterPage and clearPending also run.
            ui.post(new Runnable() {
                public void run() {
                    pendingDoor = door;
                    pendingUser = u;
                    // Labels are cut to 120 characters.
                    pendingLabel = l.length() > 120 ? l.substring(0, 120) : l;
                    pendingPass = pass;
                    pendingAt = System.currentTimeMillis();
                }
            });
        }

        /**
         * Replaces the held password when the page reports a change on the same sign-in page, so
         * the newest value is the one offered for saving.
         */
        @JavascriptInterface
        public void passwordChanged(final String pass) {
            final String door = doorOf(shownUrl);
            if (door == null || pass == null || pass.length() == 0 || pass.length() > 200) return;
            ui.post(new Runnable() {
                public void run() {
                    // Compared on the main thread, where pendingDoor is written.
                    if (door.equals(pendingDoor)) pendingPass = pass;
                }
            });
        }

        /**
         * Returns how many sign-ins are saved for the sign-in page on screen, narrowed to one
         * account when one is given; 0 on any other page.
         */
        @JavascriptInterface
        public int savedLogins(String account) {
            String door = doorOf(shownUrl);
            // Runs on the bridge thread and reads the preferences directly.
            return door == null ? 0 : loginsFor(door, account).size();
        }

        /**
         * Opens the picker, or fills in a named account, on the main thread.
         */
        @JavascriptInterface
        public void chooseLogin(final String account) {
            ui.post(new Runnable() {
                public void run() { showLogins(account); }
            });
        }
    }

    /**
     * Routes navigation, runs the page-finished steps and decides what happens after HTTP, network
     * and certificate errors.
     */
    private class Client extends WebViewClient {

        /**
         * Every link the WebView is about to follow goes through route(); true stops the WebView
         * from loading it.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return route(url);
        }

        /**
         * Shows the bar at 5 so a new load is visible at once.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
            // onProgressChanged raises it from here, never below 5.
            bar.setProgress(5);
            bar.setVisibility(View.VISIBLE);
        }

        /**
         * While a retry is scheduled, the error page of the same URL returns early, so the bar,
         * shownUrl, the splash and firstDone stay as they were.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            // The error page of a load about to be retried.
            if (url != null && retrying != null &&
                    pageKey(url).equals(pageKey(retrying))) return;

            // Hidden here as well, for loads that finish without a final progress report.
            bar.setVisibility(View.GONE);
            // Set for every finished page, including the offline page, so bridge calls there find
            // no sign-in page.
            shownUrl = url;
            // The shim and the sign-in follow-up run only on http(s) pages of the site.
            if (url != null && url.startsWith("http") && isOurs(Uri.parse(url).getHost())) {
                String js = shim();
                if (js.length() > 0) view.evaluateJavascript(js, null);
                // Runs after the shim is injected, so a save offer appears over a page that
                // already has its hooks.
                afterPage(url);
            }
            // Set by a fallback in onReceivedHttpError; clearing history after the fallback has
            // loaded takes the failed page out of the back stack.
            if (clearHistoryNext) {
                clearHistoryNext = false;
                view.clearHistory();
            }
            // Any finished page, the offline page included, ends the first-load phase of error
            // handling.
            firstDone = true;
            hideCover();
        }

        /**
         * Retries main-frame GET loads from the site that answered 404, 502, 503 or 504. During
         * the first load a restored page gives way to the start page at once; otherwise the same
         * URL is retried after 900 ms, then 2500 ms, and after that the site root is loaded. Later
         * pages are retried at most once a minute each.
         */
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest req,
                                        WebResourceResponse res) {
            // Sub-resource errors and incomplete callbacks are ignored.
            if (req == null || res == null || !req.isForMainFrame() || req.getUrl() == null) return;
            // Other status codes are left to the page the server sent.
            int code = res.getStatusCode();
            // Only errors that may pass, on plain page loads from eMIS.
            if (code != 404 && code != 502 && code != 503 && code != 504) return;
            // POST answers and other hosts are never retried.
            if (!"GET".equalsIgnoreCase(req.getMethod()) || !isOurs(req.getUrl().getHost())) return;

            String url = req.getUrl().toString();
            String goTo;
            // The default delay before a retry, in milliseconds.
            long waitMs = 900;
            // firstDone is false until any page has finished.
            if (!firstDone) {
                goTo = EMIS + "/";
                // The start page replaces the restored page and clears it from history.
                if (restoredFirst) {
                    // A restored page that fails gives way to the start page.
                    restoredFirst = false;
                    waitMs = 0;
                    clearHistoryNext = true;
                    goTo = EMIS + Config.START_PATH;
                } else if (firstTries < 2) {
                    goTo = url;
                    firstTries++;
                    // The delay is read after the increment, so the first retry waits 900 ms and
                    // the second 2500 ms.
                    waitMs = firstTries == 1 ? 900 : 2500;
                } else {
                    // After two retries the site root is loaded at once, unless the failing URL is
                    // the root itself.
                    if (!pageKey(url).equals(pageKey(goTo))) {
                        // Give up on the page and go to the site's front page.
                        waitMs = 0;
                        clearHistoryNext = true;
                    } else {
                        // When the root itself keeps failing, nothing more is tried.
                        goTo = null;
                    }
                }
            } else {
                // Later pages are retried once a minute at most.
                String key = pageKey(url);
                // Example: a page that fails at 10:00:00 is retried; failing again 40 seconds
                // later, it is left alone until a minute has passed.
                long now = System.currentTimeMillis();
                Long at = retried.get(key);
                // Within the minute the error page stays on view.
                if (at != null && now - at < 60000) return;
                retried.put(key, now);
                goTo = url;
            }
            // A null target means this error is left standing.
            if (goTo == null) return;
            // Marks the URL so onPageFinished skips its error page until the retry runs.
            retrying = url;
            final String target = goTo;
            // The retry is posted instead of run here, so it happens after the error page has been
            // handled.
            ui.postDelayed(new Runnable() {
                public void run() {
                    // retrying is read and cleared in one place, so only the latest scheduled
                    // retry acts.
                    String was = retrying;
                    retrying = null;
                    // Only if the failed page is still the one on view.
                    if (web == null || was == null) return;
                    // A null current URL also lets the retry go ahead.
                    String current = web.getUrl();
                    // If the user has moved on to another page, the retry is dropped.
                    if (current == null || pageKey(current).equals(pageKey(was))) {
                        web.loadUrl(target);
                    }
                }
            }, waitMs);
        }

        /**
         * Main-frame load failures, such as no network or a lookup error, go to the offline page.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError error) {
            // Failures of images, scripts and other sub-resources are ignored.
            if (req == null || !req.isForMainFrame()) return;
            String failed = req.getUrl() == null ? null : req.getUrl().toString();
            // A cache miss is simply loaded again; anything else shows the offline page.
            String desc = error == null || error.getDescription() == null ? "" : error.getDescription().toString();
            // Error text containing ERR_CACHE_MISS reloads the same URL instead.
            if (desc.contains("ERR_CACHE_MISS") && failed != null) {
                // The reload is a new entry, so backStep is told to step over the post below it.
                missedPage = pageKey(failed);
                view.loadUrl(failed);
                return;
            }
            // showOffline records the failed URL for the retry link and the back stack.
            showOffline(failed);
        }

        /**
         * Cancelling the handler blocks the page with the certificate problem, and the user is
         * told.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Never waved through.
            handler.cancel();
            toast("A secure connection to the eMIS could not be made.");
        }
    }

    /**
     * Drives the progress bar, file choosers, location and camera requests, and shows page dialogs
     * natively.
     */
    private class Chrome extends WebChromeClient {

        /**
         * Shows the progress, with 5 as the least, and hides the bar at 100.
         */
        @Override
        public void onProgressChanged(WebView view, int p) {
            // Values below 5 are raised so the bar stays visible.
            bar.setProgress(Math.max(5, p));
            bar.setVisibility(p < 100 ? View.VISIBLE : View.GONE);
        }

        /**
         * Takes the page's file request; true tells the WebView the callback will be answered
         * later.
         */
        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                         FileChooserParams params) {
            // Answer any earlier request first.
            if (fileCallback != null) fileCallback.onReceiveValue(null);
            // Only the newest request is kept, and the older one was answered with null just
            // before this.
            fileCallback = callback;

            // On API 29 and up, a request that names image types asks for the camera once per
            // activity instance and waits in pendingChooser; the answer reopens the request
            // through openChooser.
            if (asksForImages(params) && Build.VERSION.SDK_INT >= 29 && !granted(Manifest.permission.CAMERA)
                    && !askedCamera) {
                // Ask for the camera once, so that the chooser can offer to take a photo.
                askedCamera = true;
                pendingChooser = params;
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA_PICK);
                return true;
            }
            // openChooser returns false when no app can pick a file, and the request then ends
            // without a callback.
            return openChooser(params);
        }

        /**
         * Location is offered only to the site's own origins; permission is asked for when neither
         * location permission is held.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback cb) {
            // Other origins are refused at once.
            if (!originIsOurs(origin)) { cb.invoke(origin, false, false); return; }
            // Either fine or coarse location is enough.
            if (granted(Manifest.permission.ACCESS_FINE_LOCATION)
                    || granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // retain is false, so the WebView asks again next time instead of remembering the
                // answer.
                cb.invoke(origin, true, false);
            } else {
                geoOrigin = origin;
                geoCallback = cb;
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_GEO);
            }
        }

        /**
         * Grants only video capture, and only to the site's pages that ask for it; an audio
         * request alongside is not granted.
         */
        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            // Only eMIS pages get the camera.
            ui.post(new Runnable() {
                public void run() {
                    Uri origin = request.getOrigin();
                    String[] want = request.getResources();
                    // Any request that does not include video capture is denied.
                    boolean video = false;
                    for (String r : want) {
                        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) video = true;
                    }
                    // An unknown origin or another host is denied.
                    if (origin == null || !isOurs(origin.getHost()) || !video) {
                        request.deny();
                        return;
                    }
                    if (granted(Manifest.permission.CAMERA)) {
                        // Only the video resource is granted, even when more were asked.
                        request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                    } else {
                        // A request still waiting for the permission answer is denied before this
                        // one takes its place.
                        if (pendingMedia != null) pendingMedia.deny();
                        pendingMedia = request;
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
                    }
                }
            });
        }

        // The page's alert, confirm and prompt are shown as the app's own dialogs.

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Returning true means the WebView shows no dialog of its own; a closing activity
            // answers with cancel.
            if (isFinishing()) { result.cancel(); return true; }  // AlertDialog.show() can throw on a dead activity
            // Not cancellable, so the result is answered only through the button.
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle(R.string.app_name)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) { result.confirm(); }
                    })
                    .show();
            return true;
        }

        /**
         * Like onJsAlert, but with OK confirming and Cancel cancelling.
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            if (isFinishing()) { result.cancel(); return true; }
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle(R.string.app_name)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) { result.confirm(); }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) { result.cancel(); }
                    })
                    .show();
            return true;
        }

        /**
         * Shows a text field filled with the page's default value and returns its text on OK.
         */
        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defVal, JsPromptResult result) {
            if (isFinishing()) { result.cancel(); return true; }
            final EditText input = new EditText(MainActivity.this);
            // A null default becomes an empty field.
            input.setText(defVal == null ? "" : defVal);
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle(R.string.app_name)
                    .setMessage(message)
                    .setView(input)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) {
                            result.confirm(input.getText().toString());
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) { result.cancel(); }
                    })
                    .show();
            return true;
        }
    }

    /**
     * Sends each download down one path: blobs and data URLs go to the shim; the site's installer
     * opens outside; a file answering a recent post on the same page is fetched again by the shim;
     * everything else goes to DownloadManager.
     */
    private class Downloads implements DownloadListener {
        @Override
        public void onDownloadStart(final String url, final String userAgent,
                                    String contentDisposition, String mimeType, long length) {
            if (url == null) return;
            // The file name is guessed from the URL, Content-Disposition and type.
            final String name = URLUtil.guessFileName(url, contentDisposition, mimeType);

            // These URLs exist only inside the page, so the shim reads them and sends them back
            // through fileBegin, fileChunk and fileEnd.
            if (url.startsWith("blob:") || url.startsWith("data:")) {
                // A file made in the page is read out by the shim and sent
                // back through the bridge.
                web.evaluateJavascript("window.__emisBlob&&window.__emisBlob("
                        + JSONObject.quote(url) + "," + JSONObject.quote(name) + "," +
                        JSONObject.quote(mimeType == null ? "" : mimeType) + ")", null);
                return;
            }

            // Uri.parse does not throw on bad input, so a URL with no host just fails isOurs.
            Uri u = Uri.parse(url);
            if (isOurs(u.getHost()) && isInstaller(u)) {
                // The app's own installer is opened outside the app.
                openOutside(url);
                return;
            }

            // A file answering the form just posted is fetched again by the
            // shim, together with the form.
            String page = web.getUrl() == null ? "" : stripFragment(web.getUrl());
            // Fragments are ignored on both sides. Example: a download of ".../Report.aspx" while
            // ".../Report.aspx#top" is shown, 30 seconds after a post, goes to the shim; after
            // three minutes it goes to DownloadManager.
            if (stripFragment(url).equals(page) && System.currentTimeMillis() - lastPostAt < 120000) {
                web.evaluateJavascript("window.__emisRefetch&&window.__emisRefetch(" +
                        JSONObject.quote(name) + "," +
                        JSONObject.quote(mimeType == null ? "" : mimeType) + ")", null);
                toast("Preparing " + name + "...");
                return;
            }

            Runnable start = new Runnable() {
                public void run() { enqueue(url, userAgent, name, mimeType); }
            };

            // Below API 29, writing to the public Downloads folder needs the storage permission,
            // so the download waits in pendingDownload.
            if (Build.VERSION.SDK_INT < 29 && !granted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // A file waiting in the slot is dropped.
                if (pendingPart != null) pendingPart.delete();
                pendingPart = null;
                pendingDownload = start;
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_STORAGE);
            } else {
                start.run();
            }
        }
    }

    /**
     * Returns the URL up to its first '#', or the whole URL when it has none.
     */
    private static String stripFragment(String url) {
        int hash = url.indexOf('#');
        return hash >= 0 ? url.substring(0, hash) : url;
    }

    /**
     * Queues a download with the session cookies and user agent into the public Downloads folder,
     * and tells the user where it will be.
     */
    private void enqueue(String url, String userAgent, String name, String mime) {
        try {
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            // The download needs the sign-in cookies.
            String cookies = CookieManager.getInstance().getCookie(url);
            // DownloadManager makes its own request, so the WebView's cookies for this URL are
            // copied onto it.
            if (cookies != null) req.addRequestHeader("Cookie", cookies);
            // Without a user agent from the WebView, the view's own user agent string is used.
            req.addRequestHeader("User-Agent", userAgent != null ? userAgent : web.getSettings().getUserAgentString());
            if (mime != null && mime.length() > 0) req.setMimeType(mime);
            req.setTitle(name);
            req.setDescription(getString(R.string.app_name));
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The file goes under the guessed name in the public Downloads folder.
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            // Any failure up to here, such as a malformed URL, gives the one failure message.
            dm.enqueue(req);
            toast("Downloading " + name + " - it will be in Downloads.");
        } catch (Exception e) {
            toast("The download could not start.");
        }
    }

    /**
     * Starts the system chooser for the page's request, with a camera entry beside it when a photo
     * would do and the camera is allowed on API 29 and up. Returns false, with the callback
     * dropped, when no app can handle it.
     */
    private boolean openChooser(FileChooserParams params) {
        Intent pick = pickerIntent(params);
        Intent chooser = Intent.createChooser(pick, "Choose a file");

        // Offer the camera beside the picker when images are accepted.
        cameraUri = null;
        // newPhotoUri writes a relative path, which the media store takes only from API 29, hence
        // the version test.
        if (acceptsImages(params) && Build.VERSION.SDK_INT >= 29
                && granted(Manifest.permission.CAMERA)) {
            // A failed insert just leaves the camera out of the chooser.
            Uri shot = newPhotoUri();
            if (shot != null) {
                Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                camera.putExtra(MediaStore.EXTRA_OUTPUT, shot);
                // The camera app needs to read and write the new media entry.
                camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                cameraUri = shot;
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
            }
        }

        try {
            // The result comes back in onActivityResult under REQ_FILE.
            startActivityForResult(chooser, REQ_FILE);
        } catch (Exception e) {
            if (cameraUri != null) {
                // The unused photo entry is removed again.
                try { getContentResolver().delete(cameraUri, null, null); } catch (Exception ignored) { }
                cameraUri = null;
            }
            // Cleared without being answered; the false return tells the WebView the request was
            // not taken.
            fileCallback = null;
            toast("No app on this phone can pick a file.");
            return false;
        }
        return true;
    }

    /**
     * Set the first time the camera is asked for a file request, so later requests go straight to
     * the chooser.
     */
    private boolean askedCamera;

    /**
     * Parses an origin string and checks its host; anything unparsable counts as foreign.
     */
    private static boolean originIsOurs(String origin) {
        try {
            return isOurs(Uri.parse(origin).getHost());
        } catch (Exception e) {
            return false;
        }
    }

    // Whether a photo would do for the request: no types given, or images among them.
    private static boolean acceptsImages(FileChooserParams params) {
        // Raw accept entries, lower-cased but not mapped, e.g. ".pdf" stays ".pdf".
        ArrayList<String> types = acceptList(params);
        // No types at all means any file, and a photo would do.
        if (types.isEmpty()) return true;
        for (String t : types) {
            if (t.startsWith("image") || t.equals("*/*") || t.equals(".jpg") || t.equals(".jpeg")
                    || t.equals(".png")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates an empty JPEG entry under Pictures/eMIS for the camera to write into, named with the
     * current time in milliseconds; null on failure.
     */
    private Uri newPhotoUri() {
        try {
            ContentValues v = new ContentValues();
            v.put(MediaStore.Images.Media.DISPLAY_NAME,
                    "eMIS_" + System.currentTimeMillis() + ".jpg");
            v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // Relative paths in the media store are an API 29 feature, matching the callers'
            // version test.
            v.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/eMIS");
            return getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        } catch (Exception e) {
            return null;
        }
    }

    private static Intent pickerIntent(FileChooserParams params) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        ArrayList<String> mimes = new ArrayList<String>();
        boolean anything = false;
        String[] accept = params == null ? null : params.getAcceptTypes();
        if (accept != null) {
            for (String filters : accept) {
                if (filters == null) continue;
                // One accept entry may hold several types split by commas or semicolons.
                for (String filter : filters.split("[,;]")) {
                    filter = filter.trim().toLowerCase(Locale.US);
                    if (filter.length() == 0) continue;
                    // An extension the MIME map does not know stays as it is, e.g. ".xyz", and the
                    // slash test then treats it as unknown.
                    if (filter.startsWith(".")) {
                        // Extensions are turned into MIME types.
                        String m = MimeTypeMap.getSingleton()
                                .getMimeTypeFromExtension(filter.substring(1));
                        filter = m == null ? filter : m;
                    }
                    // No slash, or one at position 0, makes the picker offer every type.
                    if (filter.indexOf('/') < 1) {
                        anything = true;            // an unknown type: offer everything
                    } else if (!mimes.contains(filter)) {
                        mimes.add(filter);
                    }
                }
            }
        }
        // An unknown type anywhere, or no types at all, opens the picker to everything.
        if (anything || mimes.isEmpty()) {
            intent.setType("*/*");
        } else if (mimes.size() == 1) {
            intent.setType(mimes.get(0));
        } else {
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimes.toArray(new String[mimes.size()]));
        }
        // Multiple selection is allowed only when the page's input asks for it.
        if (params != null && params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        return intent;
    }

    /**
     * Splits the accept types the same way as pickerIntent, but keeps extensions as they are.
     */
    private static ArrayList<String> acceptList(FileChooserParams params) {
        ArrayList<String> mimes = new ArrayList<String>();
        String[] accept = params == null ? null : params.getAcceptTypes();
        if (accept != null) {
            for (String filters : accept) {
                if (filters == null) continue;
                for (String filter : filters.split("[,;]")) {
                    filter = filter.trim().toLowerCase(Locale.US);
                    if (filter.length() > 0) mimes.add(filter);
                }
            }
        }
        return mimes;
    }

    private static boolean asksForImages(FileChooserParams params) {
        for (String m : acceptList(params)) {
            if (m.startsWith("image") || m.equals(".jpg") || m.equals(".jpeg") || m.equals(".png")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Answers the waiting file request with the chosen files, the new photo or null, and removes a
     * photo entry that was not used.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes go to the default handling.
        if (requestCode != REQ_FILE) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // With no waiting request there is nothing to answer.
        if (fileCallback == null) return;
        Uri[] result = null;
        if (resultCode == RESULT_OK) {
            // Several picks arrive as ClipData, one as the data URI.
            if (data != null && data.getClipData() != null) {
                ClipData clip = data.getClipData();
                result = new Uri[clip.getItemCount()];
                for (int i = 0; i < clip.getItemCount(); i++) result[i] = clip.getItemAt(i).getUri();
            } else if (data != null && data.getData() != null) {
                result = new Uri[]{data.getData()};
            } else if (cameraUri != null) {
                result = new Uri[]{cameraUri};   // the camera answers with nothing but the photo it wrote
            }
        }
        // An empty array or a null first item is sent as null, which the WebView takes as
        // cancelled.
        if (result != null && (result.length == 0 || result[0] == null)) result = null;
        // A photo entry that was not used is removed again.
        if (cameraUri != null && (result == null || !cameraUri.equals(result[0]))) {
            // The entry made for a photo is deleted when the user picked something else or
            // cancelled.
            try { getContentResolver().delete(cameraUri, null, null); } catch (Exception ignored) { }
        }
        // The callback is answered once and then cleared, along with the photo URI.
        fileCallback.onReceiveValue(result);
        fileCallback = null;
        cameraUri = null;
    }

    /**
     * Checks a runtime permission for this app.
     */
    private boolean granted(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Hands each permission answer to the request waiting for it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // Any grant counts, so coarse location alone allows location.
        boolean ok = false;
        for (int r : results) {
            if (r == PackageManager.PERMISSION_GRANTED) ok = true;
        }
        // Each branch clears its pending slot so the answer is used once.
        if (requestCode == REQ_GEO && geoCallback != null) {
            geoCallback.invoke(geoOrigin, ok, false);
            geoCallback = null;
        } else if (requestCode == REQ_CAMERA && pendingMedia != null) {
            if (ok) {
                pendingMedia.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
            } else {
                pendingMedia.deny();
            }
            pendingMedia = null;
        } else if (requestCode == REQ_CAMERA_PICK && pendingChooser != null) {
            // The chooser opens either way, with the camera only if it was allowed.
            FileChooserParams params = pendingChooser;
            pendingChooser = null;
            ValueCallback<Uri[]> callback = fileCallback;
            // The chooser opens whatever the camera answer was; if it cannot, the stored callback
            // is answered with null here.
            if (callback != null && !openChooser(params)) callback.onReceiveValue(null);
        } else if (requestCode == REQ_STORAGE && pendingDownload != null) {
            Runnable start = pendingDownload;
            File part = pendingPart;
            pendingDownload = null;
            pendingPart = null;
            // A refusal drops the download or the file.
            if (ok) {
                start.run();
            } else {
                if (part != null) part.delete();
                toast("Allow the app to save files to download them.");
            }
        }
    }

    // Removes part files left behind by an earlier run.
    private void clearParts() {
        // Deletes cache files named like those fileBegin creates with createTempFile.
        try {
            File[] files = getCacheDir().listFiles();
            if (files == null) return;
            for (File f : files) {
                // Only names starting "emis-" and ending ".part" are removed.
                if (f.getName().startsWith("emis-") && f.getName().endsWith(".part")) f.delete();
            }
        } catch (Exception ignored) { }
    }

    /**
     * Takes ownership of the part file: copies it into Downloads on a new thread, deletes it and
     * then offers to open the result. Below API 29 without storage permission it waits in
     * pendingDownload, or is deleted when that slot is taken.
     */
    private void saveFile(final String name, final String mime, final File part) {
        // Android 10 gives downloads their own folder and needs no
        // permission for it: older versions get one asked.
        if (Build.VERSION.SDK_INT < 29 && !granted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Only one file can wait for the permission; a later one is deleted straight away.
            if (pendingDownload == null) {
                pendingDownload = new Runnable() {
                    public void run() { saveFile(name, mime, part); }
                };
                pendingPart = part;
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_STORAGE);
            } else {
                // A request is already waiting: give up on this file.
                part.delete();
                // The file asked about first still waits; this one has already been deleted.
                toast("Allow the app to save files, then try again.");
            }
            return;
        }
        // Copied off the main thread; the part file goes either way.
        new Thread(new Runnable() {
            // Runs off the main thread because the file can be up to MAX_FILE bytes.
            public void run() {
                Uri uri = null;
                try {
                    uri = store(name, mime, part);
                } catch (Exception e) {
                    uri = null;
                } catch (OutOfMemoryError e) {
                    uri = null;
                } finally {
                    // Deleted whether the copy worked or not.
                    part.delete();
                }
                // A null Uri means failure, which the user is told about on the main thread.
                final Uri done = uri;
                ui.post(new Runnable() {
                    public void run() {
                        if (done == null) {
                            toast("The file could not be saved.");
                        } else {
                            offerOpen(name, mime, done);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Copies the part file into the stream in 64 KiB blocks and closes the input; the caller
     * closes the output.
     */
    private static void copy(File part, OutputStream out) throws IOException {
        InputStream is = new FileInputStream(part);
        try {
            byte[] buf = new byte[65536];
            int n;
            while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
        } finally {
            is.close();
        }
    }

    /**
     * Writes the part file into the public Downloads folder and returns a content Uri for it.
     */
    private Uri store(String name, String mime, File part) throws Exception {
        // From API 29 the media store gets a new Downloads entry, and no storage permission is
        // needed.
        if (Build.VERSION.SDK_INT >= 29) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.Downloads.DISPLAY_NAME, name);
            v.put(MediaStore.Downloads.MIME_TYPE, mime);
            v.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            // A null Uri means the media store would not create the entry.
            Uri out = getContentResolver().insert(downloadsCollection(), v);
            if (out == null) throw new IllegalStateException("no place");
            try {
                OutputStream os = getContentResolver().openOutputStream(out);
                if (os == null) throw new IllegalStateException("no stream");
                // The stream is closed even when the copy fails.
                try { copy(part, os); } finally { os.close(); }
            } catch (Exception e) {
                // A failed copy takes its unfinished entry out of Downloads again.
                getContentResolver().delete(out, null, null);
                throw e;
            }
            return out;
        }
        // Below API 29 the file is written straight into the public Downloads folder.
        @SuppressWarnings("deprecation")
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The folder is made when it is missing.
        if (!dir.exists()) dir.mkdirs();
        // An existing file is never written over; the new one gets a number.
        File out = new File(dir, name);
        // Example: with "report.pdf" present the file becomes "report (1).pdf", and with that
        // present too, "report (2).pdf".
        int n = 1;
        while (out.exists()) {
            out = new File(dir, insertNumber(name, n));
            n++;
        }
        OutputStream os = new FileOutputStream(out);
        try {
            try { copy(part, os); } finally { os.close(); }
        } catch (IOException e) {
            // A partly written file does not stay in Downloads.
            out.delete();
            throw e;
        }
        // Registered with DownloadManager so that it shows in Downloads.
        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // Registering the written file with DownloadManager makes it show in Downloads with a
        // notification.
        long id = dm.addCompletedDownload(out.getName(), getString(R.string.app_name), true,
                mime, out.getAbsolutePath(), out.length(), true);
        // The content Uri lets another app open the file with a read grant.
        return dm.getUriForDownloadedFile(id);
    }

    /**
     * Returns the Downloads collection, or the external files collection when it cannot be found.
     */
    private static Uri downloadsCollection() {
        // Looked up by name, with the general files collection as the fallback.
        try {
            // Found by reflection, so a failure only changes which collection receives the file.
            Class<?> dl = Class.forName("android.provider.MediaStore$Downloads");
            return (Uri) dl.getField("EXTERNAL_CONTENT_URI").get(null);
        } catch (Exception e) {
            return MediaStore.Files.getContentUri("external");
        }
    }

    /**
     * Puts " (n)" before the last dot, e.g. "report.pdf" and 2 give "report (2).pdf"; "notes"
     * gives "notes (2)" and ".hidden" gives ".hidden (2)", since a dot at position 0 does not
     * count.
     */
    private static String insertNumber(String name, int n) {
        int at = name.lastIndexOf('.');
        if (at > 0) return name.substring(0, at) + " (" + n + ")" + name.substring(at);
        return name + " (" + n + ")";
    }

    /**
     * Shows the saved file's name and offers a button that opens it, or shows the Downloads list
     * on API 24 to 28.
     */
    private void offerOpen(String name, final String mime, final Uri uri) {
        if (isFinishing()) return;
        // On Android 7 to 9 the button opens the Downloads list instead of the file.
        final boolean list = Build.VERSION.SDK_INT >= 24 && Build.VERSION.SDK_INT < 29;
        // Not shown when the activity is closing.
        new AlertDialog.Builder(this)
                .setTitle("Downloaded")
                .setMessage(name + " is in Downloads.")
                .setPositiveButton(list ? "Show in Downloads" : "Open", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        try {
                            Intent open;
                            // On the list path no Uri is passed, so no read grant is needed.
                            if (list) {
                                open = new Intent("android.intent.action.VIEW_DOWNLOADS");
                            } else {
                                open = new Intent(Intent.ACTION_VIEW);
                                open.setDataAndType(uri, mime);
                                open.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                            // NEW_TASK opens the viewer in its own task, and a failure gets a
                            // message that fits the path taken.
                            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(open);
                        } catch (Exception e) {
                            toast(list ? "Open the Downloads app to see the file."
                                    : "No app on this phone opens this kind of file.");
                        }
                    }
                })
                .setNegativeButton("Close", null)
                .show();
    }

}
