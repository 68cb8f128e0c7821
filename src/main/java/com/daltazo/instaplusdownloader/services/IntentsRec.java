package com.daltazo.instaplusdownloader.services;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;

/**
 * Handles the "Stop" and "Download" broadcasts sent by CopyListenerService's notifications,
 * comparing actions without regard to case and ignoring a null action. "Stop" stops that service.
 * "Download" cancels notification 901 and then either opens the link in whatever app handles
 * ACTION_VIEW, when the ThirdParty preference is on, or queues it with DownloadManager into the
 * public Downloads folder.
 */
public class IntentsRec extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() != null) {
            if (intent.getAction().equalsIgnoreCase("Stop")) {
                Intent in = new Intent(context, CopyListenerService.class);
                try {
                    context.stopService(in);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intent.getAction().equalsIgnoreCase("Download")) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                boolean thirdPartyDownload = sharedPreferences.getBoolean("ThirdParty", false);
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(901);

                String downloadLink = intent.getStringExtra("download_link");
                String postCode = intent.getStringExtra("post_code");
                // A missing post_type extra defaults to video, which gives a .mp4 name.
                boolean postType = intent.getBooleanExtra("post_type", true);

                // The ThirdParty preference hands the link to whatever app handles ACTION_VIEW
                // instead of DownloadManager.
                if (thirdPartyDownload) {
                    Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadLink));
                    // Started outside any activity, so the viewer needs a task of its own.
                    in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        context.startActivity(in);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    Uri uri = Uri.parse(downloadLink);

                    File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    downloadsDir.mkdirs();

                    // The shortcode becomes the file name, for example AbC1.jpg for a photo.
                    String fileName = postCode + (postType ? ".mp4" : ".jpg");
                    // Drops the request when the shortcode would resolve the file outside
                    // Downloads. For example, a post_code of "../x" canonicalizes to a path that
                    // is not under the Downloads directory.
                    if (!isInsideDirectory(downloadsDir, new File(downloadsDir, fileName)))
                        return;

                    DownloadManager.Request request = new DownloadManager.Request(uri);

                    // Downloads over mobile or Wi-Fi but not while roaming. The notification title
                    // shows the shortcode.
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI)
                            .setAllowedOverRoaming(false)
                            .setTitle(postCode)
                            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

                    downloadManager.enqueue(request);
                }
            }

        }

    }

    /**
     * Compares canonical paths, so ".." parts and symlinks are resolved first. A separator is
     * appended to the base so that "/sdcard/Download2/f" does not count as inside
     * "/sdcard/Download". Any I/O error returns false.
     */
    private static boolean isInsideDirectory(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
