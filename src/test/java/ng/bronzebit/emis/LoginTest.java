/*
 * Follows a sign-in from the page's report to the saved list. signIn loads the login page, reports
 * the credentials through loginSubmitted, posts the same form to the portal over HTTP, then
 * finishes the page the 302 points to, and returns any dialog that is new by then. The tests check
 * the rest of the cycle. A new account is offered for saving, and the same password again asks
 * nothing. A changed password asks to update, and Neutral keeps an account from being offered
 * again. Entries can be removed from the list. After the key store is registered again, an entry
 * that can't be read is dropped and the page is told.
 */
package ng.bronzebit.emis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import host.AndroidKeyStore;

/** J7 and J8: a sign-in reported by the page is saved sealed, then filled in again. */
public class LoginTest extends AppTest {
    static final String LOGIN = Config.BASE_URL + "/staff/login.aspx";

    /** Signs in on the stand-in's page as the script reports it; the dialog it brings, if any. */
    AlertDialog signIn(String user, String label, String pass) throws Exception {
        // Remembered so that a dialog left over from an earlier sign-in is not taken for this one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        finish(LOGIN);
        // Reported before the form goes out, in the order the page's script uses.
        bridge("loginSubmitted", user, label, pass);
        HttpURLConnection c = (HttpURLConnection) new URL(LOGIN).openConnection();
        // Redirects are not followed, so the 302 and its Location can be checked and then loaded
        // through finish.
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("account=" + user + "&label=" + label + "&password=" + pass).getBytes("UTF-8"));
        }
        assertEquals(302, c.getResponseCode());
        // Location is a path, so it is joined to BASE_URL. Finishing that page is what brings the
        // offer.
        finish(Config.BASE_URL + c.getHeaderField("Location"));
        AlertDialog after = ShadowAlertDialog.getLatestAlertDialog();
        return after == before ? null : after;
    }

    @Test
    public void savedSignInIsOfferedAndFilled() throws Exception {
        start();
        AlertDialog offer = signIn("user1", "Head Teacher", "pw1");
        assertEquals("Save this sign-in?", shadowOf(offer).getTitle().toString());
        tap(offer, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Saved on this phone.", ShadowToast.getTextOfLatestToast());
        finish(LOGIN);
        // An empty argument gives the number of saved sign-ins, here one.
        assertEquals(1, bridge("savedLogins", ""));
        // An empty name opens the list to choose from; a name fills that account at once, as the
        // next test shows.
        bridge("chooseLogin", "");
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Saved sign-ins on this phone", shadowOf(list).getTitle().toString());
        // List items read "label (account)".
        assertEquals("Head Teacher (user1)", shadowOf(list).getItems()[0].toString());
        shadowOf(list).clickOnItem(0);
        idle();
        // The chosen entry reaches the page as a script call carrying the account and the
        // password.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("__emisFillLogin(\"user1\",\"pw1\")"));
    }

    @Test
    public void samePasswordRefreshesOtherAsksAndNeverIsKept() throws Exception {
        start();
        tap(signIn("user1", "", "pw1"), DialogInterface.BUTTON_POSITIVE);
        // The same account and password again: nothing to ask.
        assertNull(signIn("user1", "", "pw1"));
        AlertDialog update = signIn("user1", "", "pw2");
        assertEquals("Update the saved password?", shadowOf(update).getTitle().toString());
        tap(update, DialogInterface.BUTTON_POSITIVE);
        assertEquals("The saved password was updated.", ShadowToast.getTextOfLatestToast());
        // Neutral on a new account's offer stores a refusal, so the same sign-in brings no offer
        // and the count stays one.
        tap(signIn("user2", "", "pw1"), DialogInterface.BUTTON_NEUTRAL);
        assertNull(signIn("user2", "", "pw1"));
        finish(LOGIN);
        assertEquals(1, bridge("savedLogins", ""));
        bridge("chooseLogin", "user1");
        // The updated password, not pw1, is filled.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("\"pw2\""));
    }

    @Test
    public void removedOrUnreadableEntriesGo() throws Exception {
        start();
        tap(signIn("user1", "", "pw1"), DialogInterface.BUTTON_POSITIVE);
        tap(signIn("user2", "", "pw2"), DialogInterface.BUTTON_POSITIVE);
        finish(LOGIN);
        bridge("chooseLogin", "");
        // The two entries take items 0 and 1, so item 2 is the one that opens the removal list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idle();
        AlertDialog remove = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove which sign-in from this phone?", shadowOf(remove).getTitle().toString());
        shadowOf(remove).clickOnItem(0);
        idle();
        assertEquals("Removed from this phone.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, bridge("savedLogins", ""));
        // From here on, the remaining entry can no longer be read.
        AndroidKeyStore.register();
        bridge("chooseLogin", "user1");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The saved password could not be read"));
        // The unreadable entry has been dropped, and the page is told through __emisLoginsChanged.
        assertEquals(0, bridge("savedLogins", ""));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("__emisLoginsChanged"));
    }
}
