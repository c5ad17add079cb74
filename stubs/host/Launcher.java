/*
 * The app's start in its host, Robolectric: MainActivity is created through Robolectric from the
 * launcher's intent (the manifest's MAIN/LAUNCHER entry), against the portal stand-in of
 * stubs/portal (started here unless one already answers on port 443), with the AndroidKeyStore
 * stand-in in place as on a device. It prints what the screen shows: the cover's text, the address
 * the WebView loads and any dialog. A stand-in of the device's launcher, not a test.
 *
 * Run: mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;

import ng.bronzebit.emis.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import portal.Portal;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        Portal.start(new File("stubs/portal/version.properties"));
        AndroidKeyStore.register();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity app = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The version check answers on its own thread: give it a few seconds.
        for (int i = 0; i < 40 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        ViewGroup root = (ViewGroup) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Started " + launch.getComponent().getClassName());
        for (int i = 0; i < root.getChildCount(); i++) show(root.getChildAt(i), "  ");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle());
            System.out.println("  " + shadowOf(dialog).getMessage());
            for (int b : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                if (dialog.getButton(b) != null) System.out.println("  [" + dialog.getButton(b).getText() + "]");
            }
        }
    }

    private static void show(View v, String indent) {
        String what = v.getClass().getSimpleName() + (v.getVisibility() == View.VISIBLE ? "" : " (hidden)");
        if (v instanceof WebView) what += " loading " + shadowOf((WebView) v).getLastLoadedUrl();
        if (v instanceof TextView) what += ": " + ((TextView) v).getText().toString().replace("\n", " / ");
        System.out.println(indent + what);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) show(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }
}
