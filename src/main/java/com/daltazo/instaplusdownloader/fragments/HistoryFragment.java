/*
 * Shows the stored posts from DatabaseHelper through a HistoryRv adapter that shares this
 * fragment's item list. LoadHistory refills that list in place and notifies the adapter. It runs
 * on resume, when the tab becomes visible, when DownloaderFragment reports an added item, and
 * after each delete. A tap copies a row's title and link pairs to the clipboard, a long press
 * deletes that post, and the delete_history menu item clears everything.
 */
package com.daltazo.instaplusdownloader.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.daltazo.instaplusdownloader.R;
import com.daltazo.instaplusdownloader.fragments.assets.HistoryRv;
import com.daltazo.instaplusdownloader.models.ItemDownload;
import com.daltazo.instaplusdownloader.utils.CustomRecyclerView;
import com.daltazo.instaplusdownloader.utils.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored posts, newest first. A tap copies a row's links, a long press deletes its post.
 */
public class HistoryFragment extends Fragment {

    /**
     * The adapter holds this same list object, so it is refilled with clear and addAll and never
     * reassigned.
     */
    private List<ItemDownload> mItems = new ArrayList<>();
    private HistoryRv mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed for onOptionsItemSelected below to receive delete_history.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_history, container, false);
        CustomRecyclerView rv = (CustomRecyclerView) view.findViewById(R.id.history_rv);
        // The empty view must be set before the adapter, which sets the first state.
        rv.setEmptyView(view.findViewById(R.id.empty_view));
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));

        mAdapter = new HistoryRv(getActivity(), mItems);
        mAdapter.setOnItemClickListener(new HistoryRv.MyCustomItemClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                // One block per index, with titles and links aligned: two entries A and B give "A:
                // link1", a blank line, "B: link2", a blank line.
                StringBuilder s = new StringBuilder();
                ItemDownload item = mItems.get(position);
                for (int i = 0; i < item.getDownload_titles().size(); i++)
                    s.append(item.getDownload_titles().get(i)).append(": ").append(item.getDownload_links().get(i)).append("\n\n");

                ClipboardManager clipboard = (ClipboardManager) v.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("", s.toString()));
                Toast.makeText(v.getContext(), R.string.copied, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onItemLongClick(int position, View v) {
                // Deletes by the post's source link, then reloads so positions match the table
                // again.
                new DatabaseHelper(getActivity(), null).deleteBySourceLink(mItems.get(position).getSource());
                LoadHistory();
            }
        });
        rv.setAdapter(mAdapter);

        // The callback reloads this list whenever DownloaderFragment reports an added item.
        DownloaderFragment.TriggerAdd(new DownloaderFragment.mInterFace() {
            @Override
            public void AddedItem() {
                LoadHistory();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        LoadHistory();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // A ViewPager can call this before onCreateView; mAdapter is still null then, so the
        // reload below is skipped.
        super.setUserVisibleHint(isVisibleToUser);
        // Rows that the browser or the clipboard watcher stored show when the tab is shown.
        if (isVisibleToUser && mAdapter != null) LoadHistory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.delete_history) {
            // Empties the table, then reloads so the list empties too.
            new DatabaseHelper(getActivity(), null).clearHistory();
            LoadHistory();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void LoadHistory() {
        // A fresh helper per load, closed once the rows are copied into mItems; the notify comes
        // last so the adapter sees the full list.
        DatabaseHelper dbHelper = new DatabaseHelper(getActivity(), null);
        mItems.clear();
        mItems.addAll(dbHelper.getHistory());
        dbHelper.close();
        mAdapter.notifyDataSetChanged();
    }
}
