/*
 * Checks the history tab against the app's SQLite database. Tests write posts through
 * DatabaseHelper, launch MainActivity with Launch.app and switch to the second tab. They then
 * inspect the list, the empty view, dialogs, the clipboard and DownloadManager requests. Some
 * tests also read instaface.db directly or through the helper to check how rows are stored, read
 * back and rebuilt. Robolectric gives each test a fresh application, so each test starts from an
 * empty database unless it stores posts itself.
 */
package com.daltazo.instaplusdownloader;

import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.daltazo.instaplusdownloader.models.ItemDownload;
import com.daltazo.instaplusdownloader.utils.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.daltazo.instaplusdownloader.Launch.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * Builds a post with one standard-resolution link. Type 1 gives an .mp4 link and 12 views; any
     * other type gives a .jpg link and null views. All posts share the date 1489000000.
     */
    private static ItemDownload post(String code, String caption, int type) {
        return new ItemDownload(Collections.singletonList("http://cdn.test/" + code + (type == 1 ? ".mp4" : ".jpg")),
                Collections.singletonList("Standard resolution"), "http://cdn.test/" + code + "_t.jpg", type, "someone",
                "https://www.instagram.com/p/" + code, caption, "Some One", 1489000000L, type == 1 ? "12" : null);
    }

    /**
     * Writes through a helper on the application context, so it works before or after the activity
     * exists.
     */
    private static void store(ItemDownload... items) {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication(), null);
        for (ItemDownload item : items) db.insertDownload(item);
        db.close();
    }

    /**
     * Tab index 1 is the history tab; settle lets the list lay out before rows are looked up.
     */
    private static MainActivity historyTab() {
        MainActivity activity = Launch.app();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        Launch.settle();
        return activity;
    }

    private static int listed(MainActivity activity) {
        return ((RecyclerView) activity.findViewById(R.id.history_rv)).getAdapter().getItemCount();
    }

    private static String caption(MainActivity activity, int position) {
        return ((TextView) row(activity, R.id.history_rv, position).findViewById(R.id.caption)).getText().toString();
    }

    @Test
    public void storedPostsAreListedNewestFirstWithTheirCaptionAsWritten() {
        // Both posts have the same date, so the asserted order follows insertion: NEW2, inserted
        // second, is row 0.
        store(post("OLD1", "first", 0), post("NEW2", "Line\nTwo \"quoted\" é", 0));

        MainActivity activity = historyTab();

        assertEquals(2, listed(activity));
        assertEquals("Line\nTwo \"quoted\" é", caption(activity, 0));
        assertEquals("first", caption(activity, 1));
        // Reads the raw column, bypassing the helper, to see the form in which the caption is
        // stored.
        Cursor raw = SQLiteDatabase.openDatabase(activity.getDatabasePath("instaface.db").getPath(), null, SQLiteDatabase.OPEN_READONLY)
                .rawQuery("SELECT caption FROM history WHERE sourcelink = ?", new String[]{"https://www.instagram.com/p/NEW2"});
        raw.moveToFirst();
        assertEquals("Line\\nTwo \\\"quoted\\\" \\u00E9", raw.getString(0));
        raw.close();
    }

    @Test
    public void anEmptyHistoryShowsTheEmptyView() {
        MainActivity activity = historyTab();

        // With no rows, the empty view is shown and the list is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.history_rv).getVisibility());
    }

    @Test
    public void rowsStoredElsewhereAreListedWhenTheTabIsShown() {
        // The post is stored after launch; selecting the tab afterwards still lists it.
        MainActivity activity = Launch.app();
        store(post("CLIP1", "from the clipboard", 0));

        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        Launch.settle();

        assertEquals(1, listed(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void deleteHistoryEmptiesItAndALongPressDeletesOnePost() {
        store(post("KEEP1", "keep", 0), post("DROP2", "drop", 0));
        MainActivity activity = historyTab();

        // Row 0 is DROP2, the later insert; a long press deletes it and reports the press as
        // handled.
        assertTrue(row(activity, R.id.history_rv, 0).performLongClick());
        Launch.settle();
        assertEquals(1, listed(activity));
        assertEquals("keep", caption(activity, 0));

        // The delete_history menu item clears the list and the table together.
        Launch.menu(activity, R.id.delete_history);
        assertEquals(0, listed(activity));
        DatabaseHelper db = new DatabaseHelper(activity, null);
        assertTrue(db.getHistory().isEmpty());
        db.close();
    }

    @Test
    public void aRowCopiesShowsItsInfoAndDownloadsUnderItsPostCode() {
        // A type 1 post, so its link is VID7.mp4 and its info shows 12 views.
        store(post("VID7", "a video", 1));
        MainActivity activity = historyTab();

        row(activity, R.id.history_rv, 0).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Standard resolution: http://cdn.test/VID7.mp4\n\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        row(activity, R.id.history_rv, 0).findViewById(R.id.info_button).performClick();
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) info.findViewById(android.R.id.message)).getText().toString().endsWith("Type: Video\nViews: 12"));
        info.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        row(activity, R.id.history_rv, 0).findViewById(R.id.download_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        // The request is titled with the post code, and the file is named from the code and the
        // link's extension.
        assertEquals("VID7", shadowOf(request).getTitle());
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/Download/VID7.mp4"));

        // With third_party on, the history row hands the link on to another app, as the downloader
        // row does.
        Launch.menu(activity, R.id.third_party);
        row(activity, R.id.history_rv, 0).findViewById(R.id.download_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent handedOn = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, handedOn.getAction());
        assertEquals("http://cdn.test/VID7.mp4", handedOn.getDataString());
    }

    @Test
    public void severalTitlesAndLinksAreReadBackAsStored() {
        // Titles and links are two parallel lists whose indexes match; a date of 0 and views of
        // "5" are accepted as stored.
        store(new ItemDownload(Arrays.asList("http://cdn.test/l.mp4", "http://cdn.test/s.mp4"),
                Arrays.asList("Low resolution", "Standard resolution"), "http://cdn.test/t.jpg", 1, "someone",
                "https://www.instagram.com/p/TWO", "two", "Some One", 0, "5"));

        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication(), null);
        ItemDownload stored = db.getHistory().get(0);
        db.close();

        // Both lists come back in the stored order, with their pairing intact.
        assertEquals(Arrays.asList("Low resolution", "Standard resolution"), stored.getDownload_titles());
        assertEquals(Arrays.asList("http://cdn.test/l.mp4", "http://cdn.test/s.mp4"), stored.getDownload_links());
    }

    @Test
    public void anOlderSchemaIsDroppedAndRebuiltOnUpgrade() {
        Context context = RuntimeEnvironment.getApplication();
        // SQLite does not create missing folders, so the databases folder is made first.
        context.getDatabasePath("instaface.db").getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("instaface.db"), null);
        old.execSQL("CREATE TABLE history (id INTEGER PRIMARY KEY, link TEXT)");
        old.execSQL("INSERT INTO history (link) VALUES ('old')");
        // A version 2 file with a different column set plays an older install.
        old.setVersion(2);
        old.close();

        DatabaseHelper db = new DatabaseHelper(context, null);
        // Opening through the helper replaced the old table, so the "old" row is gone.
        assertTrue(db.getHistory().isEmpty());
        db.insertDownload(post("NEW1", "new", 0));
        List<ItemDownload> history = db.getHistory();
        db.close();
        // The rebuilt table accepts a row in the current layout and reads it back.
        assertEquals("https://www.instagram.com/p/NEW1", history.get(0).getSource());
    }
}
