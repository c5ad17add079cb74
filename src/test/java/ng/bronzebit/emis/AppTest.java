/*
 * Sets up the Robolectric tests that drive MainActivity and its WebView. Before each test, a
 * settings file is written, the portal is started on it and AndroidKeyStore is registered. start()
 * then builds MainActivity from the package's launch intent, and found() reaches the WebView
 * through the content view's first child's first child. The helpers play the WebView's part:
 * finish records a load, its history entry and onPageFinished, bridge calls a method on the
 * eMISApp object by reflection, and request builds main-frame requests. finish, bridge and tap
 * drain the main looper afterwards, so anything posted has run before a test asserts.
 */
package ng.bronzebit.emis;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebChromeClient;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import host.AndroidKeyStore;
import portal.Portal;

/** Starts MainActivity as the launcher does, against the portal stand-in, and drives it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Written by settings() and handed to Portal.start. The path is relative, so it lands under
     * target in the working directory.
     */
    static final File SETTINGS = new File("target/test-version.properties");
    /**
     * Kept so a test can recreate the activity; found() must then run again to refresh app and
     * web.
     */
    ActivityController<MainActivity> controller;
    MainActivity app;
    WebView web;

    @Before
    public void portal() throws Exception {
        // Runs before each test, so every test begins with these settings written before the
        // portal starts.
        settings("ok=true\nmin=2\nlatest=2\n");
        Portal.start(SETTINGS);
        AndroidKeyStore.register();
    }

    static void settings(String text) throws Exception {
        // Each call overwrites the whole file, and try-with-resources closes the writer so the
        // text is flushed before the portal reads it.
        try (FileWriter w = new FileWriter(SETTINGS)) { w.write(text); }
    }

    MainActivity start() {
        // Uses the launcher's intent for this package, so the activity starts as it would from the
        // home screen.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // by the time found() looks.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        return found();
    }

    /** The activity and its WebView, again after a recreation. */
    MainActivity found() {
        app = controller.get();
        // Depends on the layout: the content view's first child is a container whose first child
        // is the WebView. StartTest shows the same container also holds the cover.
        web = (WebView) ((ViewGroup) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        return app;
    }

    WebViewClient client() { return shadowOf(web).getWebViewClient(); }

    WebChromeClient chrome() { return shadowOf(web).getWebChromeClient(); }

    /** Loads a page as the WebView would, up to its finish. */
    void finish(String url) {
        web.loadUrl(url);
        // Pushing the entry gives the shadow a history, which getUrl() and Back then see, and
        // onPageFinished is called by hand in its place.
        shadowOf(web).pushEntryToHistory(url);
        client().onPageFinished(web, url);
        idle();
    }

    /** A call from the page's script through window.eMISApp. */
    Object bridge(String name, Object... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("eMISApp");
        // Matches on the name alone, so the first public method with that name is called and args
        // must fit its parameters.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name)) {
                // Lets invoke reach a public method even when the bridge's class itself is not
                // public.
                m.setAccessible(true);
                Object answer = m.invoke(bridge, args);
                // Drains the looper so anything the call posted to the main thread has run before
                // the answer comes back.
                idle();
                return answer;
            }
        }
        // An unknown name fails loudly rather than returning null, which a void bridge method also
        // returns.
        throw new NoSuchMethodException(name);
    }

    /** A main-frame request as the WebView reports it to the client. */
    static WebResourceRequest request(final String url, final String method) {
        // Answers only the getters a client may call: always main frame, never a redirect or
        // gesture, and no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Taps a dialog's button and lets its click run. */
    static void tap(AlertDialog d, int button) {
        d.getButton(button).performClick();
        idle();
    }

    /**
     * Runs every task due now on the main looper without moving its clock.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Moves the main looper's clock on by ms and runs whatever falls due, which is how timed work
     * is made to fire.
     */
    static void later(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** The newest dialog, waiting for a background thread to post one. */
    static AlertDialog dialog(AlertDialog not) throws Exception {
        // Polls up to 100 times with 50 ms sleeps, about five seconds, because the dialog is
        // posted from another thread. not is a dialog already showing, so it is never mistaken for
        // the new one, and null means none came.
        for (int i = 0; i < 100; i++) {
            idle();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (d != null && d != not) return d;
            Thread.sleep(50);
        }
        return null;
    }
}
