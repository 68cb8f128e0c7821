/*
 * Drives the downloader tab end to end under Robolectric. Each test types a link, taps Fetch
 * through Launch, and answers the app's requests from a MockWebServer that plays the site. The
 * fetch finishes off the main thread, so tests poll with Launch.waitFor until the list, a toast or
 * the loading view reaches the expected state. They then inspect rows, the clipboard, dialogs, the
 * shadowed DownloadManager and started intents. A successful fetch is also checked in the history
 * database and the history tab. Responses must be enqueued before the fetch, because the server
 * replies in queue order.
 */
package com.daltazo.instaplusdownloader;

import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.daltazo.instaplusdownloader.models.ItemDownload;
import com.daltazo.instaplusdownloader.utils.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

import static com.daltazo.instaplusdownloader.Launch.fetch;
import static com.daltazo.instaplusdownloader.Launch.row;
import static com.daltazo.instaplusdownloader.Launch.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

    // A post page in the shape the code reads: the fields of window._sharedData, one space after
    // each colon; the date ends its object, so its capture runs on to "}}]" before the next comma.
    static final String PHOTO_POST = "<html><head></head><body><script type=\"text/javascript\">window._sharedData = "
            + "{\"entry_data\": {\"PostPage\": [{\"media\": {\"code\": \"BQx1\", \"is_video\": false, "
            + "\"display_src\": \"http://cdn.test/photo.jpg\", \"caption\": \"Sunny \\u00e9 day\", "
            + "\"owner\": {\"username\": \"someone\", \"full_name\": \"Some One\"}, \"date\": 1489000000}}], \"country_code\": \"US\"};"
            + "</script></body></html>";

    /**
     * Each test runs on a new instance of this class, so every test gets its own server and an
     * empty response queue.
     */
    private final MockWebServer server = new MockWebServer();
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server.start();
        // Launch.app records that the tutorial was seen, so MainActivity opens directly on the
        // downloader instead of starting the tutorial.
        activity = Launch.app();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Counts what the downloader list currently holds; it is 0 after a clear or after a failed
     * fetch.
     */
    private int listed() {
        return ((RecyclerView) activity.findViewById(R.id.global_rv)).getAdapter().getItemCount();
    }

    private void fetchPhotoPost() throws Exception {
        // A /p/ path is fetched as a post page, unlike the profile link in the next test, which
        // gets /media/ appended.
        server.enqueue(new MockResponse().setBody(PHOTO_POST));
        fetch(activity, server.url("/instagram/p/BQx1/").toString());
        // The fetch completes off the main thread, so this polls until its single row is listed.
        waitFor(() -> listed() == 1);
    }

    private String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the first item of the primary clip, which is where a row click puts its links.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void aPostLinkIsFetchedListedStoredAndToldToTheHistory() throws Exception {
        fetchPhotoPost();

        assertEquals("Sunny é day", ((TextView) row(activity, R.id.global_rv, 0).findViewById(R.id.caption)).getText());
        // Opens the same database the app wrote to, to confirm that the fetch stored the post.
        DatabaseHelper db = new DatabaseHelper(activity, null);
        List<ItemDownload> history = db.getHistory();
        db.close();
        assertEquals(1, history.size());
        // The source is rebuilt from the post code BQx1 as an Instagram link, not taken from the
        // mock server address that was fetched.
        assertEquals("https://www.instagram.com/p/BQx1", history.get(0).getSource());
        // Parsed to the long 1489000000 even though its captured text ends with the brackets that
        // close the page object.
        assertEquals(1489000000L, history.get(0).getDate());
        // The history tab's list receives the same post without a restart.
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.history_rv)).getAdapter().getItemCount());
    }

    @Test
    public void aProfileLinkListsItsPictureThenEachPostWithLinksInTitleOrder() throws Exception {
        // The profile picture URL carries an s150x150 segment, which the listed picture drops.
        String user = "\"user\": {\"full_name\": \"Some One\", \"username\": \"someone\", \"profile_picture\": \"http://cdn.test/s150x150/pic.jpg\"}";
        server.enqueue(new MockResponse().setBody("{\"items\": ["
                + "{" + user + ", \"caption\": {\"text\": \"first\"}, \"link\": \"https://www.instagram.com/p/AAA/\", \"created_time\": \"1489000000\", "
                + "\"images\": {\"low_resolution\": {\"url\": \"http://cdn.test/l1.jpg\"}, \"standard_resolution\": {\"url\": \"http://cdn.test/s1.jpg\"}, \"thumbnail\": {\"url\": \"http://cdn.test/t1.jpg\"}}},"
                + "{" + user + ", \"link\": \"https://www.instagram.com/p/BBB/\", \"created_time\": \"1489000100\", \"video_views\": \"77\", "
                + "\"images\": {\"low_resolution\": {\"url\": \"http://cdn.test/l2.jpg\"}, \"standard_resolution\": {\"url\": \"http://cdn.test/s2.jpg\"}, \"thumbnail\": {\"url\": \"http://cdn.test/t2.jpg\"}}, "
                + "\"videos\": {\"low_resolution\": {\"url\": \"http://cdn.test/l2.mp4\"}, \"standard_resolution\": {\"url\": \"http://cdn.test/s2.mp4\"}}}]}"));

        // A link without /p/ is treated as a profile, so the request goes to the link plus
        // /media/, as asserted below.
        fetch(activity, server.url("/instagram/someone").toString());
        // Three rows are expected: the profile picture first, then one row per item in response
        // order.
        waitFor(() -> listed() == 3);

        assertEquals("/instagram/someone/media/", server.takeRequest().getPath());
        assertEquals("Profile picture", ((TextView) row(activity, R.id.global_rv, 0).findViewById(R.id.caption)).getText());
        row(activity, R.id.global_rv, 0).performClick();
        assertEquals("Standard resolution: http://cdn.test/pic.jpg\n\n", clipboard());
        // A profile post's caption is the username, a colon and the caption text.
        assertEquals("someone: first", ((TextView) row(activity, R.id.global_rv, 1).findViewById(R.id.caption)).getText());
        row(activity, R.id.global_rv, 2).performClick();
        // The second item has videos, so its links are the video URLs, listed low resolution
        // before standard; its image URLs are not offered.
        assertEquals("Low resolution: http://cdn.test/l2.mp4\n\nStandard resolution: http://cdn.test/s2.mp4\n\n", clipboard());
    }

    @Test
    public void theCheckedErrorsShowTheirToasts() throws Exception {
        // An empty link and an unrecognised one are rejected at once with a toast, before any
        // request is made, so no waiting is needed.
        fetch(activity, "");
        assertEquals("The link is empty", ShadowToast.getTextOfLatestToast());
        fetch(activity, "hello");
        assertEquals("This link is not supported", ShadowToast.getTextOfLatestToast());

        // An empty JSON object is a successful response with nothing in it, which gives the
        // "Nothing was found" toast.
        server.enqueue(new MockResponse().setBody("{}"));
        fetch(activity, server.url("/instagram/nobody/").toString());
        waitFor(() -> ShadowToast.showedToast("Nothing was found"));

        // Dropping the connection makes the request fail; the toast prefixes the error text, so
        // only its start is compared.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        fetch(activity, server.url("/instagram/broken/").toString());
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("An error occurred: "));
    }

    @Test
    public void aFailedFetchDoesNotListThePreviousPostAgain() throws Exception {
        fetchPhotoPost();
        // The second fetch fails with HTTP 404 after the first post has been listed.
        server.enqueue(new MockResponse().setResponseCode(404));
        fetch(activity, server.url("/instagram/p/GONE/").toString());
        // No row appears for the failed fetch, so the hidden loading view is what marks its end.
        waitFor(() -> activity.findViewById(R.id.loading_layout).getVisibility() == View.GONE);

        // The list is emptied instead of showing BQx1 again.
        assertEquals(0, listed());
    }

    @Test
    public void clearEmptiesTheFieldAndTheList() throws Exception {
        fetchPhotoPost();

        // Clear resets both the typed link and the listed results.
        activity.findViewById(R.id.clear_button).performClick();

        assertEquals("", ((EditText) activity.findViewById(R.id.link)).getText().toString());
        assertEquals(0, listed());
    }

    @Test
    public void aRowCopiesItsLinksAndItsInfoOpensThePost() throws Exception {
        fetchPhotoPost();

        // The long click reports that it was handled; the short click after it copies the row's
        // single link.
        assertTrue(row(activity, R.id.global_rv, 0).performLongClick());
        row(activity, R.id.global_rv, 0).performClick();
        assertEquals("Standard resolution: http://cdn.test/photo.jpg\n\n", clipboard());
        assertEquals("Links copied to the clipboard", ShadowToast.getTextOfLatestToast());

        row(activity, R.id.global_rv, 0).findViewById(R.id.info_button).performClick();
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) info.findViewById(android.R.id.message)).getText().toString();
        // 1489000000 seconds falls on 8 March 2017 UTC, which is the 8th or the 9th in local time,
        // so only the year and the unpadded month are checked.
        assertTrue(message, message.startsWith("User: someone\nDate: 2017/3/"));
        // A photo has no view count, and the dialog shows "Not a video" instead.
        assertTrue(message, message.endsWith("Type: Photo\nViews: Not a video"));
        // The positive button opens the post's Instagram link in a VIEW intent.
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs pending main-looper work so the started intent is recorded before it is read.
        Launch.settle();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://www.instagram.com/p/BQx1", open.getDataString());
    }

    @Test
    public void aChosenResolutionIsQueuedIntoDownloadsOrHandedOnWithThirdParty() throws Exception {
        fetchPhotoPost();

        row(activity, R.id.global_rv, 0).findViewById(R.id.download_button).performClick();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // A photo post offers one choice, its standard resolution, at index 0.
        assertEquals("Standard resolution", choice.getListView().getAdapter().getItem(0).toString());
        // Choosing it queues a DownloadManager request for that link.
        choice.getListView().performItemClick(null, 0, 0);
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals("http://cdn.test/photo.jpg", shadowOf(request).getUri().toString());
        // The file is named from the post code and the link's extension (BQx1 plus .jpg) under the
        // Download folder.
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/Download/BQx1.jpg"));

        // The third_party menu item switches downloads to handing the link on to another app.
        Launch.menu(activity, R.id.third_party);
        row(activity, R.id.global_rv, 0).findViewById(R.id.download_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // The same choice now starts an ACTION_VIEW intent on the media link instead.
        Intent handedOn = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, handedOn.getAction());
        assertEquals("http://cdn.test/photo.jpg", handedOn.getDataString());
        // There is still one request, so the handed-on download added none.
        assertEquals(1, shadowOf(downloads).getRequestCount());
    }

    @Test
    public void everyThirdFetchTapAsksForAnAdAndShowsItsFailure() {
        // All three links are empty, yet on the third tap the last toast is the ad failure. The
        // stubbed ad reports that failure on the main looper, which settle runs.
        for (int tap = 1; tap <= 3; tap++) {
            fetch(activity, "");
            Launch.settle();
            assertEquals(tap == 3 ? "Failed to load the ad" : "The link is empty", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aRefreshTagIsFollowedToAVideoPostWithoutCaption() throws Exception {
        // The first reply is an HTML refresh pointing at the post address; the app follows it with
        // a second request, served by the next queued page.
        server.enqueue(new MockResponse().setBody("<html><head><meta http-equiv=\"refresh\" content=\"0; url="
                + server.url("/instagram/p/VID9/") + "\"></head></html>"));
        // This page has no caption and no entry_data nesting; is_video set to true with a
        // video_url makes the listed link the video.
        server.enqueue(new MockResponse().setBody("<html><body><script>window._sharedData = {\"code\": \"VID9\", "
                + "\"is_video\": true, \"video_url\": \"http://cdn.test/v.mp4\", \"display_src\": \"http://cdn.test/v.jpg\", "
                + "\"username\": \"someone\", \"video_views\": 33}], \"date\": 1489000000, \"x\": 1};</script></body></html>"));

        fetch(activity, server.url("/instagram/p/short/").toString());
        waitFor(() -> listed() == 1);

        // The requests arrive in order: the short link first, then the refresh target.
        assertEquals("/instagram/p/short/", server.takeRequest().getPath());
        assertEquals("/instagram/p/VID9/", server.takeRequest().getPath());
        // With no caption field, the row shows the placeholder text.
        assertEquals("Caption not available", ((TextView) row(activity, R.id.global_rv, 0).findViewById(R.id.caption)).getText());
        row(activity, R.id.global_rv, 0).performClick();
        // The copied link is the video_url, not display_src.
        assertEquals("Standard resolution: http://cdn.test/v.mp4\n\n", clipboard());
        DatabaseHelper db = new DatabaseHelper(activity, null);
        ItemDownload stored = db.getHistory().get(0);
        db.close();
        // Type 1 marks a video, and the view count 33 is stored as text.
        assertEquals(1, stored.getType());
        assertEquals("33", stored.getViews());
    }
}
