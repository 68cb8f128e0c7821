/*
 * Exercises CopyListenerService against a MockWebServer. Copied text that names a post is fetched
 * from the server, stored in history and offered through a notification. Notification 900 is the
 * service's ongoing notice and 901 the post-found one, as the tests use them. setUp launches the
 * app, takes the service intent that MainActivity started, and runs that service's create and
 * start steps itself, since Robolectric does not run started services. Each test queues the
 * server's responses in the order the service will request them.
 */
package com.daltazo.instaplusdownloader;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.daltazo.instaplusdownloader.models.ItemDownload;
import com.daltazo.instaplusdownloader.services.CopyListenerService;
import com.daltazo.instaplusdownloader.utils.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static com.daltazo.instaplusdownloader.Launch.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClipboardTest {

    /**
     * Started in setUp and shut down in tearDown.
     */
    private final MockWebServer server = new MockWebServer();
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
    private MainActivity activity;
    private ServiceController<CopyListenerService> service;

    @Before
    public void setUp() throws Exception {
        server.start();
        activity = Launch.app();
        // The system's part: the service that MainActivity started is created and started.
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(CopyListenerService.class.getName(), started.getComponent().getClassName());
        // Flags 0 and start id 1, as a first start from the system would give.
        service = Robolectric.buildService(CopyListenerService.class, started).create().startCommand(0, 1);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void copy(String text) {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", text));
        Launch.settle();
    }

    private static String page(String code) {
        // A minimal page whose shared-data JSON gives the code, a photo URL built from it, the
        // user someone and a date; for example, CLIP1 gives a photo URL ending in CLIP1.jpg.
        return "<html><body><script>window._sharedData = {\"code\": \"" + code + "\", \"is_video\": false, "
                + "\"display_src\": \"http://cdn.test/" + code + ".jpg\", \"username\": \"someone\", \"date\": 1489000000, \"x\": 1};</script></body></html>";
    }

    /**
     * Copies a post link and waits for its "post found" notification.
     */
    private Notification found(String path) throws Exception {
        copy(server.url(path).toString());
        // The fetch is not finished when copy returns, so the test polls until notification 901
        // appears.
        waitFor(() -> shadowOf(notifications).getNotification(901) != null);
        return shadowOf(notifications).getNotification(901);
    }

    private List<ItemDownload> history() {
        // A fresh helper per read, closed before the rows are returned.
        DatabaseHelper db = new DatabaseHelper(app, null);
        List<ItemDownload> rows = db.getHistory();
        db.close();
        return rows;
    }

    private void tap(Notification notification) throws Exception {
        // Sends the notification's PendingIntent as a tap would.
        notification.contentIntent.send();
        Launch.settle();
    }

    @Test
    public void theStartedServiceShowsItsOngoingNotification() {
        Notification sticky = shadowOf(notifications).getNotification(900);
        assertEquals("Watching the clipboard", shadowOf(sticky).getContentTitle());
        assertTrue((sticky.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void aCopiedPostLinkIsStoredAndOfferedAndOtherTextIgnored() throws Exception {
        // Plain text and an intent clip both leave the server untouched.
        copy("just some text");
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newIntent("", new Intent()));
        assertEquals(0, server.getRequestCount());

        server.enqueue(new MockResponse().setBody(page("CLIP1")));
        Notification notification = found("/instagram.com/p/CLIP1/");

        assertEquals("Photo found", shadowOf(notification).getContentTitle());
        assertEquals("Tap to download the Photo of someone", shadowOf(notification).getContentText());
        assertEquals("https://www.instagram.com/p/CLIP1", history().get(0).getSource());

        // MockWebServer answers requests in queue order, so GONE receives the 404 and CLIP3
        // receives the page.
        server.enqueue(new MockResponse().setResponseCode(404));
        copy(server.url("/instagram.com/p/GONE/").toString());
        server.enqueue(new MockResponse().setBody(page("CLIP3")));
        copy(server.url("/instagram.com/p/CLIP3/").toString());
        // Waiting for CLIP3 ensures GONE was handled; two rows means the 404 stored nothing.
        waitFor(() -> history().get(0).getSource().endsWith("CLIP3"));
        assertEquals(2, history().size());
    }

    @Test
    public void tappingThePostNotificationDownloadsIntoDownloadsOrHandsOnWithThirdParty() throws Exception {
        server.enqueue(new MockResponse().setBody(page("CLIP1")));
        tap(found("/instagram.com/p/CLIP1/"));

        // The tap cancels the post-found notification.
        assertNull(shadowOf(notifications).getNotification(901));
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals("http://cdn.test/CLIP1.jpg", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/Download/CLIP1.jpg"));

        // A code holding ../ segments leads to no new download: the count stays at the one request
        // from CLIP1.
        server.enqueue(new MockResponse().setBody(page("../../escape")));
        tap(found("/instagram.com/p/escape/"));
        assertEquals(1, shadowOf(downloads).getRequestCount());

        Launch.menu(activity, R.id.third_party);
        server.enqueue(new MockResponse().setBody(page("CLIP2")));
        tap(found("/instagram.com/p/CLIP2/"));
        Intent handedOn = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, handedOn.getAction());
        assertEquals("http://cdn.test/CLIP2.jpg", handedOn.getDataString());
        // NEW_TASK is required because the intent is started from the application context, not
        // from an activity.
        assertTrue((handedOn.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(1, shadowOf(downloads).getRequestCount());
    }

    @Test
    public void tappingTheOngoingNotificationStopsTheService() throws Exception {
        // Tapping the ongoing notice asks to stop the service; destroy then plays the system's
        // part.
        tap(shadowOf(notifications).getNotification(900));

        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(CopyListenerService.class.getName(), stopped.getComponent().getClassName());
        service.destroy();
        assertNull(shadowOf(notifications).getNotification(900));
        // Once the service is gone, a copied post link reaches no server.
        copy(server.url("/instagram.com/p/AFTER/").toString());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void aRefreshTagIsFollowedOnce() throws Exception {
        // The first page only redirects through a meta refresh tag; the service follows it to
        // REAL1 and stores REAL1's link.
        server.enqueue(new MockResponse().setBody("<html><head><meta http-equiv=\"refresh\" content=\"0; url="
                + server.url("/instagram.com/p/REAL1/") + "\"></head></html>"));
        server.enqueue(new MockResponse().setBody(page("REAL1")));

        found("/instagram.com/p/SHORT/");

        assertEquals("/instagram.com/p/SHORT/", server.takeRequest().getPath());
        assertEquals("/instagram.com/p/REAL1/", server.takeRequest().getPath());
        assertEquals("https://www.instagram.com/p/REAL1", history().get(0).getSource());
    }
}
