/*
 * Splits the screen between two containers whose visibility is swapped: the tab pager and the
 * browser fragment, both added once on a fresh start. The toolbar's search item drives the swap.
 * Expanding it shows the browser and asks the registered SearchListener for the text to prefill.
 * Submitting it passes the typed address to the registered LoadUrlListener. Collapsing it, which
 * Back also does, shows the tabs again. Both listeners are static and must be registered before
 * the search item is used. Each creation also starts the clipboard service and shows the tutorial
 * on first launch, and the menu mirrors the third-party preference.
 */
package com.daltazo.instaplusdownloader;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.daltazo.instaplusdownloader.fragments.ViewPagerFragment;
import com.daltazo.instaplusdownloader.fragments.WVFragment;
import com.daltazo.instaplusdownloader.services.CopyListenerService;
import com.daltazo.instaplusdownloader.utils.TutorialScreen;

/**
 * The launcher: the downloader and history tabs, and the browser that the toolbar's search box
 * opens. Back from the browser returns to the tabs.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Gives the address the search box is filled with when it opens.
     */
    public interface SearchListener {
        String onSearchOpen();
    }

    /**
     * Receives the address typed in the search box, or null when it is empty.
     */
    public interface LoadUrlListener {
        /**
         * Source is whatever the caller reports; the search box always passes 0.
         */
        void onLoadURL(String url, View view, int Source);
    }

    /**
     * Static, so a fragment can register without holding the activity; each set call replaces the
     * earlier listener, and it outlives any one activity instance.
     */
    private static SearchListener mSearchListener;
    private static LoadUrlListener mLoadUrlListener;
    /**
     * Null until onCreateOptionsMenu runs, which is why onBackPressed checks it.
     */
    private MenuItem mSearchItem;

    public static void setSearchListener(SearchListener searchListener) {
        mSearchListener = searchListener;
    }

    public static void setLoadUrlListener(LoadUrlListener loadUrlListener) {
        mLoadUrlListener = loadUrlListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // On recreation the fragment manager restores both fragments itself; adding them again
        // would stack duplicates in each container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.tabs_container, new ViewPagerFragment())
                    .add(R.id.browser_container, new WVFragment())
                    .commit();
        }

        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key reads as true. The flag is cleared before the tutorial starts, so the
        // tutorial appears at most once.
        if (shared.getBoolean("first_launch", true)) {
            shared.edit().putBoolean("first_launch", false).apply();
            startActivity(new Intent(this, TutorialScreen.class));
        }
        startService(new Intent(this, CopyListenerService.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        menu.findItem(R.id.third_party).setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ThirdParty", false));

        mSearchItem = menu.findItem(R.id.search);
        final TextView searchBox = (TextView) mSearchItem.getActionView();
        mSearchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // For example, after a post was loaded, reopening the search shows that post's
                // address, as BrowserTest checks.
                ShowBrowser(true);
                searchBox.setText(mSearchListener.onSearchOpen());
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                ShowBrowser(false);
                return true;
            }
        });
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String url = v.getText().toString();
                // Empty text becomes null so the listener can report it; returning true consumes
                // the action whatever its id.
                mLoadUrlListener.onLoadURL(url.isEmpty() ? null : url, v, 0);
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.third_party) {
            // Android does not toggle a checkable options item itself, so the state is flipped
            // here and then saved as ThirdParty.
            item.setChecked(!item.isChecked());
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("ThirdParty", item.isChecked()).apply();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Collapsing fires onMenuItemActionCollapse, which shows the tabs; only with the search
        // closed does Back take its default path.
        if (mSearchItem != null && mSearchItem.isActionViewExpanded())
            mSearchItem.collapseActionView();
        else super.onBackPressed();
    }

    private void ShowBrowser(boolean show) {
        // The two containers are always set to opposite states; GONE keeps the hidden one from
        // taking space.
        findViewById(R.id.browser_container).setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(R.id.tabs_container).setVisibility(show ? View.GONE : View.VISIBLE);
    }
}
