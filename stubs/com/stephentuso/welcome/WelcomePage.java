/*
 * Small working replacement for the welcome-screen library com.stephentuso.welcome (not served on
 * Maven Central), with only the members this app calls: one page of a WelcomeActivity, shown as a
 * fragment on its background colour.
 */
package com.stephentuso.welcome;

import android.support.v4.app.Fragment;

public abstract class WelcomePage {

    int backgroundColor;

    /**
     * The colour resource the page is shown on.
     */
    public WelcomePage background(int colorRes) {
        backgroundColor = colorRes;
        return this;
    }

    protected abstract Fragment fragment();
}
