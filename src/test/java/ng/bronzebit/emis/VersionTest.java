package ng.bronzebit.emis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import portal.Portal;

/** J2: the version check against the portal stand-in, and the update notices. */
public class VersionTest extends AppTest {
    @Test
    public void requiredUpdateStaysAndShowsAgainOnReturn() throws Exception {
        settings("ok=true\nmin=3\nlatest=3\nlatestName=1.2.0\npath=/App/get.ashx\n");
        start();
        AlertDialog shown = dialog(null);
        assertEquals("Update required", shadowOf(shown).getTitle());
        assertTrue(shadowOf(shown).getMessage().toString().contains("version 1.2.0"));
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent update = shadowOf(app).getNextStartedActivity();
        assertEquals(Config.BASE_URL + "/App/get.ashx", update.getDataString());
        assertTrue("Update now leaves a required notice up", shown.isShowing());

        controller.pause().resume();
        AlertDialog again = dialog(shown);
        assertEquals("Update required", shadowOf(again).getTitle());
        assertTrue(again.isShowing());
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue("Close the app finishes", app.isFinishing());
    }

    @Test
    public void optionalUpdateIsOfferedOnce() throws Exception {
        settings("ok=true\nmin=2\nlatest=3\n");
        start();
        AlertDialog shown = dialog(null);
        assertEquals("A new version is available", shadowOf(shown).getTitle());
        shown.dismiss();
        int checks = Portal.versionChecks;
        // Back after more than 20 minutes (the host's clock is the real one: the last check is
        // moved back), the version is asked again but not offered again.
        Field last = MainActivity.class.getDeclaredField("lastCheck");
        last.setAccessible(true);
        last.setLong(app, last.getLong(app) - 21 * 60 * 1000L);
        controller.pause().resume();
        for (int i = 0; i < 100 && Portal.versionChecks == checks; i++) Thread.sleep(50);
        assertTrue(Portal.versionChecks > checks);
        assertNull(dialog(shown));
    }

    @Test
    public void replyWithoutOkShowsNothing() throws Exception {
        settings("ok=false\nmin=3\nlatest=3\n");
        int checks = Portal.versionChecks;
        start();
        for (int i = 0; i < 100 && Portal.versionChecks == checks; i++) Thread.sleep(50);
        assertNull(dialog(null));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
