/*
 * Checks the launch. A leftover part file in the cache is deleted, and the start page loads under
 * a cover that shows the splash mark and the state's name. The cover stays up past a second of
 * loading and is gone 300 ms after the start page's onPageFinished.
 */
package ng.bronzebit.emis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** J1: the launcher's start, with the settings of Config. */
public class StartTest extends AppTest {
    @Test
    public void coverOverStartPageComesDownWhenItFinishes() throws Exception {
        // Created before start(), so the launch finds it and must delete it.
        File part = new File(RuntimeEnvironment.getApplication().getCacheDir(), "emis-1.part");
        assertTrue(part.createNewFile());
        start();
        assertFalse("left-over part files are deleted", part.exists());
        ViewGroup root = (ViewGroup) web.getParent();
        // The WebView's parent holds three children, with the cover last and so drawn on top.
        assertEquals(3, root.getChildCount());
        ViewGroup cover = (ViewGroup) root.getChildAt(2);
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertEquals(R.drawable.splash_mark, shadowOf(((ImageView) cover.getChildAt(0)).getDrawable()).getCreatedFromResId());
        // The state's name and a fixed line, joined by a newline.
        assertEquals(Config.STATE_NAME + "\nEducation Management Information System",
                ((TextView) cover.getChildAt(1)).getText().toString());
        String first = Config.BASE_URL + Config.START_PATH;
        assertEquals(first, shadowOf(web).getLastLoadedUrl());
        // A link on the site's own host stays in the view.
        assertFalse(client().shouldOverrideUrlLoading(web, "https://" + Config.HOST + "/staff/login.aspx"));

        // A second with no finish leaves the cover up, so the load alone does not take it down.
        later(1000);
        assertEquals(View.VISIBLE, cover.getVisibility());
        client().onPageFinished(web, first);
        // 300 ms after the finish, the cover is GONE.
        later(300);
        assertEquals(View.GONE, cover.getVisibility());
    }
}
