// Stand-in for com.github.pwittchen.infinitescroll.library.InfiniteScrollListener (InfiniteScroll
// library): not served by any registry. A small working replacement: calls onScrolledToEnd once the
// last item of the list is visible, once per list (adapter and item count), so it fires again only
// after the list has grown or been replaced. A list shorter than one page has nothing more to load.
package com.github.pwittchen.infinitescroll.library;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public abstract class InfiniteScrollListener extends RecyclerView.OnScrollListener {

    private final int _maxItemsPerRequest;
    private final LinearLayoutManager _layoutManager;
    private RecyclerView.Adapter _lastAdapter;
    private int _lastItemCount = -1;

    public InfiniteScrollListener(int maxItemsPerRequest, LinearLayoutManager layoutManager) {
        _maxItemsPerRequest = maxItemsPerRequest;
        _layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        int itemCount = _layoutManager.getItemCount();
        if (adapter == null || itemCount < _maxItemsPerRequest) {
            return;
        }
        if (_layoutManager.findLastVisibleItemPosition() != itemCount - 1) {
            return;
        }
        if (adapter == _lastAdapter && itemCount == _lastItemCount) {
            return;
        }
        _lastAdapter = adapter;
        _lastItemCount = itemCount;
        onScrolledToEnd(_layoutManager.findFirstVisibleItemPosition());
    }

    public abstract void onScrolledToEnd(int firstVisibleItemPosition);

    /**
     * Shows the new adapter and keeps the list where it was.
     */
    protected void refreshView(RecyclerView view, RecyclerView.Adapter adapter, int position) {
        view.setAdapter(adapter);
        view.scrollToPosition(position);
    }
}
