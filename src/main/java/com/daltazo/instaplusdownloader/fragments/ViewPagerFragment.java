/*
 * Builds the two-page pager from MainPagerAdapter, links the TabLayout to it and labels both tabs.
 * A tap on the tab that is already selected is forwarded to the listener registered through
 * TriggerReselected.
 */
package com.daltazo.instaplusdownloader.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daltazo.instaplusdownloader.R;
import com.daltazo.instaplusdownloader.utils.MainPagerAdapter;

/**
 * The downloader and history tabs.
 */
public class ViewPagerFragment extends Fragment {

    /**
     * Notified when the selected tab is tapped again.
     */
    public interface mInterFace {
        void ReSelectedTriggered();
    }

    /**
     * Static and single: each TriggerReselected call replaces the previous listener, which must be
     * set before a tab is tapped twice.
     */
    private static mInterFace mInterface;

    public static void TriggerReselected(mInterFace mInterface) {
        ViewPagerFragment.mInterface = mInterface;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_view_pager, container, false);
        ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
        TabLayout tabs = (TabLayout) view.findViewById(R.id.tabs);

        // The child manager is used because the pages are fragments nested in this one; the count
        // 2 matches the two tabs labelled below.
        pager.setAdapter(new MainPagerAdapter(getChildFragmentManager(), 2));
        tabs.setupWithViewPager(pager);
        // setupWithViewPager builds the tabs from the adapter, so the labels are set after it.
        tabs.getTabAt(0).setText(R.string.tab_downloader);
        tabs.getTabAt(1).setText(R.string.tab_history);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                mInterface.ReSelectedTriggered();
            }
        });
        return view;
    }
}
