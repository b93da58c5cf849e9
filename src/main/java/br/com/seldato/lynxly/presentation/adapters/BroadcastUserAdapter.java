/*
 * Feeds a RecyclerView with a user's broadcasts: a null entry in the list is drawn as a spinner
 * row and any other entry as a broadcast card. A scroll listener added on attach asks the
 * registered OnLoadMoreListener for more items near the end, then asks nothing more until
 * setLoaded() is called. Each card's holder handles its own taps: the cover opens the viewer, the
 * name opens the profile, and the options icon either shows an owner menu or shares at once.
 * Deleting a broadcast from the settings dialog removes it from the list the adapter displays.
 */
package br.com.seldato.lynxly.presentation.adapters;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.listener.OnLoadMoreListener;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.models.BroadcastModel;
import br.com.seldato.lynxly.presentation.activities.ProfileActivity;
import br.com.seldato.lynxly.presentation.activities.ViewerActivity;
import br.com.seldato.lynxly.presentation.dialogs.BroadcastSettingsDialog;
import br.com.seldato.lynxly.utils.DownloadsUtils;
import br.com.seldato.lynxly.utils.Util;

import com.squareup.picasso.Picasso;

import java.util.List;

public class BroadcastUserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * View type for a broadcast card, returned by getItemViewType for every non-null entry.
	 */
	public static final int SIMPLE_TYPE = 0;
    /**
     * View type for the spinner row, chosen for null list entries.
     */
    private final int VIEW_TYPE_LOADING = 3;
	/**
	 * Holds the caller's list by reference, so a removal after a deletion also changes the
	 * caller's list.
	 */
	private List<BroadcastModel> _broadcasts;
    private OnLoadMoreListener mOnLoadMoreListener;
    /**
     * True from the moment a load-more request fires until setLoaded(); while it is set, scrolling
     * triggers nothing.
     */
    private boolean isLoading;
    /**
     * A request fires once the last visible position is within this many items of the end.
     */
    private int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount;

	public BroadcastUserAdapter(List<BroadcastModel> broadcasts) {
		_broadcasts = broadcasts;
		notifyDataSetChanged();
	}

    public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
		this.mOnLoadMoreListener = mOnLoadMoreListener;
	}

	/**
	 * Replaces the list reference and redraws all rows; any null entry in the new list is drawn as
	 * the spinner row.
	 */
	public void updateListBroadcast(List<BroadcastModel> broadcasts) {

		_broadcasts = broadcasts;
		notifyDataSetChanged();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;
        // Any view type other than VIEW_TYPE_LOADING gets a broadcast card.
        if (viewType == VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_bar, parent, false);
            holder = new LoadingViewHolder(view);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_broadcast_list, parent, false);
            holder = new BroadcastViewHolder(v);
        }
        return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        boolean initialCase = false;
        ProgressBar progressBar = null;
        if (holder instanceof BroadcastViewHolder ) {

            if (initialCase && progressBar.getVisibility() == View.VISIBLE)
                progressBar.setVisibility(View.GONE);

            // Position indexes the same list getItemViewType read, so a card holder is only bound
            // to a non-null entry.
            BroadcastModel broadcast = _broadcasts.get(position);
            BroadcastViewHolder broadcastViewHolder = (BroadcastViewHolder) holder;
            broadcastViewHolder.setBroadcast(broadcast);

        }else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            // A spinner row only makes its bar visible; it carries no data.
            loadingViewHolder.progressBar.setVisibility(View.VISIBLE);
        }
	}

	@Override
	public int getItemCount() {

		// A null list counts as empty, so there are no rows and getItemViewType is never called on
		// it.
		return (null != _broadcasts ? _broadcasts.size() : 0);
	}

    @Override
    public int getItemViewType(int position) {
        // A null element marks the loading row. The list itself is non-null here, because
        // getItemCount reports zero rows for a null list.
        return _broadcasts.get(position) == null ? VIEW_TYPE_LOADING : SIMPLE_TYPE;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // The RecyclerView must already use a LinearLayoutManager (or a subclass) when the adapter
        // attaches, or this cast fails. The captured reference is used for every later scroll
        // event.
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

                // Example: with 20 items and last visible position 15, 20 <= 15 + 5, so a request
                // fires; at position 14 it does not. Lists of 5 items or fewer never request more.
                if (!isLoading && totalItemCount > 5 && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    if (mOnLoadMoreListener != null) {
                        mOnLoadMoreListener.onLoadMore();
                    }
                    // Set even when no listener is registered. No further calls happen until
                    // setLoaded() clears the flag.
                    isLoading = true;
                }
            }
        });
    }

    /**
     * Must be called after each load completes; otherwise the adapter never asks for more again.
     */
    public void setLoaded() {
        isLoading = false;
    }

    /**
     * Binds one broadcast card and dispatches taps on its cover, owner name and options icon. As
     * an inner class it can change the adapter's list after a deletion.
     */
    public class BroadcastViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private static final String TAG = "BroadcastViewHolder";
        private BroadcastModel _broadcast;
        private int _viewType;

        ImageView broadcastCover;
        public ImageView iconPlay;
        ImageView iconOptions;
        TextView title;
        TextView lblLiveStatus;
        RelativeLayout lblRecordedStatus;
        TextView onlineUsers;
        TextView likesCount;
        TextView userFullName;
        TextView created;
        TextView duration;
        public ProgressBar loadStream;
        CardView cardView;


        /**
         * Looks up the child views once; the card, cover, name and options icon all route their
         * clicks to onClick.
         */
        BroadcastViewHolder(View itemView) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.card_view);
            cardView.setOnClickListener(this);
            broadcastCover = (ImageView) itemView.findViewById(R.id.img_broadcast_cover);
            broadcastCover.setOnClickListener(this);
            iconPlay = (ImageView) itemView.findViewById(R.id.img_play);
            iconOptions = (ImageView) itemView.findViewById(R.id.btn_open_options);
            iconOptions.setOnClickListener(this);
            title = (TextView) itemView.findViewById(R.id.txt_title);
            lblLiveStatus = (TextView) itemView.findViewById(R.id.lbl_live);
            lblRecordedStatus = (RelativeLayout) itemView.findViewById(R.id.lbl_on_demand);
            onlineUsers = (TextView) itemView.findViewById(R.id.lbl_online_users);
            likesCount = (TextView) itemView.findViewById(R.id.lbl_likes);
            userFullName = (TextView) itemView.findViewById(R.id.txt_name);
            userFullName.setOnClickListener(this);
            created = (TextView)itemView.findViewById(R.id.txt_created_at);
            duration = (TextView) itemView.findViewById(R.id.txt_video_duration);
            loadStream = (ProgressBar)itemView.findViewById(R.id.load_tags_home);
        }

        @Override
        public void onClick(View v) {

            // Every tapped view plays the click animation before its id picks the action; the
            // card's own id matches no case, so a tap on it only animates.
            v.startAnimation(AnimationUtils.loadAnimation(itemView.getContext(), R.anim.click_image_button));

            switch (v.getId()) {

                case R.id.img_broadcast_cover:
                    // Stores the broadcast, and a texture view looked up inside the tapped cover,
                    // as the app-wide current broadcast before ViewerActivity is started.
                    ApplicationModel.getInstance().setCurrentBroadcast(_broadcast,v.findViewById(R.id.texture));
                    Intent intent = new Intent(itemView.getContext(), ViewerActivity.class);
                    ApplicationModel.getInstance().getCurrentActivity().startActivity(intent);
                    break;
                case R.id.txt_name:
                    // Skipped when the current activity is already a profile screen, so in that
                    // case the tap does nothing.
                    if (!(ApplicationModel.getInstance().getCurrentActivity() instanceof ProfileActivity)) {

                        // Built on the application context with FLAG_ACTIVITY_NEW_TASK and no
                        // extras, then started from the current activity.
                        Intent intentProfile = new Intent(Application.getContext(), ProfileActivity.class);
                        intentProfile.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ApplicationModel.getInstance().getCurrentActivity().startActivity(intentProfile);
                    }
                    break;
                case R.id.btn_open_options:
                    showOptions(v);
                    break;
            }
        }

        /**
         * Sets every view from the model on each call, since the holder may be recycled from
         * another broadcast. The fields read here (streamAppName, user, created, duration) must be
         * non-null.
         */
        public void setBroadcast(BroadcastModel broadcast) {

            _broadcast = broadcast;

            // a placeholder is shown on load error only when streamAppName is empty
            if (_broadcast.streamAppName.equals(""))
                Picasso.with(Application.getContext()).load(_broadcast.streamThumb)
                        .error(R.drawable.img_placeholder_thumbnail)
                        .into(broadcastCover);
            else
                Picasso.with(Application.getContext()).load(broadcast.streamThumb)
                        .into(broadcastCover);

            title.setText(_broadcast.name);
            userFullName.setText(_broadcast.user.name);
            onlineUsers.setText(String.valueOf(_broadcast.views));
            likesCount.setText(String.valueOf(_broadcast.countLike));

            // Every card is shown as recorded: the live label is hidden and the play icon shown,
            // whatever the broadcast's state.
            lblLiveStatus.setVisibility(View.GONE);
            lblRecordedStatus.setVisibility(View.VISIBLE);
            iconPlay.setVisibility(View.VISIBLE);
            onlineUsers.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_eye_grey, 0, 0, 0);

            // The owner gets the dots icon and the options menu; everyone else gets the share
            // icon. This matches the two branches of showOptions.
            if(_broadcast.user.id == Application.getInstance().getLoggedUser().getId()){
                iconOptions.setImageResource(R.drawable.ic_dots_more_grey);
            }else {
                iconOptions.setImageResource(R.drawable.ic_share_outline_red);
            }

            // An empty date is shown as it is rather than passed to Util.formatDate.
            if(_broadcast.created.isEmpty()) {
                created.setText(_broadcast.created);
            }else {
                created.setText(Util.formatDate(_broadcast.created));
            }

            // A duration of exactly "00:00" is hidden by clearing the text; any other string is
            // shown as given.
            if(_broadcast.duration.equals("00:00")){
                duration.setText("");
            }else {
                duration.setText(_broadcast.duration);
            }
        }

        /**
         * For the owner, builds a focusable popup with settings, download and share buttons. For
         * anyone else the popup is never shown and share() runs directly.
         */
        private void showOptions(View view) {

            View v = LayoutInflater.from(view.getContext()).inflate(R.layout.popup_broadcast_options, null);
            final PopupWindow pw = new PopupWindow(v, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);

            //if current user verified that is user of broadcast owner.
            if (_broadcast.user.id == Application.getInstance().getLoggedUser().getId()){

                v.findViewById(R.id.btn_settings).setVisibility(View.VISIBLE);
                v.findViewById(R.id.btn_download).setVisibility(View.VISIBLE);

                v.findViewById(R.id.btn_settings).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pw.dismiss();
                        callSettingsDialog();
                    }
                });
                v.findViewById(R.id.btn_download).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pw.dismiss();
                        downloadVideo();
                    }
                });

                Display display = ApplicationModel.getInstance().getCurrentActivity().getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;
                int height = size.y;
                // Measures the content against the screen size so the popup width is known before
                // showing, since the x offset below needs it.
                v.measure(width, height);
                int popupWidth = v.getMeasuredWidth();

                pw.setContentView(v);
                pw.setBackgroundDrawable(new ColorDrawable(view.getContext().getResources().getColor(R.color.transparent)));
                pw.setOutsideTouchable(true);
                // Both offsets are negative: x moves the popup left by the anchor width plus the
                // popup width, e.g. -(48 + 200) = -248 px for a 48 px icon and a 200 px popup, and
                // y moves it up by the anchor height.
                pw.showAsDropDown(view, ((view.getWidth() + popupWidth) * -1), view.getHeight() * -1, Gravity.END);

                // Attached after the popup is shown. Its message always uses on_demand_share_msg,
                // the web path strings and the broadcast id, unlike share(), which also covers
                // live broadcasts.
                v.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pw.dismiss();
                        ApplicationModel.getInstance().getCurrentActivity().share(itemView.getContext()
                                                                                  .getString(R.string.on_demand_share_msg)
                                                         + itemView.getContext().getString(R.string.web_path)
                                                         + itemView.getContext().getString(R.string.web_path_broadcast)
                                                         + _broadcast.id);
                    }

                });
            }else {
                // The share message holds the broadcast's link.
                pw.dismiss();
                share();
            }
        }

        private void share() {

            String intentMessage = Application.getContext().getString(R.string.on_demand_share_msg);
            // Example: a live broadcast named "Show" gives "Show " plus the live_now text, while
            // an on-demand one keeps the on_demand_share_msg text. In both cases a newline and the
            // broadcast URL follow.
            if(!_broadcast.ondemand) {
                intentMessage =  _broadcast.name + " " + Application.getContext().getString(R.string.live_now);
            }

            intentMessage += " \n " + Application.getContext().getString(R.string.web_path)
                             + Application.getContext().getString(R.string.web_path_broadcast)
                             + _broadcast.getIdString();

            ApplicationModel.getInstance().getCurrentActivity().share(intentMessage);
        }

        private void downloadVideo() {
            // Does nothing when the broadcast has no download stream URL.
            if (_broadcast != null && !_broadcast.downloadStream.equals(""))
                DownloadsUtils.downloadBroadcast(_broadcast);
        }

        private void callSettingsDialog() {
            BroadcastSettingsDialog settingsDialog = new BroadcastSettingsDialog(_broadcast);
            settingsDialog.show(ApplicationModel.getInstance().getCurrentActivity().getSupportFragmentManager(),"SettingsDialog");
            // The listener is set after show(). On deletion the broadcast is removed from the
            // shared list, matched by equals(), and all rows are redrawn.
            settingsDialog.setOnDeletedListener(new BroadcastSettingsDialog.OnBroadcastDeletedListener() {
                @Override
                public void onBroadcastDeleted(BroadcastModel broadcast) {
                    _broadcasts.remove(broadcast);
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Holder for the null-entry row; it only exposes the progress bar found in the inflated
     * progress_bar layout.
     */
    static class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;
        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBarMoreRecycler);
        }
    }
}
