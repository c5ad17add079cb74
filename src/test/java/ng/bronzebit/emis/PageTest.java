/*
 * Covers what a page asks of the app through its WebChromeClient, its WebViewClient and the
 * eMISApp bridge. Each test plays the WebView's side, calling the client with hand-made callbacks
 * that record into answers. Where the app asks for a runtime permission, answer() replies to it
 * and checks its request code. File choice, location and camera are tested this way, with other
 * origins refused for location and camera. Alerts, confirms and prompts become the app's own
 * dialogs. Printing goes through the PrintSpooler shadow only on site pages, and a certificate
 * error cancels the load.
 */
package ng.bronzebit.emis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import host.PrintSpooler;

/** J10 to J16: what a page asks of the app through the WebView and the bridge. */
@org.robolectric.annotation.Config(shadows = {PrintSpooler.class, PrintSpooler.Engine.class})
public class PageTest extends AppTest {
    static final String PAGE = Config.BASE_URL + "/staff/home.aspx";
    // Filled by the callbacks in the order the app calls them; JUnit makes a new instance per
    // test, so it starts empty.
    final List<Object> answers = new ArrayList<Object>();

    /** The user's answer to the permission the app asked for last. */
    void answer(int code, boolean grant) {
        // Reads the app's latest permission request, so it must run after the app has asked.
        ShadowActivity.PermissionsRequest last = shadowOf(app).getLastRequestedPermission();
        String[] asked = last.requestedPermissions;
        // Grants are also set on the application, so the app's later checks find them.
        if (grant) shadowOf(app.getApplication()).grantPermissions(asked);
        int[] results = new int[asked.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // A request code other than the expected one fails here.
        assertEquals(code, last.requestCode);
        // Delivered as the system would deliver it; the looper is then drained for what the app
        // posts in reply.
        app.onRequestPermissionsResult(code, asked, results);
        idle();
    }

    @Test
    public void fileInputOpensChooserOfItsTypesAndHandsBackTheChoice() {
        start();
        finish(PAGE);
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            // A single accept string holding a comma list, as an HTML accept attribute gives it.
            public String[] getAcceptTypes() { return new String[]{".pdf,image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
        ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() {
            public void onReceiveValue(Uri[] value) { answers.add(value == null ? "cancel" : value[0]); }
        };
        // True means the app took the request and will answer the callback.
        assertTrue(chrome().onShowFileChooser(web, callback, params));
        // The chooser starts only once this permission answer is in.
        answer(24, true);
        Intent chooser = shadowOf(app).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Arrays.asList("application/pdf", "image/*"),
                Arrays.asList(pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));
        // Initial intents are offered next to the picker.
        assertNotNull(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
        Uri picked = Uri.parse("content://media/external/file/5");
        // The result's data reaches the callback as its only Uri.
        shadowOf(app).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        // A second chooser needs no permission answer, since the first grant already stands.
        assertTrue(chrome().onShowFileChooser(web, callback, params));
        // Cancel hands the callback null, recorded as "cancel".
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(picked, "cancel"), answers);
    }

    @Test
    public void locationForTheSiteOnceGrantedOthersRefused() {
        start();
        GeolocationPermissions.Callback cb = new GeolocationPermissions.Callback() {
            public void invoke(String origin, boolean allow, boolean retain) { answers.add(origin + " " + allow); }
        };
        // A foreign origin is refused at once, with no permission request.
        chrome().onGeolocationPermissionsShowPrompt("https://example.org/", cb);
        chrome().onGeolocationPermissionsShowPrompt(Config.BASE_URL + "/", cb);
        // The site's prompt waits for the runtime permission and is allowed once it is granted;
        // the order in answers shows the refusal came first.
        answer(21, true);
        assertEquals(Arrays.asList("https://example.org/ false", Config.BASE_URL + "/ true"), answers);
    }

    PermissionRequest camera(final String origin) {
        return new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin); }
            // Asks for both video and audio capture.
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
            public void grant(String[] resources) { answers.add(origin + " " + Arrays.asList(resources)); }
            public void deny() { answers.add(origin + " denied"); }
        };
    }

    @Test
    public void cameraForTheSiteOnceGrantedOthersDenied() {
        start();
        chrome().onPermissionRequest(camera("https://example.org/"));
        chrome().onPermissionRequest(camera(Config.BASE_URL + "/"));
        // Lets the site's request post its permission ask.
        idle();
        answer(22, true);
        // The site is granted only video, although audio was asked for too.
        assertEquals(Arrays.asList("https://example.org/ denied",
                Config.BASE_URL + "/ [" + PermissionRequest.RESOURCE_VIDEO_CAPTURE + "]"), answers);
    }

    JsPromptResult result() {
        return new JsPromptResult(new JsResult.ResultReceiver() {
            public void onJsResultComplete(JsResult r) {
                answers.add(((JsPromptResult) r).getStringResult());
            }
        });
    }

    @Test
    public void pageDialogsAreTheAppsAndAnswerThePage() {
        start();
        // The alert is taken by the app and shown as its own dialog titled eMIS.
        assertTrue(chrome().onJsAlert(web, PAGE, "Saved.", result()));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // OK completes the alert with no string, which is the first null in answers.
        tap(alert, DialogInterface.BUTTON_POSITIVE);
        assertEquals("eMIS", shadowOf(alert).getTitle().toString());
        assertEquals("Saved.", shadowOf(alert).getMessage().toString());
        JsPromptResult confirm = result();
        chrome().onJsConfirm(web, PAGE, "Delete?", confirm);
        tap(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        // Negative cancels the confirm.
        assertTrue(shadowOf(confirm).wasCancelled());
        chrome().onJsPrompt(web, PAGE, "Class?", "JSS 1", result());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText("JSS 2");
        tap(prompt, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(null, "JSS 2"), answers);
    }

    @Test
    public void printOnSitePagesOnly() throws Exception {
        start();
        // jobs is static on the shadow, so it is cleared before counting.
        PrintSpooler.jobs.clear();
        finish("https://example.org/page");
        // Off the site, print does nothing.
        bridge("print");
        finish(PAGE);
        bridge("print");
        // One job, named from the page title, printed on A4.
        assertEquals(Arrays.asList("eMIS - " + web.getTitle() + " on ISO_A4"), PrintSpooler.jobs);
    }

    @Test
    public void appVersionIsTheBuilds() throws Exception {
        start();
        // The bridge reports the build's version as a string.
        assertEquals("1.1.0", bridge("appVersion"));
    }

    @Test
    public void certificateErrorCancelsAndTells() {
        start();
        SslErrorHandler handler = new SslErrorHandler() {
            public void cancel() { answers.add("cancel"); }
            public void proceed() { answers.add("proceed"); }
        };
        // An untrusted certificate is cancelled, never proceeded with, and the user is told by
        // toast.
        client().onReceivedSslError(web, handler, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, PAGE));
        assertEquals(Arrays.asList("cancel"), answers);
        assertEquals("A secure connection to the eMIS could not be made.", ShadowToast.getTextOfLatestToast());
    }
}
