/*
 * Checks the about screen's web view: JavaScript is on and the help page loads at start,
 * about:blank replaces it on pause, the help page loads again on resume, and the back row finishes
 * the activity.
 */
package cn.dalbenor.ala.activity;

import android.webkit.WebView;

import cn.dalbenor.ala.AppHost;
import cn.dalbenor.ala.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    /**
     * Expected help URL, compared with the web view's last loaded URL.
     */
    static final String HELP = "https://help.vendor.example/help.htm";

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
    }

    /** The help page loads on each resume, a blank page on pause; back closes. */
    @Test
    public void helpReloadsOnResume() throws Exception {
        ActivityController<Activity_about> c = Robolectric.buildActivity(Activity_about.class).setup();
        Activity_about a = c.get();
        WebView web = a.findViewById(R.id.webView1);
        // getLastLoadedUrl reflects only the most recent loadUrl, so each assert checks the load
        // made by the lifecycle step just before it.
        assertEquals(HELP, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        c.pause();
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        c.resume();
        assertEquals(HELP, shadowOf(web).getLastLoadedUrl());
        assertFalse(a.isFinishing());
        a.findViewById(R.id.rl_backToTagList).performClick();
        assertTrue(a.isFinishing());
    }
}
