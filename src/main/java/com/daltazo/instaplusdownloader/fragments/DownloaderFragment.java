/*
 * Turns a post link, profile link or "@name" typed by the user into a list of downloadable media
 * shown in a RecyclerView. Post links are fetched with Jsoup inside DownloadHTMLTask, which
 * follows at most one meta refresh; onPostExecute then pulls fields out of the script holding
 * window._sharedData with regexes, and stores the resulting item in DatabaseHelper. Profile links
 * go to ParseProfileItemsJson instead, which asks Retrofit for the profile's "media/" JSON and
 * appends items in a main-thread callback. Both paths write into the one mItems list that the
 * adapter reads, and that list survives recreation through the saved-instance bundle. TriggerAdd
 * must have set the static listener before a post result arrives, because it is called without a
 * null check.
 */
package com.daltazo.instaplusdownloader.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltazo.instaplusdownloader.R;
import com.daltazo.instaplusdownloader.fragments.assets.DownloaderRv;
import com.daltazo.instaplusdownloader.models.ItemDownload;
import com.daltazo.instaplusdownloader.models.ItemPost;
import com.daltazo.instaplusdownloader.utils.DatabaseHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;

/**
 * Listens to its own clear and fetch buttons. The fields below are shared between the UI thread
 * and the background task, which hands its results over through html, isUserName and isInstagram
 * rather than through AsyncTask's result value.
 */
public class DownloaderFragment extends Fragment implements View.OnClickListener {

    private EditText mLinkET;
    private Button mFetch, mClear;
    private RecyclerView mRv;
    private RelativeLayout mProgress;
    private NestedScrollView mNestedScrollView;
    private DownloaderRv mAdapter;
    /**
     * The same list instance is given to DownloaderRv, so changing it and calling
     * notifyDataSetChanged updates the screen. Only SetupRV replaces it.
     */
    private List<ItemDownload> mItems;
    private String mLink;
    /**
     * Last fetched page. It is written by doInBackground and read by onPostExecute and
     * getUserNameFromMeta, and is null after a failed fetch.
     */
    private Document html;
    private TextView mStatus;
    private SharedPreferences mShared;
    private SharedPreferences.Editor mEditor;
    private InterstitialAd mInterstitialAd;
    /**
     * Set when a list was restored from the bundle, so that SetupRV keeps that list instead of
     * creating an empty one. SetupRV clears the flag again.
     */
    private boolean isSavedItems = false;
    /**
     * Decided in doInBackground and read in onPostExecute, which skips page parsing because
     * profile results arrive through the Retrofit callback instead.
     */
    private boolean isUserName = false;
    StringBuilder stringBuilder = null;
    /**
     * Notified whenever a downloaded item has been added.
     */
    public interface mInterFace {
        /**
         * Called once for each post item, right after the item has been written to the history
         * database.
         */
        void AddedItem();
    }

    /**
     * Static, so one listener is shared by every instance of this fragment. It is assigned through
     * TriggerAdd.
     */
    public static mInterFace mInterface;
    String Decoded;
    /**
     * Becomes true only when onAdLoaded shows an ad. Both show paths check it, so the listener
     * path shows an ad at most once per fragment instance.
     */
    private boolean isShown;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // Needed so that onCreateOptionsMenu is called, where the delete_history item is removed.
        setHasOptionsMenu(true);

        // Preferences are obtained here, before any click can reach CheckForInterstitialAd, which
        // reads and writes the counter through them.
        mShared = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mEditor = mShared.edit();
        return inflater.inflate(R.layout.fragment_downloader, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        SetupViews(view);
        // Reads back the list stored under "mItems" by onSaveInstanceState. The cast is unchecked
        // and relies on that key holding only a list of ItemDownload.
        if (savedInstanceState != null && savedInstanceState.containsKey("mItems")) {
            isSavedItems = true;
            mItems = (List<ItemDownload>) savedInstanceState.getSerializable("mItems");
        }

        // Must run after the restore step, because it checks isSavedItems to choose between the
        // restored list and a new one.
        SetupRV();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a non-empty list is saved. With a null or empty list the key is absent, so the
        // restore path leaves isSavedItems false and SetupRV starts with a fresh list.
        if (mItems != null && !mItems.isEmpty()) outState.putSerializable("mItems", (Serializable) mItems);
    }

