/*
 * Small working replacement for the welcome-screen library com.stephentuso.welcome (not served on
 * Maven Central): a page that shows the app's own fragment.
 */
package com.stephentuso.welcome;

public abstract class FragmentWelcomePage extends WelcomePage {
}
