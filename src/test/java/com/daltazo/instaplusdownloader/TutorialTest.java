/*
 * Covers the first-launch tutorial. A MainActivity launched without the first_launch preference
 * starts TutorialScreen, and each test builds that screen from the very intent it sent. Pages are
 * reached by moving the ViewPager and looking up the fragment that FragmentPagerAdapter tags with
 * the pager id and the position. The tests check five text pages against the wlc_title_N and
 * wlc_desc_N strings, then a sixth permissions page. They also check the fade-out finish when
 * paging beyond it and the storage permission request.
 */
package com.daltazo.instaplusdownloader;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daltazo.instaplusdownloader.fragments.PermissionsFragment;
import com.daltazo.instaplusdownloader.utils.TutorialScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTypeface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    /**
     * Unlike Launch.app, nothing here sets first_launch, and Robolectric's preferences are fresh
     * for each test, so this launch counts as the first.
     */
    private static TutorialScreen firstLaunchTutorial() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent tutorial = shadowOf(first).getNextStartedActivity();
        assertEquals(TutorialScreen.class.getName(), tutorial.getComponent().getClassName());
        TutorialScreen screen = Robolectric.buildActivity(TutorialScreen.class, tutorial).setup().get();
        Launch.settle();
        return screen;
    }

    /**
     * "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its
     * fragments; settling first makes sure the page exists.
     */
    private static ViewGroup page(TutorialScreen screen, int position) {
        ViewPager pager = (ViewPager) screen.findViewById(android.R.id.list);
        pager.setCurrentItem(position, false);
        Launch.settle();
        return (ViewGroup) screen.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + position).getView();
    }

    /**
     * Looks a string up by resource name, so the loop can build wlc_title_1 through wlc_title_5.
     */
    private static String text(TutorialScreen screen, String name) {
        return screen.getString(screen.getResources().getIdentifier(name, "string", screen.getPackageName()));
    }

    @Test
    public void theTutorialOpensOnTheFirstLaunchOnly() {
        firstLaunchTutorial();

        // The first launch has already recorded that the tutorial was seen, so this launch starts
        // nothing.
        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNull(shadowOf(later).getNextStartedActivity());
    }

    @Test
    public void theTutorialShowsItsFivePagesThenThePermissionsPageAndFadesOut() {
        TutorialScreen screen = firstLaunchTutorial();
        ViewPager pager = (ViewPager) screen.findViewById(android.R.id.list);

        for (int i = 0; i < 5; i++) {
            ViewGroup page = page(screen, i);
            // Child 0 is the picture, child 1 the title and child 2 the description, in the order
            // BasicPage adds them.
            TextView title = (TextView) page.getChildAt(1);
            assertEquals(text(screen, "wlc_title_" + (i + 1)), title.getText());
            assertEquals(text(screen, "wlc_desc_" + (i + 1)), ((TextView) page.getChildAt(2)).getText());
            // The title's typeface comes from the asset at the configuration's title typeface
            // path.
            assertEquals("Montserrat-Bold.ttf", ((ShadowTypeface) Shadow.extract(title.getTypeface())).getFontDescription().getFamilyName());
            // Every text page keeps the primary colour as the pager background.
            assertEquals(screen.getResources().getColor(R.color.primary), ((ColorDrawable) pager.getBackground()).getColor());
        }
        page(screen, 5);
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":5") instanceof PermissionsFragment);

        // Index 6 lies past the permissions page; moving there finishes the screen with the
        // fade-out exit animation.
        pager.setCurrentItem(6, false);

        assertTrue(screen.isFinishing());
        assertEquals(android.R.anim.fade_out, shadowOf(screen).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void thePermissionsPageAsksForStorage() {
        TutorialScreen screen = firstLaunchTutorial();

        page(screen, 5).findViewById(R.id.grant_button).performClick();

        // The grant button asks for external storage write access and for nothing else.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
    }
}
