/*
 * Launches MainActivity and checks its first screen. The tab container holds a ViewPagerFragment
 * with Downloader and History tabs, and the downloader's link field and its Fetch and Clear
 * buttons are present.
 */
package com.daltazo.instaplusdownloader;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.EditText;

import com.daltazo.instaplusdownloader.fragments.ViewPagerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void mainActivityShowsBothTabsAndTheDownloader() {
        MainActivity activity = Launch.app();

        Fragment tabs = activity.getSupportFragmentManager().findFragmentById(R.id.tabs_container);
        // instanceof is false for null, so this also checks that the fragment was added.
        assertTrue(tabs instanceof ViewPagerFragment);
        TabLayout tabLayout = (TabLayout) activity.findViewById(R.id.tabs);
        assertEquals(2, tabLayout.getTabCount());
        assertEquals("Downloader", tabLayout.getTabAt(0).getText());
        assertEquals("History", tabLayout.getTabAt(1).getText());
        // The cast also checks the view's type: a view of another class fails with
        // ClassCastException.
        assertNotNull((EditText) activity.findViewById(R.id.link));
        assertEquals("Fetch", ((Button) activity.findViewById(R.id.fetch_button)).getText());
        assertEquals("Clear", ((Button) activity.findViewById(R.id.clear_button)).getText());
    }
}
