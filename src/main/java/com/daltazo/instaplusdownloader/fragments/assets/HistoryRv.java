/*
 * Lists ItemDownload entries in a RecyclerView, each row showing a caption, a Picasso-loaded
 * thumbnail and two buttons. The view holder routes taps: the info button opens a dialog with the
 * item's date, username, views and source link, and the download button opens a chooser of
 * download titles. The chosen entry is either opened in another app or queued with the system
 * DownloadManager. Other taps and all long presses go to the listener given to
 * setOnItemClickListener, which must be set before rows are touched, and every lookup indexes
 * mItemlist by the row's layout position.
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

public class HistoryRv extends RecyclerView.Adapter<HistoryRv.HistoryViewHolder> {

    /**
     * Kept by reference from the constructor; getItemCount, binding and every click read this same
     * list.
     */
    private List<ItemDownload> mItemlist;
    private Context mContext;
    /**
     * This adapter's own listener; not static, so a destroyed screen is not kept alive by it.
     */
    MyCustomItemClickListener clickListener;

    public HistoryRv(Context context, List<ItemDownload> itemlist) {
        this.mItemlist = itemlist;
        this.mContext = context;
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Passing parent with false gives the row layout params from the RecyclerView without
        // attaching it, since the RecyclerView attaches rows itself.
        View view = LayoutInflater.from(parent.getContext()).inflate( R.layout.item_download, parent, false);

        HistoryViewHolder holder = new HistoryViewHolder(view);

        return holder;
    }

    /**
     * Adds nothing beyond the base behaviour.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position) {
        // Each bind resets the caption and starts a new Picasso load into this holder's ImageView,
        // showing the placeholder until it completes.
        holder.mCaption.setText(mItemlist.get(position).getCaption());
        Picasso.with(holder.itemView.getContext()).load(mItemlist.get(position).getThumbnail())
                .placeholder(R.drawable.placeholder).into(holder.mThumbnail);
    }

    @Override
    public int getItemCount() {
        return mItemlist.size();
    }

    /**
     * One holder instance listens to the row and both buttons, and onClick distinguishes them by
     * view id.
     */
    class HistoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        ImageView mThumbnail;
        TextView mCaption;
        Button mInfo;
        Button mDownload;
        public HistoryViewHolder(View itemView) {
            super(itemView);

            // Row tap, long press and both buttons are all routed to this holder.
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
            // The two button ids are handled here; the row's own id reaches default.
            switch (v.getId()) {
                case R.id.info_button:
                    // Values come from the item at the tapped row's current layout position,
                    // passed as date, username, views and source link.
                    ShowInfoDialog(v.getContext(), mItemlist.get(getLayoutPosition()).getDate(),
                            mItemlist.get(getLayoutPosition()).getUsername(),
                            mItemlist.get(getLayoutPosition()).getViews(), mItemlist.get(getLayoutPosition()).getSource());
                    break;
                case R.id.download_button:

                    // The titles are what the dialog lists; the picked index is used to select
                    // from the links at the same index.
                    ArrayList<String> download_links = mItemlist.get(getLayoutPosition()).getDownload_links();
                    ArrayList<String> download_titles = mItemlist.get(getLayoutPosition()).getDownload_titles();

                    ShowDownloadDialog(v.getContext(), download_links, download_titles, getLayoutPosition());
                    break;
                default:

                    // Row taps are forwarded with the current position; clickListener has no
                    // fallback here.
                    clickListener.onItemClick(getLayoutPosition(), v);
                    break;
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Every long press reaches the listener, wherever the row was held.
            clickListener.onItemLongClick(getLayoutPosition(), v);

            // Consumed, so releasing the long press does not count as a click too.
            return true;
        }
    }

    public void setOnItemClickListener(MyCustomItemClickListener itemClickListener) {
        this.clickListener = itemClickListener;
    }

    /**
     * Implemented by the owning screen to handle row taps and long presses.
     */
    public interface MyCustomItemClickListener {
        public void onItemClick(int position, View v);

        public void onItemLongClick(int position, View v);
    }

    /**
     * position is fixed when the dialog opens and reused when an entry is picked.
     */
    private void ShowDownloadDialog(final Context context, final ArrayList<String> mLinks, ArrayList<String> resolutions, final int position) {

        //convert the array list into a charsequence

        CharSequence[] mResolutions = resolutions.toArray(new CharSequence[resolutions.size()]);
        //create an alert dialog

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.download_dialog_title));

        builder.setItems(mResolutions, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Read with a default of false on every pick, so a changed "ThirdParty" setting
                // applies immediately.
                boolean thirdParty = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ThirdParty", false);

                String link = mLinks.get(which);
                // Only the fixed post-page prefix is removed, so whatever follows it, slashes
                // included, becomes the title and the file name.
                String caption = mItemlist.get(position).getSource().replace("https://www.instagram.com/p/", "");
                // Type 1 is saved as ".mp4"; any other type is saved as ".jpg".
                int type = mItemlist.get(position).getType() == 1 ? 1 : 0;

                if (thirdParty) {
                    // The link is opened with ACTION_VIEW, and a failure such as no matching app
                    // is only logged.
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    try {
                        context.startActivity(webIntent);
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                } else {
                    DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    Uri uri = Uri.parse(link);
                    // The public Downloads folder is created before the request names it as the
                    // destination.
                    File destination = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    destination.mkdirs();
                    DownloadManager.Request request = new DownloadManager.Request(uri);
                    // Downloads run over mobile data or Wi-Fi but not while roaming, and the file
                    // is saved in Downloads as the caption plus the type's extension.
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI)
                            .setAllowedOverRoaming(false)
                            .setTitle(caption)
                            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, caption + (type == 1 ? ".mp4" : ".jpg" ));

                    try {
                        // A SecurityException from the system becomes a long toast with the
                        // permissions message rather than a crash.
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
     * A non-null views marks the item as a video; null selects the photo label and the not_a_video
     * text.
     */
    private void ShowInfoDialog(final Context context, long timestamp, String username, String views, final String mLink) {

        // With no theme argument, the dialog uses the context's default alert dialog theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.info_dialog_title));

        boolean is_video = views != null;

        // Four values fill info_message in order: username, formatted date, type label, then the
        // view count or the not_a_video text.
        String message = String.format(context.getResources().getString(R.string.info_message),
                username, GetDate(timestamp, context), is_video ? context.getResources().getString(R.string.video)
                        : context.getResources().getString(R.string.photo),
                is_video ? views : context.getResources().getString(R.string.not_a_video));

        builder.setMessage(message);

        // Opens the post's source link in another app; if none can handle it, the exception is
        // only logged.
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
     * Seconds since the epoch are expected; 0 is treated as no date and yields the date_is_null
     * string.
     */
    private String GetDate(long timestamp, Context context) {
        String date = "";
        if (timestamp != 0) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/M/d HH:mm");
            // Multiplying by 1000 converts seconds to milliseconds, e.g. 1600000000 becomes
            // 1600000000000. "HH" gives hours 0 to 23, so midnight prints as 00.
            date = dateFormat.format(new Date(1000 * timestamp));
        } else {
            date = context.getResources().getString(R.string.date_is_null);
        }

        return date;
    }
}
