package com.daltazo.instaplusdownloader.utils;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A RecyclerView that swaps visibility with an optional empty view: when the adapter has no items,
 * the empty view shows and the list is hidden, and otherwise the reverse. The check runs when an
 * adapter is set and on each full onChanged notification. setEmptyView must come before
 * setAdapter, since the first check does nothing while emptyView is null.
 */
public class CustomRecyclerView extends RecyclerView {

    private AdapterDataObserver dataObserver = new AdapterDataObserver() {
        // Only onChanged is overridden, so range notifications such as notifyItemInserted do not
        // update visibility; only notifyDataSetChanged does.
        @Override
        public void onChanged() {
            Adapter adapter = getAdapter();
            if (adapter != null && emptyView != null) {
                if (adapter.getItemCount() == 0) {
                    emptyView.setVisibility(VISIBLE);
                    setVisibility(GONE);
                } else {
                    emptyView.setVisibility(GONE);
                    setVisibility(VISIBLE);
                }
            }
        }
    };


    private View emptyView;

    public CustomRecyclerView(Context context) {
        super(context);
    }

    public CustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(dataObserver);
        }

        dataObserver.onChanged();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
    }
}
