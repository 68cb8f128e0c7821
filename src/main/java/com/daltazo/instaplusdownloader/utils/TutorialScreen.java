/*
 * Defines the app's welcome activity as a WelcomeConfiguration: Montserrat-Bold is used for titles
 * and headers, five info pages come first, and a final page hosts PermissionsFragment, all on the
 * primary color. The screen can be skipped or dismissed by swiping, and it fades out on exit.
 */
package com.daltazo.instaplusdownloader.utils;

import android.support.v4.app.Fragment;

import com.daltazo.instaplusdownloader.R;
import com.daltazo.instaplusdownloader.fragments.PermissionsFragment;
import com.stephentuso.welcome.BasicPage;
import com.stephentuso.welcome.FragmentWelcomePage;
import com.stephentuso.welcome.WelcomeActivity;
import com.stephentuso.welcome.WelcomeConfiguration;

/**
 * Five BasicPage entries each take ic_info plus the matching wlc_title_N and wlc_desc_N strings, all
 * colored primary; the last entry is an anonymous FragmentWelcomePage.
 */
public class TutorialScreen extends WelcomeActivity {

    @Override
    protected WelcomeConfiguration configuration() {
        // Page order follows the .page calls, so the permissions page is always last.
        return new WelcomeConfiguration.Builder(this)
                .defaultTitleTypefacePath("Montserrat-Bold.ttf")
                .defaultHeaderTypefacePath("Montserrat-Bold.ttf")
                .page(new BasicPage(R.drawable.ic_info, this.getResources().getString(R.string.wlc_title_1), this.getResources().getString(R.string.wlc_desc_1)).background(R.color.primary))
                .page(new BasicPage(R.drawable.ic_info, this.getResources().getString(R.string.wlc_title_2), this.getResources().getString(R.string.wlc_desc_2)).background(R.color.primary))
                .page(new BasicPage(R.drawable.ic_info, this.getResources().getString(R.string.wlc_title_3), this.getResources().getString(R.string.wlc_desc_3)).background(R.color.primary))
                .page(new BasicPage(R.drawable.ic_info, this.getResources().getString(R.string.wlc_title_4), this.getResources().getString(R.string.wlc_desc_4)).background(R.color.primary))
                .page(new BasicPage(R.drawable.ic_info, this.getResources().getString(R.string.wlc_title_5), this.getResources().getString(R.string.wlc_desc_5)).background(R.color.primary))
                .page(new FragmentWelcomePage() {
                    @Override
                    protected Fragment fragment() {
                        // Returns a new PermissionsFragment on each call instead of caching one.
                        return new PermissionsFragment();
                    }
                }.background(R.color.primary))
                .swipeToDismiss(true)
                .exitAnimation(android.R.anim.fade_out)
                .canSkip(true)
                .build();
    }
}
