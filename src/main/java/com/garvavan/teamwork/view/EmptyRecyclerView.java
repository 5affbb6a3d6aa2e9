/*
 * Keeps an optional empty view in step with the adapter's item count. Setting an adapter moves the
 * observer from the old adapter to the new one. Full changes, inserts and removals then re-run
 * checkIfEmpty, which does nothing until both an empty view and an adapter are present.
 */
package com.garvavan.teamwork.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Recycler view that shows its empty view (a ViewStub is inflated on first show) while the
 * adapter has no items.
 */
public class EmptyRecyclerView extends RecyclerView {
    public View emptyView;
    /**
     * Only these three callbacks are overridden. Range changes and moves leave the item count as
     * it is.
     */
    public AdapterDataObserver emptyObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkIfEmpty();
        }
    };

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        checkIfEmpty();
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The observer is removed from the old adapter first, so that adapter can no longer toggle
        // this view's empty state.
        if (getAdapter() != null) {
            getAdapter().unregisterAdapterDataObserver(emptyObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(emptyObserver);
        }
        checkIfEmpty();
    }

    public void checkIfEmpty() {
        if (emptyView != null && getAdapter() != null) {
            // The empty view is visible at zero items and gone otherwise. For example, removing
            // the last item shows it, and inserting one hides it.
            emptyView.setVisibility(getAdapter().getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }
}
