/*
 * Small working replacement for the welcome-screen library com.stephentuso.welcome (not served on
 * Maven Central): the pages and options of a WelcomeActivity, made with its Builder.
 */
package com.stephentuso.welcome;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class WelcomeConfiguration {

    final List<WelcomePage> pages;
    final String titleTypefacePath;
    final String headerTypefacePath;
    final boolean swipeToDismiss;
    final boolean canSkip;
    final int exitAnimation;

    private WelcomeConfiguration(Builder builder) {
        pages = builder.pages;
        titleTypefacePath = builder.titleTypefacePath;
        headerTypefacePath = builder.headerTypefacePath;
        swipeToDismiss = builder.swipeToDismiss;
        canSkip = builder.canSkip;
        exitAnimation = builder.exitAnimation;
    }

    public static class Builder {
        private final List<WelcomePage> pages = new ArrayList<>();
        private String titleTypefacePath;
        private String headerTypefacePath;
        private boolean swipeToDismiss;
        private boolean canSkip;
        private int exitAnimation;

        public Builder(Context context) {
        }

        /**
         * A font file under assets/ for the page titles.
         */
        public Builder defaultTitleTypefacePath(String path) {
            titleTypefacePath = path;
            return this;
        }

        /**
         * A font file under assets/ for the page descriptions.
         */
        public Builder defaultHeaderTypefacePath(String path) {
            headerTypefacePath = path;
            return this;
        }

        public Builder page(WelcomePage page) {
            pages.add(page);
            return this;
        }

        /**
         * Swiping past the last page closes the screen.
         */
        public Builder swipeToDismiss(boolean swipeToDismiss) {
            this.swipeToDismiss = swipeToDismiss;
            return this;
        }

        public Builder exitAnimation(int animationRes) {
            exitAnimation = animationRes;
            return this;
        }

        /**
         * Shows a skip button that closes the screen.
         */
        public Builder canSkip(boolean canSkip) {
            this.canSkip = canSkip;
            return this;
        }

        public WelcomeConfiguration build() {
            return new WelcomeConfiguration(this);
        }
    }
}
