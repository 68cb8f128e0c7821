/*
 * Drives the browser path end to end under Robolectric. The toolbar search box loads an address
 * into the WebView, and the test calls the HTMLOUT JavaScript interface with the page's HTML. The
 * add button then stores and downloads what was read. Results are read from toasts, the shadow
 * WebView's last loaded URL, the history table and the shadow DownloadManager's requests.
 * Launch.settle runs after each action and before any assertion.
 */
package com.daltazo.instaplusdownloader;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.TextView;

import com.daltazo.instaplusdownloader.models.ItemDownload;
import com.daltazo.instaplusdownloader.utils.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    /**
     * Although it is served from localhost, the stored source is still rebuilt as the
     * instagram.com link of its code BQx1.
     */
    private static final String POST = "http://localhost/instagram/p/BQx1/";

    private MainActivity activity;
    private MenuItem search;
    private WebView webView;

    @Before
    public void setUp() {
        activity = Launch.app();
        search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
        webView = (WebView) activity.findViewById(R.id.webview);
    }

    /**
     * Opens the browser from the toolbar and types the address in its search box.
     */
    private void go(String address) {
        // Expanding only when closed keeps an open browser as it is; expanding also prefills the
        // box, which setText then overwrites.
        if (!search.isActionViewExpanded()) search.expandActionView();
        TextView box = (TextView) search.getActionView();
        box.setText(address);
        // Fires MainActivity's editor listener, which hands the text, or null when it is empty, to
        // the load listener.
        box.onEditorAction(EditorInfo.IME_ACTION_GO);
        Launch.settle();
    }

    /**
     * The page's part: its script hands the page's HTML to the HTMLOUT interface, which the
     * WebView calls on a thread of its own.
     */
    private void pageSends(String html) throws Exception {
        // The interface object is looked up under the name the page script calls.
        Object htmlOut = shadowOf(webView).getJavascriptInterface("HTMLOUT");
        Method processHTML = htmlOut.getClass().getMethod("processHTML", String.class);
        // setAccessible lets the call through even if the interface's class is not public.
        processHTML.setAccessible(true);
        // A separate thread, joined before settling, because the WebView calls the interface off
        // the main thread.
        Thread bridge = new Thread(() -> {
            try {
                processHTML.invoke(htmlOut, html);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        bridge.start();
        bridge.join();
        Launch.settle();
    }

    private void add() {
        activity.findViewById(R.id.add_button).performClick();
        Launch.settle();
    }

    private DownloadManager.Request lastRequest() {
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The newest request sits at index count minus one.
        return shadowOf(downloads).getRequest(shadowOf(downloads).getRequestCount() - 1);
    }

    @Test
    public void theSearchBoxOpensTheBrowserAndLoadsOnlySupportedAddresses() {
        go(POST);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.browser_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tabs_container).getVisibility());
        assertEquals("Loading the page…", ShadowToast.getTextOfLatestToast());
        assertEquals(POST, shadowOf(webView).getLastLoadedUrl());
        search.collapseActionView();
        search.expandActionView();
        assertEquals(POST, ((TextView) search.getActionView()).getText().toString());
        // Finishing the page makes the client load a javascript: URL that passes the HTML to
        // processHTML.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, POST);
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:window.HTMLOUT.processHTML("));

        // An address without an instagram path is refused with a toast; an empty box becomes null
        // and is reported as empty.
        go("http://localhost/elsewhere/");
        assertEquals("This link is not supported", ShadowToast.getTextOfLatestToast());
        go("");
        assertEquals("The link is empty", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addOnAPostPageStoresAndDownloadsIt() throws Exception {
        // Before any page, add has no link; after a load but before the page's HTML arrives, it
        // reports the page unread.
        add();
        assertEquals("The link is empty", ShadowToast.getTextOfLatestToast());
        go(POST);
        add();
        assertEquals("The page has not been read yet", ShadowToast.getTextOfLatestToast());

        pageSends(DownloaderTest.PHOTO_POST);
        // Add reloads the page, as the last loaded URL shows, and the HTML sent afterwards is what
        // gets stored and downloaded.
        add();
        assertEquals(POST, shadowOf(webView).getLastLoadedUrl());
        pageSends(DownloaderTest.PHOTO_POST);

        DatabaseHelper db = new DatabaseHelper(activity, null);
        List<ItemDownload> history = db.getHistory();
        db.close();
        // The source is the instagram.com post link, and the file is named by the code with the
        // media's extension.
        assertEquals("https://www.instagram.com/p/BQx1", history.get(0).getSource());
        assertEquals("Sunny é day", history.get(0).getCaption());
        assertEquals("http://cdn.test/photo.jpg", shadowOf(lastRequest()).getUri().toString());
        assertTrue(shadowOf(lastRequest()).getDestination().toString().endsWith("/Download/BQx1.jpg"));

        // With ThirdParty checked, the media URL goes out as an ACTION_VIEW intent instead of a
        // download.
        Launch.menu(activity, R.id.third_party);
        add();
        pageSends(DownloaderTest.PHOTO_POST);
        Intent handedOn = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, handedOn.getAction());
        assertEquals("http://cdn.test/photo.jpg", handedOn.getDataString());
    }

    @Test
    public void addOnAProfilePageDownloadsItsPictureAndNothingElsewhere() throws Exception {
        go("http://localhost/instagram.com/someone/");
        // The og:image URL loses its s150x150 size segment, and the file is named from the
        // username.
        pageSends("<html><head><meta property=\"og:image\" content=\"http://cdn.test/s150x150/pic.jpg\"></head>"
                + "<body><script>{\"username\": \"someone\"}</script></body></html>");
        add();
        pageSends("<html><head><meta property=\"og:image\" content=\"http://cdn.test/s150x150/pic.jpg\"></head>"
                + "<body><script>{\"username\": \"someone\"}</script></body></html>");
        assertEquals("http://cdn.test/pic.jpg", shadowOf(lastRequest()).getUri().toString());
        assertTrue(shadowOf(lastRequest()).getDestination().toString().endsWith("/Download/someone's Profile pic.jpg"));

        // A profile page with no picture gives Nothing was found; a page that is neither a post
        // nor a profile is refused.
        go("http://localhost/instagram.com/nopicture/");
        add();
        pageSends("<html></html>");
        assertEquals("Nothing was found", ShadowToast.getTextOfLatestToast());

        go("http://localhost/instagram/explore/");
        pageSends("<html></html>");
        add();
        pageSends("<html></html>");
        assertEquals("Only posts and profiles can be added from the browser", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshReloadsThePageShown() {
        go(POST);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://localhost/instagram/p/NEXT2/");
        // Clears the toasts so that the one checked next comes from the refresh.
        ShadowToast.reset();

        // Refresh reloads NEXT2, the page reached through a link, not the POST address typed in
        // the box.
        Launch.menu(activity, R.id.refresh);

        assertEquals("Loading the page…", ShadowToast.getTextOfLatestToast());
        assertEquals("http://localhost/instagram/p/NEXT2/", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backFromTheBrowserReturnsToTheTabs() {
        go(POST);

        // Back only closes the search; the activity stays open.
        activity.onBackPressed();

        assertFalse(search.isActionViewExpanded());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabs_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.browser_container).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aVideoPostWithoutCaptionIsStoredAsVideoWithItsViewsAndSavedAsMp4() throws Exception {
        // No caption key and is_video true, so the post is stored as type 1 with 33 views as text,
        // the date as given and the default caption, and saved as .mp4.
        String page = "<html><body><script>{\"code\": \"VID9\", \"is_video\": true, \"video_url\": \"http://cdn.test/v.mp4\", "
                + "\"display_src\": \"http://cdn.test/v.jpg\", \"username\": \"someone\", \"video_views\": 33}], \"date\": 1489000000}], \"x\": 1}</script></body></html>";
        go("http://localhost/instagram/p/VID9/");
        pageSends(page);
        add();
        pageSends(page);

        DatabaseHelper db = new DatabaseHelper(activity, null);
        ItemDownload stored = db.getHistory().get(0);
        db.close();
        assertEquals(1, stored.getType());
        assertEquals("33", stored.getViews());
        assertEquals(1489000000L, stored.getDate());
        assertEquals("Caption not available", stored.getCaption());
        assertEquals("http://cdn.test/v.mp4", shadowOf(lastRequest()).getUri().toString());
        assertTrue(shadowOf(lastRequest()).getDestination().toString().endsWith("/Download/VID9.mp4"));
    }
}
