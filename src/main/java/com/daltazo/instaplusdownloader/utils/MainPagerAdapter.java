/*
 * Feeds a ViewPager with a DownloaderFragment at position 0 and a HistoryFragment at position 1.
 * The page count comes from the constructor, and any position other than 0 or 1 yields null, so
 * pagesCount must stay at 2 or below.
 */
package com.daltazo.instaplusdownloader.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.daltazo.instaplusdownloader.fragments.DownloaderFragment;
import com.daltazo.instaplusdownloader.fragments.HistoryFragment;

public class MainPagerAdapter extends FragmentPagerAdapter {
    int count;

    public MainPagerAdapter(FragmentManager fm, int pagesCount) {
        super(fm);
        count = pagesCount;

    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = new DownloaderFragment();
                break;
            case 1:
                fragment = new HistoryFragment();
                break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return count;
    }
}
