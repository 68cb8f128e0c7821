/*
 * Lists ItemDownload entries in a RecyclerView, each row showing a caption, a Picasso-loaded
 * thumbnail and two buttons. The view holder handles every tap. The info button opens a dialog
 * built from the item's date, username, views and source link. The download button opens a chooser
 * of the item's download titles, and the picked entry either hands the matching link to another
 * app or queues it with the system DownloadManager. Other taps and all long presses go to the
 * listener given to setOnItemClickListener, so it must be set before rows are touched; every
 * lookup indexes mItemlist by layout position.
 */
package com.daltazo.instaplusdownloader.fragments.assets;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltazo.instaplusdownloader.R;
import com.daltazo.instaplusdownloader.models.ItemDownload;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DownloaderRv extends RecyclerView.Adapter
<DownloaderRv.DownloaderViewHolder> {

    /**
     * Kept by reference from the constructor, so the caller's list is the one read by
     * getItemCount, binding and every click.
     */
    private List<ItemDownload> mItemlist;
    private Context mContext;
    /**
     * This adapter's own listener; not static, so a destroyed screen is not kept alive by it.
     */
    MyCustomItemClickListener clickListener;

    public DownloaderRv(Context context, List<ItemDownload> itemlist) {
        this.mItemlist = itemlist;
        this.mContext = context;
    }

    @Override
    public DownloaderRv.DownloaderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Every view type inflates the same item_download row; viewType is never consulted.
        View view = LayoutInflater.from(parent.getContext()).inflate( R.layout.item_download, null);

        DownloaderRv.DownloaderViewHolder holder = new DownloaderRv.DownloaderViewHolder(view);

        return holder;
    }

    @Override
    public void onBindViewHolder(DownloaderRv.DownloaderViewHolder holder, int position) {
        // A recycled holder gets the new caption, and the placeholder shows until Picasso finishes
        // loading this position's thumbnail into the same ImageView.
        holder.mCaption.setText(mItemlist.get(position).getCaption());
        Picasso.with(holder.itemView.getContext()).load(mItemlist.get(position).getThumbnail())
                .placeholder(R.drawable.placeholder).into(holder.mThumbnail);
    }

    @Override
    public int getItemCount() {
        return mItemlist.size();
    }

    /**
     * One holder instance listens to the whole row and both of its buttons, and onClick tells them
     * apart by view id.
     */
    class DownloaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        ImageView mThumbnail;
        TextView mCaption;
        Button mInfo;
        Button mDownload;
        public DownloaderViewHolder(View itemView) {
            super(itemView);

            // The row, the info button and the download button all share this holder as their
            // click listener.
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            mThumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
            mCaption = (TextView) itemView.findViewById(R.id.caption);
            mInfo = (Button) itemView.findViewById(R.id.info_button);
            mDownload = (Button) itemView.findViewById(R.id.download_button);

            mInfo.setOnClickListener(this);
            mDownload.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            // Only the two button ids are handled here; a tap on the row itself falls through to
            // default.
            switch (v.getId()) {
                case R.id.info_button:
                    // Arguments are read from the item at the position shown when the button is
                    // tapped, in the order the info dialog expects: date, username, views, source
                    // link.
                    ShowInfoDialog(v.getContext(), mItemlist.get(getLayoutPosition()).getDate(),
                            mItemlist.get(getLayoutPosition()).getUsername(),
                            mItemlist.get(getLayoutPosition()).getViews(), mItemlist.get(getLayoutPosition()).getSource());
                    break;
                case R.id.download_button:

                    // Links and titles are parallel lists: the dialog shows the titles, and the
                    // index the user picks selects the link at that same index.
                    ArrayList<String> download_links = mItemlist.get(getLayoutPosition()).getDownload_links();
                    ArrayList<String> download_titles = mItemlist.get(getLayoutPosition()).getDownload_titles();

                    ShowDownloadDialog(v.getContext(), download_links, download_titles, getLayoutPosition());
                    break;
                default:

                    // Row taps are forwarded with the current layout position; clickListener has
                    // no fallback here.
                    clickListener.onItemClick(getLayoutPosition(), v);
                    break;
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Long presses always go to the listener, whatever part of the row was held.
            clickListener.onItemLongClick(getLayoutPosition(), v);

            // Consumed, so releasing the long press does not count as a click too.
            return true;
        }
    }

    public void setOnItemClickListener(DownloaderRv.MyCustomItemClickListener itemClickListener) {
        this.clickListener = itemClickListener;
    }

    /**
     * Implemented by the screen that owns the adapter to react to row taps and long presses.
     */
    public interface MyCustomItemClickListener {
        public void onItemClick(int position, View v);

        public void onItemLongClick(int position, View v);
    }

    /**
     * position is captured when the dialog opens and reused when an entry is picked, so the file
     * name comes from that item even if mItemlist changes meanwhile.
     */
    private void ShowDownloadDialog(final Context context, final ArrayList<String> mLinks, ArrayList<String> resolutions, final int position) {

        //convert the array list into a charsequence

        CharSequence[] mResolutions = resolutions.toArray(new CharSequence[resolutions.size()]);
        //create an alert dialog

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialogTheme);
        builder.setTitle(context.getResources().getString(R.string.download_dialog_title));

        builder.setItems(mResolutions, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Read on every pick with a default of false, so a change to the "ThirdParty"
                // setting applies to the next pick without reopening the dialog.
                boolean thirdParty = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ThirdParty", false);

                // which is the index of the tapped title, the same index into the parallel links
                // list.
                String link = mLinks.get(which);
                // The fixed post-page prefix and then every slash are removed from the source
                // link, e.g. the prefix followed by "ABC123/" gives "ABC123", used as both the
                // notification title and the file name.
                String caption = mItemlist.get(position).getSource().replace("https://www.instagram.com/p/", "").replace("/", "");
                // Only type 1 counts as video and gets ".mp4"; any other type is saved as ".jpg".
                int type = mItemlist.get(position).getType() == 1 ? 1 : 0;

                if (thirdParty) {
                    // The raw link is opened with ACTION_VIEW; if no app can take it, the
                    // exception is only logged and nothing is downloaded.
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    try {
                        context.startActivity(webIntent);
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                } else {
                    DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    Uri uri = Uri.parse(link);
                    // The public Downloads folder is created first so that the destination set on
                    // the request below exists.
                    File destination = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    destination.mkdirs();
                    DownloadManager.Request request = new DownloadManager.Request(uri);
                    // The download may use mobile data or Wi-Fi but not roaming, and is saved in
                    // Downloads as the caption plus the extension chosen from type.
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI)
                            .setAllowedOverRoaming(false)
                            .setTitle(caption)
                            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, caption + (type == 1 ? ".mp4" : ".jpg" ));

                    try {
                        // If the system refuses the request with a SecurityException, the user
                        // sees the permissions message instead of a crash.
                        downloadManager.enqueue(request);
                    } catch (SecurityException ex) {
                        Toast.makeText(context, context.getResources().getString(R.string.permissions_exception), Toast.LENGTH_LONG).show();
                        ex.printStackTrace();
                    }
                }
            }
        });

        builder.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog mAlert = builder.create();
        mAlert.show();
    }

    /**
     * views being non-null is the only signal that the item is a video; null switches both the
     * type label and the views text.
     */
    private void ShowInfoDialog(final Context context, long timestamp, String username, String views, final String mLink) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialogTheme);
        builder.setTitle(context.getResources().getString(R.string.info_dialog_title));

        boolean is_video = views != null;

        // The info_message format receives four values in order: username, formatted date, type
        // label, then the view count or the not_a_video text.
        String message = String.format(context.getResources().getString(R.string.info_message),
                username, GetDate(timestamp, context), is_video ? context.getResources().getString(R.string.video)
                        : context.getResources().getString(R.string.photo),
                is_video ? views : context.getResources().getString(R.string.not_a_video));

        builder.setMessage(message);

        // The positive button opens the post's source link; if no app can handle it, the failure
        // is only logged.
        builder.setPositiveButton(context.getResources().getString(R.string.open_post), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent linkIntent = new Intent(Intent.ACTION_VIEW);
                linkIntent.setData(Uri.parse(mLink));
                try {
                    context.startActivity(linkIntent);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });

        builder.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog mAlert = builder.create();
        mAlert.show();
    }

    /**
     * timestamp is in seconds; 0 means no date, in which case the date_is_null string is returned
     * instead of a formatted date.
     */
    private String GetDate(long timestamp, Context context) {
        String date = "";
        if (timestamp != 0) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/M/d HH:mm");
            // Seconds become milliseconds, e.g. 1500000000 becomes 1500000000000. The "HH" pattern
            // runs 0 to 23, so midnight prints as 00:00.
            date = dateFormat.format(new Date(1000 * timestamp));
        } else {
            date = context.getResources().getString(R.string.date_is_null);
        }

        return date;
    }
}