    private void SetupViews(View view) {
        mLinkET = (EditText) view.findViewById(R.id.link);
        mNestedScrollView = (NestedScrollView) view.findViewById(R.id.nestedscrollview);
        mProgress = (RelativeLayout) view.findViewById(R.id.loading_layout);
        mRv = (RecyclerView) view.findViewById(R.id.global_rv);
        mClear = (Button) view.findViewById(R.id.clear_button);
        mFetch = (Button) view.findViewById(R.id.fetch_button);

        // Reselecting this tab in ViewPagerFragment scrolls the page back to the top.
        ViewPagerFragment.TriggerReselected(new ViewPagerFragment.mInterFace() {
            @Override
            public void ReSelectedTriggered() {
                mNestedScrollView.smoothScrollTo(0, 0);
            }
        });

        mStatus = (TextView) view.findViewById(R.id.status_text);

        mClear.setOnClickListener(this);
        mFetch.setOnClickListener(this);
    }

    /**
     * Picks the layout from the smallest screen side in dp. For example, 1200x1920 px at density
     * 2.0 gives 600x960 dp, and 600 is not above 600, so the list is linear. At density 1.5 the
     * smallest side is 800 dp, giving a two-column grid.
     */
    private void SetupRV() {
        GridLayoutManager gridLayoutManager = null;
        LinearLayoutManager linearLayoutManager = null;
        int layoutType = 0;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int widthPixels = displayMetrics.widthPixels;
        float scaleFactor = displayMetrics.density;

        // Pixels divided by density give dp. For example, 1080 px at density 3.0 is 360 dp.
        float widthDp = widthPixels / scaleFactor;
        float heightDp = height / scaleFactor;
        float smallestWidth = Math.min(widthDp, heightDp);

        boolean isTablet = smallestWidth > 600;

        if (isTablet) {
            gridLayoutManager = new GridLayoutManager(getActivity(), 2);
            // 1 for grid and 0 for linear, read when the layout manager is chosen below.
            layoutType = 1;
        } else {
            linearLayoutManager = new LinearLayoutManager(getActivity());
            layoutType = 0;
        }

        // Keeps a restored list, otherwise creates an empty one. The adapter built next holds this
        // exact reference.
        if (isSavedItems)
            isSavedItems = false;
        else mItems = new ArrayList<>();

        mAdapter = new DownloaderRv(getActivity().getApplicationContext(), mItems);
        mAdapter.setOnItemClickListener(new DownloaderRv.MyCustomItemClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                // Builds the clipboard text as one "title: link" pair per download, followed by a
                // blank line. For example, an item with two entries gives "Low: a\n\nStandard:
                // b\n\n". Index i reads both lists, so the titles and links of an item must be the
                // same length.
                StringBuilder s = new StringBuilder();
                for (int i = 0; i < mItems.get(position).getDownload_titles().size(); i++) {
                    s.append(mItems.get(position).getDownload_titles().get(i));
                    s.append(": ");
                    s.append(mItems.get(position).getDownload_links().get(i));
                    s.append("\n\n");
                }

                ClipboardManager clipboard = (ClipboardManager) v.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("", s.toString());
                clipboard.setPrimaryClip(clip);
                ShowToast(v.getContext(), v.getContext().getResources().getString(R.string.copied));
            }

            @Override
            public void onItemLongClick(int position, View v) {

            }
        });
        // With nested scrolling off, the outer NestedScrollView does all the scrolling, which is
        // also what the reselect callback scrolls.
        mRv.setNestedScrollingEnabled(false);
        mRv.setHasFixedSize(true);
        if (layoutType == 1)
            mRv.setLayoutManager(gridLayoutManager);
        else
            mRv.setLayoutManager(linearLayoutManager);
        mRv.setAdapter(mAdapter);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Empties both the input field and the shared list. The adapter is notified because it
            // reads that same list.
            case R.id.clear_button:
                mLinkET.setText("");
                if (mItems != null) {
                    mItems.clear();
                    mAdapter.notifyDataSetChanged();
                }
                break;
            case R.id.fetch_button:

                // The counter is raised before FetchLink validates anything, so presses with an
                // empty or unsupported link also count.
                CheckForInterstitialAd();

                FetchLink();
                break;
        }
    }

    /**
     * The count is kept in the "download_times" preference, and every third press requests an ad.
     * For example, a stored 5 becomes 6, and 6 % 3 == 0 triggers RequestInterstitialAd. Because
     * the value persists, the cycle carries on across app restarts.
     */
    private void CheckForInterstitialAd() {
        int times = mShared.getInt("download_times", 0);
        times++;
        mEditor.putInt("download_times", times).apply();

        if (times % 3 == 0) {
            RequestInterstitialAd();
        }
    }

    /**
     * Creates a new ad object and starts an asynchronous load, so isLoaded is still false when
     * this method returns.
     */
    private void SetupInterstitialAd() {

        mInterstitialAd = new InterstitialAd(getActivity());
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mInterstitialAd.loadAd(adRequest);
    }

    private void RequestInterstitialAd() {

        // Reuses an ad that has already loaded. Otherwise it replaces the field with a new
        // instance that starts loading.
        if (mInterstitialAd == null || !mInterstitialAd.isLoaded()) {
            SetupInterstitialAd();
        }

        // The listener is attached after loadAd has started, and onAdLoaded shows the ad once
        // loading finishes.
        mInterstitialAd.setAdListener(new AdListener() {
                              @Override
                              public void onAdLoaded() {
                                  if (mInterstitialAd.isLoaded()) {
                                      if (!isShown) {
                                          isShown = true;
                                          mInterstitialAd.show();
                                      }
                                  }
                              }

                              @Override
                              public void onAdFailedToLoad(int errorCode) {
                                  super.onAdFailedToLoad(errorCode);
                                  Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.failed_to_load_ad), Toast.LENGTH_SHORT).show();
                              }

                              @Override
                              public void onAdOpened() {
                                  super.onAdOpened();
                              }

                              @Override
                              public void onAdClosed() {

                              }
                          }
        );

        // Covers an instance reused from an earlier request that had already finished loading
        // before this call.
        if (mInterstitialAd.isLoaded()) {
            if (!isShown) {
                mInterstitialAd.show();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Takes the delete_history entry out of the menu while this fragment adds its options.
        menu.removeItem(R.id.delete_history);
    }

    /**
     * Copies the input into mLink, which both isSupported and the background task read. Empty or
     * unsupported text stops here with a toast, before the old results are cleared or the progress
     * overlay is shown.
     */
    private void FetchLink() {
        mLink = mLinkET.getEditableText().toString();

        if (mLink.isEmpty()) {
            ShowToast(getActivity(), getActivity().getResources().getString(R.string.url_is_empty));
            return;
        } else if (!isSupported()) {
            ShowToast(getActivity(), getActivity().getResources().getString(R.string.not_supported));
            return;
        }

        // Old results are cleared first, so both fetch paths append to an empty list.
        if (mItems != null) {
            mItems.clear();
            mAdapter.notifyDataSetChanged();
        }

        mProgress.setVisibility(View.VISIBLE);

        new DownloadHTMLTask().execute();
    }

    private boolean isSupported() {
        return mLink.contains("instagram") || mLink.contains("@");
    }

    boolean isInstagram;

    /**
     * Started with no arguments and always returns null. Its results reach onPostExecute through
     * fields, and the profile path fills mItems by itself.
     */
    class DownloadHTMLTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            // Computed before the "@" rewrite, so the input "@abc" leaves this false even though
            // mLink becomes a profile URL. That path sets isUserName, though, so onPostExecute
            // skips parsing anyway.
            isInstagram = mLink.contains("instagram");

            // Check if the user entered a user-name.
            if (mLink.contains("@")) {
                isUserName = true;
                String user_name = mLink.replace("@", "");
                mLink = "https://www.instagram.com/" + user_name + "/";
            } else if (isInstagram && !mLink.contains("/p/")) {
                // This is most probably a Profile.
                isUserName = true;
            } else isUserName = false;

            if (isUserName) {
                // This only enqueues the request, so the task ends at once while the results
                // arrive later on the main thread.
                ParseProfileItemsJson(mLink);
                return null;
            }


            // A failed fetch must not leave the previous page to be parsed again.
            html = null;
            try {
                // The timeout is 10 * 60000 ms, which is ten minutes. maxBodySize(0) lifts Jsoup's
                // body size limit, and ignoreContentType accepts non-HTML responses. On any
                // exception the stack trace is printed and html stays null.
                html = Jsoup.connect(mLink)
                        .followRedirects(true)
                        .header("Accept-Encoding", "gzip, deflate")
                        .userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64; rv:23.0) Gecko/20100101 Firefox/23.0").
                                referrer("http://www.twitter.com").
                                maxBodySize(0).
                                timeout(10 * 60000).
                                ignoreContentType(true).
                                followRedirects(true).
                                get();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // When html is null, select throws, and the catch below ends the task with html
                // still null.
                Elements redirect_links = html.select("html head meta[http-equiv=refresh]");

                for (Element link : redirect_links) {
                    // (?si) makes the match case-insensitive and lets "." span line breaks. "5;
                    // url=x" and "5;url=x" match with group 1 "x". A bare "5" matches with group 1
                    // null, so the loop stops without a second fetch.
                    Pattern urlPattern = Pattern.compile("(?si)\\d+;\\s*url=(.+)|\\d+");
                    Matcher matcher = urlPattern.matcher(link.attr("content"));

                    // matches() needs the whole content attribute to fit the pattern, and the
                    // first matching tag decides. If the second fetch, which uses Jsoup's default
                    // settings, throws, html keeps the first page.
                    if (matcher.matches()) {
                        String url = matcher.group(1);
                        if (url != null) {
                            html = Jsoup.connect(matcher.group(1)).get();
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // Runs on the main thread and hides the progress overlay whatever the outcome.
            mProgress.setVisibility(View.GONE);


            if (html == null || !isInstagram || isUserName) return;

            // Every data node that contains the marker adds one item, so a page with two such
            // nodes would add two items.
            List<Element> scripts = html.getElementsByTag("script");
            for (Element script : scripts) {
                List<DataNode> scriptNodes = script.dataNodes();

                for (DataNode scriptNode : scriptNodes) {
                    String java_script = scriptNode.getWholeData();

                    if (java_script.contains("window._sharedData")) {

                        // Each pattern takes the first occurrence of the quoted key and lazily
                        // captures up to the next comma or quote. For example, "is_video": true,
                        // yields "true". A key that is missing yields null.
                        String boolean_is_video = ReturnRegex(Pattern.quote("\"is_video\": ") + "(.*?)" + Pattern.quote(","), java_script);
                        String video_url = ReturnRegex(Pattern.quote("\"video_url\": \"") + "(.*?)" + Pattern.quote("\""), java_script);
                        String video_views = ReturnRegex(Pattern.quote("\"video_views\": ") + "(.*?)" + Pattern.quote(","), java_script);
                        String display_url = ReturnRegex(Pattern.quote("\"display_src\": \"") + "(.*?)" + Pattern.quote("\""), java_script);
                        String full_name = ReturnRegex(Pattern.quote("\"full_name\": \"") + "(.*?)" + Pattern.quote("\""), java_script);
                        String user_name = ReturnRegex(Pattern.quote("\"username\": \"") + "(.*?)" + Pattern.quote("\""), java_script);
                        String timeStamp = ReturnRegex(Pattern.quote("\"date\": ") + "(.*?)" + Pattern.quote(","), java_script);
                        String caption = ReturnRegex(Pattern.quote("\"caption\": \"") + "(.*?)" + Pattern.quote("\""), java_script);
                        String shortcode = ReturnRegex(Pattern.quote("\"code\": \"") + "(.*?)" + Pattern.quote("\""), java_script);

                        // When the key is the last one in an object, the capture runs up to the
                        // next comma and takes in closing brackets. For example, "video_views":
                        // 42}], captures "42}]", which is stripped here to "42".
                        if (timeStamp != null && (timeStamp.contains("}") || timeStamp.contains("]"))) {
                            timeStamp = timeStamp.replaceAll("}", "");
                            timeStamp = timeStamp.replaceAll("]", "");
                        }

                        if (video_views != null && (video_views.contains("}") || video_views.contains("]"))) {
                            video_views = video_views.replaceAll("}", "");
                            video_views = video_views.replaceAll("]", "");
                        }

                        // A post is a video only if the captured text contains "true", so a
                        // missing key means an image.
                        boolean isVideo = boolean_is_video != null && boolean_is_video.contains("true");
                        boolean hasCaption = caption != null;

                        if (!hasCaption) caption = getActivity().getResources().getString(R.string.caption_not_available);

                        caption = StringEscapeUtils.unescapeJava(caption);

                        List<String> title = new ArrayList<>();
                        title.add(getActivity().getResources().getString(R.string.standard_resolution));
                        List<String> links = new ArrayList<>();

                        // A post from a page gets exactly one link, either the video URL or the
                        // display image, paired with the single title added above.
                        if (isVideo)
                            links.add(video_url);
                        else
                            links.add(display_url);

                        String postUrl = "https://www.instagram.com/p/" + shortcode;

                        long realTimeStamp = 0;

                        // parseLong needs a digits-only string after the bracket stripping,
                        // otherwise it throws. With no date found, the time stays 0.
                        if (timeStamp != null) {
                            realTimeStamp = Long.parseLong(timeStamp);
                        }

                        // The display image is always the preview, and the type value is 1 for a
                        // video and 0 for an image.
                        ItemDownload newItem = new ItemDownload(links, title, display_url, isVideo ? 1 : 0, user_name, postUrl, caption, full_name, realTimeStamp, video_views);


                        mItems.add(newItem);

                        // Each post item is written to the history database at once, with a helper
                        // opened and closed for that one insert, and then the static listener is
                        // told about it.
                        DatabaseHelper dbHelper = new DatabaseHelper(getActivity(), null);
                        dbHelper.insertDownload(newItem);
                        dbHelper.close();
                        mInterface.AddedItem();
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }

        }
    }

    private void ShowToast(Context context, String text) {
        if (context != null) Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void TriggerAdd(mInterFace mInterface) {
        DownloaderFragment.mInterface = mInterface;
    }

    /**
     * Returns capture group 1 of the first match, or null when there is none, so every pattern
     * passed in must contain one capturing group.
     */
    private String ReturnRegex(String regex, String string) {
        Pattern p = Pattern.compile(regex);
        Matcher matcher = p.matcher(string);
        if (matcher.find())
            return matcher.group(1);
        else return null;
    }

    private interface ReApi {
        @GET("media/")
        Call<JSONResponse> GetItems();
    }

    /**
     * Gson fills items by field name from the JSON "items" array, and it stays null when that
     * array is absent.
     */
    public class JSONResponse {

        private List<ItemPost> items;

        public List<ItemPost> GetItems() {
            return items;
        }
    }

    @SuppressWarnings("unchecked")
    private void ParseProfileItemsJson(String profile_link) {
        try {
            // Logging interceptor at body level.
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            // BODY level logs the full request and response, including the bodies.
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
            // ... and add the interceptor to the client.
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(logging)
                    .build();


            // Setup the retrofit object ready to execute the request.
            // Callbacks run on the main thread, as Retrofit's Android platform runs them; spelled
            // out so that a host without that platform (Robolectric's JVM) runs them there too.
            Retrofit retrofit = new Retrofit.Builder()
                    // Retrofit takes only a base URL that ends in "/".
                    .baseUrl(profile_link.endsWith("/") ? profile_link : profile_link + "/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(new Executor() {
                        @Override
                        public void execute(Runnable runnable) {
                            new Handler(Looper.getMainLooper()).post(runnable);
                        }
                    })
                    .build();

            // Finalise the request.
            ReApi api = retrofit.create(ReApi.class);
            Call<JSONResponse> call = api.GetItems();

            // Execute this call asynchronously. This is passing our code to a separate thread and then jumping back to
            // the UI thread once complete again using the callbacks on the Callback object.
            call.enqueue(new Callback<JSONResponse>() {

                @Override
                public void onResponse(Call<JSONResponse> call, Response<JSONResponse> response) {
                    // A missing body or a missing items array shows the null_result toast and adds
                    // nothing.
                    if (response != null && response.body() != null && response.body().GetItems() != null) {
                        List<ItemPost> items = response.body().GetItems();
                        for (int i = 0; i < items.size(); i++) {
                            ItemPost item = items.get(i);
                            // A post counts as a video when its videos object is present.
                            boolean isVideo = item.getVideos() != null;
                            boolean hasCaption = item.getCaption() != null;

                            String full_name = item.getUser().getFull_name();
                            String user_name = item.getUser().getUsername();

                            String postCaption = getActivity().getResources().getString(R.string.caption_not_available);

                            if (hasCaption)
                                postCaption = String.format(getActivity().getResources().getString(R.string.caption), user_name, item.getCaption().getText());

                            String postUrl = item.getLink();

                            List<String> links = new ArrayList<>();
                            List<String> title = new ArrayList<>();

                            // The image URLs are read for every post, since the thumbnail is the
                            // preview even for videos. Both branches add the low-resolution entry
                            // before the standard one, matching the title order used for the
                            // clipboard text.
                            String lowResImageUrl = item.getImages().getLow_resolution().getUrl();
                            String standardImageUrl = item.getImages().getStandard_resolution().getUrl();
                            String thumbnailImageUrl = item.getImages().getThumbnail().getUrl();

                            if (isVideo) {

                                String lowVideoUrl = item.getVideos().getLow_resolution().getUrl();
                                String standardVideoUrl = item.getVideos().getStandard_resolution().getUrl();


                                links.add(lowVideoUrl);
                                links.add(standardVideoUrl);

                                title.add(getActivity().getResources().getString(R.string.low_resolution));
                                title.add(getActivity().getResources().getString(R.string.standard_resolution));
                            } else {
                                links.add(lowResImageUrl);
                                links.add(standardImageUrl);

                                title.add(getActivity().getResources().getString(R.string.low_resolution));
                                title.add(getActivity().getResources().getString(R.string.standard_resolution));
                            }

                            String caption = StringEscapeUtils.unescapeJava(postCaption);

                            long created_time = item.getCreated_time();
                            String video_views = item.getVideo_views();

                            // Before the first post, an extra item for the profile picture is
                            // added, taken from the first post's user. Removing "/s150x150" turns,
                            // for example, ".../s150x150/pic.jpg" into ".../pic.jpg". This item
                            // has time 0 and the no_views text.
                            if (i == 0) {

                                List<String> profileTitle = new ArrayList<>();
                                List<String> profileLinks = new ArrayList<>();

                                profileTitle.add(getActivity().getResources().getString(R.string.standard_resolution));

                                String profile_picture_link = item.getUser().getProfile_picture();
                                String profile_standard_image = profile_picture_link.replace("/s150x150", "");
                                profileLinks.add(profile_standard_image);
                                String link = getActivity().getResources().getString(R.string.profile_caption);
                                mItems.add(new ItemDownload(profileLinks, profileTitle, profile_standard_image, 0, user_name, "https://www.instagram.com/" + user_name + "/", link, full_name, 0, getActivity().getResources().getString(R.string.no_views)));
                            }

                            // Unlike the post path, profile items are neither written to
                            // DatabaseHelper nor reported to the static listener.
                            ItemDownload itemDownload = new ItemDownload(links, title, thumbnailImageUrl, isVideo ? 1 : 0, user_name, postUrl, caption, full_name, created_time, video_views);
                            mItems.add(itemDownload);
                        }

                        mAdapter.notifyDataSetChanged();
                    } else
                        ShowToast(getActivity(), getActivity().getResources().getString(R.string.null_result));
                }

                @Override
                public void onFailure(Call<JSONResponse> call, Throwable t) {
                    // The toast text includes the throwable's message.
                    ShowToast(getActivity(), String.format(getActivity().getResources().getString(R.string.an_error_occurred), t.getMessage()));
                    t.printStackTrace();
                }
            });
        } catch (Exception e) {
            // Errors while building or enqueuing the request are only printed, and the progress
            // overlay was already hidden by onPostExecute.
            e.printStackTrace();
        }
    }

    /**
     * Reads the user name from the og:description meta tag of the current page.
     */
    private String getUserNameFromMeta(String url) {
        Elements metaTags = html.select("meta[property^=og:]");
        if (metaTags.size() > 0) {
            for (int i = 0; i < metaTags.size(); i++) {
                Element page = metaTags.get(i);
                String content = page.attr("property");
                if ("og:description".equals(content)) {
                    String description = page.attr("content");
                    // The description must contain an '@' before a '•'. The text between them,
                    // with spaces removed, is the result, so "@abc • posts" gives "@abc".
                    String name = description.substring(description.indexOf('@'), description.indexOf('•'));
                    name = name.replaceAll(" ", "");
                    return name;
                }
            }
        }
        // The literal text "Null" is returned when no og:description tag exists.
        return "Null";
    }
}
