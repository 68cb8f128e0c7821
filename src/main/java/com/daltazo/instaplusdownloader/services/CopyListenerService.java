/*
 * Watches the clipboard while the service runs, and when copied text contains an Instagram post
 * path, it fetches that page, pulls post fields out of the embedded window._sharedData script,
 * saves a history row and posts a download notification. onStartCommand registers the clipboard
 * listener and posts ongoing notification 900, whose tap broadcasts "Stop". onDestroy cancels that
 * notification and unregisters the listener. Each matching copy starts a FetchMediaTask: fetchPage
 * fills its document on a worker thread, then parsePage reads it on the main thread. Notification
 * 901 carries the link, shortcode and video flag to the "Download" broadcast that IntentsRec
 * handles.
 */
package com.daltazo.instaplusdownloader.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import org.apache.commons.text.StringEscapeUtils;
import org.jsoup.Jsoup;

import com.daltazo.instaplusdownloader.R;
import com.daltazo.instaplusdownloader.models.ItemDownload;
import com.daltazo.instaplusdownloader.utils.DatabaseHelper;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.DataNode;

public class CopyListenerService extends Service implements ClipboardManager.OnPrimaryClipChangedListener {
    IBinder binder;
    private ClipboardManager clipboardManager;
    private String clipText;
    boolean rebindAllowed;

