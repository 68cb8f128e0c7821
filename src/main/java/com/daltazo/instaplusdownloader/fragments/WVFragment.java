/*
 * A WebView screen that loads a user-supplied page, reads media details out of the page markup and
 * downloads that media. MainActivity passes in a URL through onLoadURL, and the WebView loads it.
 * After every page finishes, injected JavaScript sends the whole document to LoadListener, which
 * stores it in html on the main thread. Pressing the add button reloads the page and sets
 * isPressed, so the next markup delivery runs AddVideoPic. That method either parses a post
 * (AddInsta, which saves a database record and downloads the file) or fetches a profile picture
 * (AddUserProfile). Every third press also requests an interstitial ad.
 */
package com.daltazo.instaplusdownloader.fragments;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.daltazo.instaplusdownloader.MainActivity;
import com.daltazo.instaplusdownloader.R;
import com.daltazo.instaplusdownloader.models.ItemDownload;
import com.daltazo.instaplusdownloader.utils.DatabaseHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.apache.commons.text.StringEscapeUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Both MainActivity callback interfaces are registered statically in onCreateView, so URL loads
 * and search-box queries arrive here.
 */
public class WVFragment extends Fragment implements MainActivity.SearchListener, MainActivity.LoadUrlListener {

    private RelativeLayout view;
    private String mLink;
    private WebView webView;
    private FloatingActionButton mAdd;
    /**
     * Holds the markup of the most recently finished page, wrapped in html tags. It stays null
     * until the first page finishes, and the add button refuses to parse while it is null.
     */
    public String html;
    /**
     * isPressed asks for the next delivered page to be parsed. hasLoadedURL lets
     * onSaveInstanceState store WebView state only after onLoadURL has loaded something.
     */
    private boolean isPressed = false, hasLoadedURL = false;
    private InterstitialAd mInterstitialAd;
    private SharedPreferences mShared;
    private SharedPreferences.Editor mEditor;
    /**
     * Set only in onAdLoaded; once true, neither show path in RequestInterstitialAd shows an ad
     * again for this fragment instance.
     */
    private boolean isShown;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = (RelativeLayout) inflater.inflate(R.layout.fragment_webview, container, false);
        setHasOptionsMenu(true);
        mShared = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mEditor = mShared.edit();
        // Retaining the instance keeps mLink, html and the flags across configuration changes.
        setRetainInstance(true);
        SetupViews(view, savedInstanceState);
        MainActivity.setSearchListener(this);
        MainActivity.setLoadUrlListener(this);
        return view;
    }

    private void SetupViews(RelativeLayout view, Bundle savedInstanceState) {
        webView = (WebView) view.findViewById(R.id.webview);
        // The bundle holds WebView state only if onSaveInstanceState wrote it. A failed restore is
        // logged and the WebView starts empty.
        if (savedInstanceState != null) {
            try {
                webView.restoreState(savedInstanceState);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        mAdd = (FloatingActionButton) view.findViewById(R.id.add_button);
        mAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The press counts toward the ad cadence before any checks, so presses rejected
                // below with a toast still count.
                CheckForInterstitialAd();
                // The cached html is not parsed directly. The current page is reloaded so the
                // parse runs on fresh markup, and mLink follows any navigation the user did inside
                // the WebView.
                if (mLink != null && html != null && mLink.contains("instagram")) {
                    mLink = webView.getUrl();
                    webView.loadUrl(mLink);
                    isPressed = true;
                } else if (mLink != null) {
                    if (!mLink.contains("instagram")) {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.not_supported), Toast.LENGTH_SHORT).show();
                    } else if (html == null) {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.response_is_empty), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.url_is_empty), Toast.LENGTH_SHORT).show();
                }
            }
        });
        webView.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.getSettings().setJavaScriptEnabled(true);
        // Page scripts can reach LoadListener as window.HTMLOUT; onPageFinished calls its
        // processHTML through that name.
        webView.addJavascriptInterface(new LoadListener(), "HTMLOUT");
        //noinspection deprecation
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                super.shouldOverrideUrlLoading(view, url);
                webView.loadUrl(url);
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                super.shouldOverrideUrlLoading(view, request);
                boolean loaded = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    webView.loadUrl(String.valueOf(request.getUrl()));
                    loaded = true;
                }
                return loaded;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs after every finished page, including reloads, so html always tracks the
                // latest finished page.
                webView.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
            }
        });
    }

    /**
     * Each lookup captures the shortest text between a quoted key and the next delimiter, and only
     * the first occurrence counts. For example, from "is_video": true, the first pattern yields
     * true. Pattern.quote makes the quotes, colons and spaces match literally.
     */
    private void AddInsta() {
        String is_video = "\"is_video\": ";
        String video_source = "\"video_url\": \"";
        String video_viewers = "\"video_views\": ";
        String pic_url = "\"display_src\": \"";
        String video_string = ReturnRegex(Pattern.quote(is_video) + "(.*?)" + Pattern.quote(","), html);
        String v_url = ReturnRegex(Pattern.quote(video_source) + "(.*?)" + Pattern.quote("\""), html);
        String views = ReturnRegex(Pattern.quote(video_viewers) + "(.*?)" + Pattern.quote(","), html);
        String p_url = ReturnRegex(Pattern.quote(pic_url) + "(.*?)" + Pattern.quote("\""), html);

        String full_name = "\"full_name\": \"";
        String full_name_ = ReturnRegex(Pattern.quote(full_name) + "(.*?)" + Pattern.quote("\""), html);

        String user_name = "\"username\": \"";
        String user_name_ = ReturnRegex(Pattern.quote(user_name) + "(.*?)" + Pattern.quote("\""), html);

        String date_created = "\"date\": ";
        String date_created_ = ReturnRegex(Pattern.quote(date_created) + "(.*?)" + Pattern.quote(","), html);

        String caption = "\"caption\": \"";
        String caption_ = ReturnRegex(Pattern.quote(caption) + "(.*?)" + Pattern.quote("\""), html);

        String code = "\"code\": \"";
        String code_ = ReturnRegex(Pattern.quote(code) + "(.*?)" + Pattern.quote("\""), html);

        // A field at the end of an object can capture closing brackets before reaching a comma.
        // For example, "date": 1500}], captures 1500}], and stripping gives 1500, which
        // Long.parseLong then accepts.
        if (date_created_ != null && (date_created_.contains("}") || date_created_.contains("]"))) {
            date_created_ = date_created_.replaceAll("}", "").replaceAll("]", "");
        }
        if (views != null && (views.contains("}") || views.contains("]"))) {
            views = views.replaceAll("}", "").replaceAll("]", "");
        }

        // Any captured is_video value containing true marks the post as a video; a missing field
        // means a photo.
        boolean isVideo = video_string != null && video_string.contains("true");
        // Both branches undo Java-style escapes, so a two-character backslash-n in the captured
        // text becomes a real newline.
        if (caption_ == null) {
            caption_ = getActivity().getResources().getString(R.string.caption_not_available);
            caption_ = StringEscapeUtils.unescapeJava(caption_);
        } else {
            caption_ = StringEscapeUtils.unescapeJava(caption_);
        }

        // These are parallel single-entry lists, where the resolution label and the media URL
        // share index 0.
        ArrayList<String> image_resolutions = new ArrayList<>();
        image_resolutions.add(getActivity().getResources().getString(R.string.standard_resolution));

        ArrayList<String> img_url = new ArrayList<>();
        img_url.add(isVideo ? v_url : p_url);

        // A post with no date field is stored with timestamp 0.
        long date_created_l = date_created_ == null ? 0 : Long.parseLong(date_created_);
        String webURL = "https://www.instagram.com/p/" + code_;

        // The third argument is always the picture URL, even for videos. The int flag is 1 for a
        // video and 0 for a photo.
        ItemDownload item = new ItemDownload(img_url, image_resolutions, p_url, isVideo ? 1: 0,
                user_name_, webURL, caption_, full_name_,
                date_created_l, views);
        // The record is written before the download starts, and the helper is closed right after
        // the single insert.
        DatabaseHelper db = new DatabaseHelper(getActivity(), null);
        db.insertDownload(item);
        db.close();
        // The post code serves as both the download title and the base of the file name.
        Download(isVideo ? v_url : p_url, code_, isVideo, getActivity());
    }

    /**
     * Bridge object exposed to page JavaScript. It only hands markup to the main thread and never
     * parses it itself.
     */
    class LoadListener {
        @JavascriptInterface
        public void processHTML(final String html_) {
            // The WebView calls this on its own thread; the html is processed on the main thread,
            // where the add button reads it and toasts can show.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Each delivery replaces html. Clearing isPressed before parsing makes one
                    // press trigger at most one parse, even if more pages finish afterwards.
                    html = html_;
                    if (isPressed) {
                        isPressed = false;
                        AddVideoPic();
                    }
                }
            });
        }
    }

    /**
     * The "ThirdParty" preference picks the route: when true, another app opens the URL; by
     * default (false), DownloadManager saves the file.
     */
    private void Download(String url, String title, boolean video, Context mContext) {
        if (PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("ThirdParty", false)) {
            // The URL goes to any app handling ACTION_VIEW. If no activity can start, the
            // exception is only logged and the user gets no message.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                mContext.startActivity(browserIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
            Uri uri = Uri.parse(url);
            // Creates the public Downloads folder if it is absent; the mkdirs result is not
            // checked.
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();

            // The file name is the title plus .mp4 for videos or .jpg otherwise. For example,
            // title abc for a photo is saved as Downloads/abc.jpg.
            DownloadManager.Request request = new DownloadManager.Request(uri);

            //Restrict the types of networks over which this download may proceed.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            //Set whether this download may proceed over a roaming connection.
            request.setAllowedOverRoaming(false);
            //Set the title of this download, to be displayed in notifications (if enabled).
            request.setTitle(title);
            //Set the local destination for the downloaded file to the public Downloads directory
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, title + (video ? ".mp4" : ".jpg"));

            // enqueue returns an id that is not kept, so this class never tracks the download's
            // progress.
            downloadManager.enqueue(request);
        }
    }

    private String ReturnRegex(String regex, String source) {
        // Returns the first capture group of the first match, or null if nothing matches
        Pattern p = Pattern.compile(regex);
        // Callers build each pattern with exactly one group, so group(1) is the field value.
        Matcher m = p.matcher(source);
        return m.find() ? m.group(1) : null;
    }

    private void CheckForInterstitialAd() {
        // The counter lives in shared preferences and survives restarts. For example, counts 3, 6
        // and 9 request an ad, while 4 and 5 do not. apply() writes asynchronously.
        int number = mShared.getInt("download_times", 0) + 1;
        mEditor.putInt("download_times", number).apply();
        if (number % 3 == 0) {
            RequestInterstitialAd();
        }
    }

    /**
     * Replaces any previous ad object and starts an asynchronous load; the ad becomes showable
     * only once loading completes.
     */
    private void SetupInterstitialAd() {
        mInterstitialAd = new InterstitialAd(getActivity());
        mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    private void RequestInterstitialAd() {
        // A loaded ad is reused; otherwise a new one is created and starts loading.
        if (mInterstitialAd == null || !mInterstitialAd.isLoaded()) {
            SetupInterstitialAd();
        }
        // Each call replaces the listener. When a pending load finishes, the ad is shown unless
        // one was already shown.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (mInterstitialAd.isLoaded() && !isShown) {
                    isShown = true;
                    mInterstitialAd.show();
                }
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.failed_to_load_ad), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdClosed() {

            }
        });
        // Covers an ad that was already loaded before this call, which is shown immediately.
        if (mInterstitialAd.isLoaded() && !isShown) {
            mInterstitialAd.show();
        }
    }

    @Override
    public String onSearchOpen() {
        // Returns null while the view does not exist yet.
        return webView == null ? null : webView.getUrl();
    }

    @Override
    public void onLoadURL(String url, View view, int Source) {
        // Only non-empty URLs containing "instagram" are loaded. If the WebView does not exist
        // yet, the URL is ignored without a message.
        if (url == null) {
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.url_is_empty), Toast.LENGTH_SHORT).show();
        } else if (webView != null) {
            mLink = url;
            if (!mLink.isEmpty() && mLink.contains("instagram")) {
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.loading_url), Toast.LENGTH_SHORT).show();
                hasLoadedURL = true;
                webView.loadUrl(mLink);
            } else if (!mLink.isEmpty() && !mLink.contains("instagram")) {
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.not_supported), Toast.LENGTH_SHORT).show();
            } else if (mLink.isEmpty()) {
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.url_is_empty), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Routes by the current link. A link like .../p/XYZ/ goes to AddInsta. Any other link
     * containing instagram.com/, such as .../someone/, goes to AddUserProfile. Anything else gets
     * a toast.
     */
    private void AddVideoPic() {
        if (mLink.contains("instagram")) {
            if (mLink.contains("/p/")) {
                AddInsta();
            } else {
                if (mLink.contains("instagram.com/") && !mLink.contains("/p/")) {
                    AddUserProfile();
                } else {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.profile_in_browser_not_supported), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.profile_in_browser_not_supported), Toast.LENGTH_SHORT).show();
        }
    }

    private void AddUserProfile() {
        String profile_pic = "\"og:image\" content=\"";
        // The profile picture comes from the og:image meta tag, and the user name from the first
        // "username" field in the page.
        String profile_pic_ = ReturnRegex(Pattern.quote(profile_pic) + "(.*?)" + Pattern.quote("\""), html);
        String user_name = "\"username\": \"";
        String user_name_ = ReturnRegex(Pattern.quote(user_name) + "(.*?)" + Pattern.quote("\""), html);
        if (profile_pic_ != null) {
            // Removing the size segment turns .../s150x150/pic.jpg into .../pic.jpg. The file is
            // titled with the user name plus 's Profile pic.
            profile_pic_ = profile_pic_.replace("/s150x150", "");
            Download(profile_pic_, user_name_ + "'s Profile pic", false, getActivity());
        } else {
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.null_result), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Reloads whatever the WebView currently shows and resyncs mLink with it. A later add
            // press then checks that page.
            case R.id.refresh:
                if (webView != null) {
                    mLink = webView.getUrl();
                    if (mLink != null) {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.loading_url), Toast.LENGTH_SHORT).show();
                        webView.loadUrl(mLink);
                    } else {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.url_is_empty), Toast.LENGTH_SHORT).show();
                    }
                }
                // The refresh item is always consumed here, even when the WebView does not exist.
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // State is saved only after onLoadURL has loaded a page, which keeps an empty WebView from
        // being written to the bundle.
        if (webView != null && hasLoadedURL) {
            webView.saveState(outState);
        }
    }
}
