/*
 * Shows hashtag search results as rows with "#name" and a video count, where null entries are
 * drawn as loading spinner rows. A scroll listener asks OnLoadMoreListener for the next page near
 * the end, gated by isLoading until setLoaded is called. Tapping a row switches the current
 * SearchResultActivity to page 1. It sets the search query to the hashtag without its "#", then
 * clears and reloads the search lists.
 */
package br.com.seldato.lynxly.presentation.adapters;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.listener.OnLoadMoreListener;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.models.HashtagModel;
import br.com.seldato.lynxly.presentation.activities.SearchResultActivity;

import java.util.List;

public class HashtagAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int SIMPLE_TYPE = 0;
    /**
     * Each adapter has its own flag, so only its own setLoaded unblocks it.
     */
    private boolean isLoading;
    /**
     * Load-more fires when the last visible position is within 5 of the item count.
     */
    private int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount;
    private OnLoadMoreListener mOnLoadMoreListener;
    private final int VIEW_TYPE_LOADING = 3;
    /**
     * Held by reference; a null list makes getItemCount return 0.
     */
    private List<HashtagModel> listHashtagModels;

    public HashtagAdapter(List<HashtagModel> listHashtagModels) {
        this.listHashtagModels = listHashtagModels;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
        this.mOnLoadMoreListener = mOnLoadMoreListener;
    }

    /**
     * Replaces the list reference and redraws every row.
     */
    public void updateListPerson(List<HashtagModel> listHashtagModels) {
        this.listHashtagModels = listHashtagModels;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        // getItemViewType returns VIEW_TYPE_LOADING for null entries, so those get the
        // progress_bar layout.
        if (viewType == VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.progress_bar, parent, false);

            holder = new LoadingViewHolder(view);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hashtags, parent, false);

            holder = new HashtagsViewHolder(v);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ProgressBar progressBar = null;

        if (holder instanceof HashtagsViewHolder) {
            if (progressBar != null) {
                if (progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                }
            }
            HashtagModel hashtagModel = this.listHashtagModels.get(position);
            HashtagsViewHolder hashtagsViewHolder = (HashtagsViewHolder) holder;
            // The "#" added here is stripped again by substring(1) in onClick, so "#music" becomes
            // the query "music".
            hashtagsViewHolder.txtHashtagName.setText("#" + hashtagModel.name);
            // The count is shown with a fixed " vídeos" suffix, for example 3 becomes "3 vídeos".
            hashtagsViewHolder.txtSizeBroadcast.setText(String.valueOf(hashtagModel.size) + " vídeos");

        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

                // Needs more than 5 items in total. With 10 items and last visible position 5, 10
                // <= 5 + 5 holds, so one load starts and isLoading blocks more.
                if (!isLoading && totalItemCount > 5 && (totalItemCount <= (lastVisibleItem + visibleThreshold))) {
                    if (mOnLoadMoreListener != null) {
                        mOnLoadMoreListener.onLoadMore();
                    }
                    // Stays true until setLoaded; unlike FollowingAdapter, binding rows never
                    // clears it.
                    isLoading = true;
                }
            }
        });
    }

    /**
     * The caller calls this once the next page is in the list, so the next scroll near the end can
     * load again.
     */
    public void setLoaded() {
        isLoading = false;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry marks the spinner row at the end of the list.
        return listHashtagModels.get(position) == null ? VIEW_TYPE_LOADING : SIMPLE_TYPE;
    }

    @Override
    public int getItemCount() {
        return (null == listHashtagModels) ? 0 : listHashtagModels.size();
    }

    static class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.
                    findViewById(R.id.progressBarMoreRecycler);
        }
    }

    /**
     * Static, so it cannot reach the adapter. It reaches the search screen through
     * ApplicationModel's current activity, which must be a SearchResultActivity or the cast fails.
     */
    static class HashtagsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public TextView txtHashtagName;
        public TextView txtSizeBroadcast;
        public RelativeLayout relativeLayout;

        public HashtagsViewHolder(View itemView) {
            super(itemView);

            relativeLayout = (RelativeLayout) itemView.
                    findViewById(R.id.relative_layout_hashtag);
            relativeLayout.setOnClickListener(this);

            txtHashtagName = (TextView) itemView.
                    findViewById(R.id.txt_hashtag_name);

            txtSizeBroadcast = (TextView) itemView.
                    findViewById(R.id.txt_hashtag_size_broadcast);
        }

        @Override
        public void onClick(View v) {
            // Only relative_layout_hashtag has this listener, so it is the only case handled.
            switch (v.getId()){
                case R.id.relative_layout_hashtag:
                    ((SearchResultActivity) ApplicationModel.getInstance().getCurrentActivity())._pages.setCurrentItem(1);
                    ((SearchResultActivity) ApplicationModel.getInstance().getCurrentActivity())._searchAdapter.setSearchQuery(txtHashtagName.getText().toString().substring(1));
                    // The tabs reload with the hashtag as the query, as after a new submit.
                    ((SearchResultActivity) ApplicationModel.getInstance().getCurrentActivity())._searchAdapter.clearListSearch();
                    ((SearchResultActivity) ApplicationModel.getInstance().getCurrentActivity())._searchAdapter.setUpdateLists();
                    break;
            }
        }
    }
}