    /**
     * Runs on every start, including the restart the system makes after killing the service,
     * because START_STICKY is returned; the listener and notification are set up here rather than
     * in onCreate.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboardManager.addPrimaryClipChangedListener(this);

        showStickyNotification();
        return START_STICKY;
    }

    @Override
    public void onCreate() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return rebindAllowed;
    }

    @Override
    public void onRebind(Intent intent) {
    }

    /**
     * If onStartCommand never ran, clipboardManager is still null; the removal then throws, and
     * the catch keeps onDestroy from failing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("DownloadInfo", "onDestroy");
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Uses the same id as showStickyNotification, so it removes the ongoing notification.
            notificationManager.cancel(900);
            clipboardManager.removePrimaryClipChangedListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPrimaryClipChanged() {
        // Only the first item of the clip is read; a cleared clip or one without text is ignored.
        ClipData clip = clipboardManager.getPrimaryClip();
        if (clip == null || clip.getItemAt(0).getText() == null) return;
        clipText = clip.getItemAt(0).getText().toString();
        if (clipText.contains("instagram.com/p/")) {
            try {
                // fetchPage reads the task's copy of clipText, not its arguments, so an empty
                // array is enough.
                new FetchMediaTask().execute(new String[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The "Stop" action string is what IntentsRec matches, without regard to case, to stop this
     * service. Request code 0 keeps this PendingIntent apart from the download one, which uses
     * code 1.
     */
    private void showStickyNotification() {
        Intent stopIntent = new Intent("Stop");
        stopIntent.setAction("Stop");

        // A flags value of 0 means an existing PendingIntent with the same action and code is
        // reused as is.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, stopIntent, 0);

        Notification.Builder alert = new Notification.Builder(this)
                .setContentIntent(pendingIntent)
                .setContentTitle(this.getResources().getString(R.string.sticky_notify_title))
                .setContentText(this.getResources().getString(R.string.sticky_notify_desc))
                .setSmallIcon(R.drawable.ic_dot)
                .setOngoing(true);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        // Notification.Builder.build() exists only from API 16; older platforms use the deprecated
        // getNotification().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notificationManager.notify(900, alert.build());
        } else {
            notificationManager.notify(900, alert.getNotification());
        }
    }

    /**
     * postType true means video. It picks the video or photo word that fills the format slots of
     * the title and description resources, and it also chooses the file extension that IntentsRec
     * uses later.
     */
    private void showDownloadNotification(String downloadLink, String postCode, boolean postType, String username) {
        Intent downloadIntent = new Intent("Download");
        downloadIntent.setAction("Download");
        downloadIntent.putExtra("download_link", downloadLink);
        downloadIntent.putExtra("post_code", postCode);
        downloadIntent.putExtra("post_type", postType);
        // FLAG_UPDATE_CURRENT overwrites the extras of the pending intent that already exists, and
        // id 901 replaces the earlier notification. Tapping therefore always downloads the post
        // found most recently.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 1, downloadIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        String notifyTitle = this.getResources().getString(R.string.post_found_notification_title);
        String notifyDesc = this.getResources().getString(R.string.post_found_notification_desc);
        String video = this.getResources().getString(R.string.video);
        String photo = this.getResources().getString(R.string.photo);
        Notification.Builder alert = new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_download)
                .setContentIntent(pendingIntent)
                .setContentTitle(String.format(notifyTitle, postType ? video : photo))
                .setContentText(String.format(notifyDesc, postType ? video : photo,username))
                .setOngoing(false);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            notificationManager.notify(901, alert.build());
        else
            notificationManager.notify(901, alert.getNotification());

    }

    /**
     * Compiles p on each call and returns capture group 1 of the first match, or null when nothing
     * matches. For example, with the "code" pattern below and input containing "code": "AbC1", it
     * returns AbC1.
     */
    private String matchFirstGroup(String p, String s) {
        Matcher m = Pattern.compile(p).matcher(s);
        if (m.find()) {
            return m.group(1);
        }
        return null;
    }

    /**
     * Raw AsyncTask: doInBackground runs on a worker thread and onPostExecute on the main thread.
     * Results pass through the task's fields document and isInstagram, because fetchPage always
     * returns null. Each task keeps the link copied when it was made, so quick copies don't mix.
     */
    class FetchMediaTask extends AsyncTask {
        private final String clipText = CopyListenerService.this.clipText;
        private Document document;
        private boolean isInstagram = false;

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchPage((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            parsePage((String) o);
        }

        /**
         * The connection follows redirects, ignoreContentType lets non-HTML responses through,
         * maxBodySize(0) removes Jsoup's body-size cap, and the timeout is 600000 ms, which is ten
         * minutes.
         */
        protected String fetchPage(String... urls) {
            isInstagram = clipText.contains("instagram");
            // Fetch the page
            try {
                document = Jsoup.connect(clipText)
                        .followRedirects(true)
                        .header("Accept-Encoding", "gzip, deflate")
                        .userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64; rv:23.0) Gecko/20100101 Firefox/23.0")
                        .referrer("http://www.twitter.com")
                        .maxBodySize(0)
                        .timeout(600000)
                        .ignoreContentType(true)
                        .followRedirects(true).get();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // handle "meta http-equiv refresh" tags
            try {
                for (Element meta : document.select("html head meta[http-equiv=refresh]")) {
                    String content = meta.attr("content");

                    Matcher matcher = Pattern.compile("(?si)\\d+;\\s*url=(.+)|\\d+").matcher(content);
                    // only accepting the following meta refresh patterns
                    // 0
                    // 5; URL=http://url/ (the space is optional)
                    if (!matcher.matches())
                        continue;

                    // substitute document with result of final redirect, cover when
                    // URL is missing from meta refresh
                    if (matcher.group(1) != null)
                        document = Jsoup.connect(matcher.group(1)).get();

                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Only script data nodes containing window._sharedData are parsed. Each such node inserts
         * one history row and posts one notification.
         */
        protected void parsePage(String result) {
            if (document != null) {
                String src = null;

                // Extract the image source location
                ArrayList<String> download_links;
                ArrayList<String> download_titles;
                String caption_text = "";
                String owner_username = "";
                String owner_full_name = null;
                String video_view_count = null;
                String type = null;
                String post_timestamp = null;
                String video_url = null;
                String shortcode = null;
                boolean is_video;
                if (isInstagram && clipText.contains("p")) {
                    for (Element script : document.getElementsByTag("script")) {
                        for (DataNode node : script.dataNodes()) {
                            String json = node.getWholeData();

                            if (!json.contains("window._sharedData"))
                                continue;
                            // Each pattern takes the shortest text between a quoted key, written
                            // with a space after the colon, and the next terminator, which is ","
                            // for bare values and a quote for strings. The first occurrence in the
                            // whole JSON wins.
                            type = matchFirstGroup(Pattern.quote("\"is_video\": ") + "(.*?)" + Pattern.quote(","), json);
                            video_url = matchFirstGroup(Pattern.quote("\"video_url\": \"") + "(.*?)" + Pattern.quote("\""), json);
                            video_view_count = matchFirstGroup(Pattern.quote("\"video_views\": ") + "(.*?)" + Pattern.quote(","), json);
                            src = matchFirstGroup(Pattern.quote("\"display_src\": \"") + "(.*?)" + Pattern.quote("\""), json);
                            owner_full_name = matchFirstGroup(Pattern.quote("\"full_name\": \"") + "(.*?)" + Pattern.quote("\""), json);
                            owner_username = matchFirstGroup(Pattern.quote("\"username\": \"") + "(.*?)" + Pattern.quote("\""), json);
                            post_timestamp = matchFirstGroup(Pattern.quote("\"date\": ") + "(.*?)" + Pattern.quote(","), json);
                            caption_text = matchFirstGroup(Pattern.quote("\"caption\": \"") + "(.*?)" + Pattern.quote("\""), json);
                            shortcode = matchFirstGroup(Pattern.quote("\"code\": \"") + "(.*?)" + Pattern.quote("\""), json);

                            // A number that ends its object is captured up to the next comma along
                            // with its brackets. For example, "date": 1490000000}, yields
                            // "1490000000}", and stripping the brackets leaves "1490000000".
                            if ((post_timestamp != null) && (post_timestamp.contains("}") || post_timestamp.contains("]")))
                                post_timestamp = post_timestamp.replaceAll("}", "").replaceAll("]", "");

                            if ((video_view_count != null) && (video_view_count.contains("}") || video_view_count.contains("]")))
                                video_view_count = video_view_count.replaceAll("}", "").replaceAll("]", "");

                            is_video = (type != null) && type.contains("true");

                            if (caption_text == null)
                                caption_text = CopyListenerService.this.getResources().getString(R.string.caption_not_available);
                            caption_text = StringEscapeUtils.unescapeJava(caption_text);

                            download_titles = new ArrayList<>();
                            download_titles.add(CopyListenerService.this.getResources().getString(R.string.standard_resolution));

                            download_links = new ArrayList<>();

                            // Only one link and one title are stored: the video URL for videos,
                            // otherwise the display image.
                            download_links.add(is_video ? video_url : src);

                            String correct_link = "https://www.instagram.com/p/" + shortcode;
                            // A missing date is stored as 0.
                            long post_time = (post_timestamp == null) ? 0 : Long.parseLong(post_timestamp);
                            ItemDownload itemDownload = new ItemDownload(download_links, download_titles, src, is_video ? 1 : 0, owner_username, correct_link, caption_text, owner_full_name, post_time, video_view_count);
                            DatabaseHelper databaseHelper = new DatabaseHelper(CopyListenerService.this, null);
                            databaseHelper.insertDownload(itemDownload);
                            databaseHelper.close();

                            CopyListenerService.this.showDownloadNotification(is_video ? video_url : src, shortcode, is_video, owner_username);
                        }
                    }
                }
            }
        }

    }
}
