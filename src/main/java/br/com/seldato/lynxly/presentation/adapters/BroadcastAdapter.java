package br.com.seldato.lynxly.presentation.adapters;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import br.com.seldato.lynxly.presentation.dialogs.BroadcastSettingsDialog;
import br.com.seldato.lynxly.utils.DownloadsUtils;
import br.com.seldato.lynxly.utils.Util;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter to control the view of thumbnail list on stage.
 */

public class BroadcastAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Type to Simple view to set in Adapter, the options are SIMPLE_TYPE or LIBRARY_TYPE.
     */
    public static final int SIMPLE_TYPE = 0;
    /**
     * Type to Library view to set in Adapter, the options are SIMPLE_TYPE or LIBRARY_TYPE.
     */
    public static final int LIBRARY_TYPE = 1;
    /**
     * Parameter that define what type of view to be used, actually two different views are supported: SIMPLE_TYPE and LIBRARY_TYPE
     */
    public int _listType = SIMPLE_TYPE;
    /**
     * An array list with the objects for adapter.
     */
    private List<BroadcastModel> _broadcasts = new ArrayList<>();
    private boolean isLoading = true;

    /**
     * Neither visibleThreshold, lastVisibleItem nor totalItemCount is read anywhere in this
     * adapter.
     */
    private int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount;
    private OnLoadMoreListener mOnLoadMoreListener;

    /**
     * Default contructor of this class.
     */
    public BroadcastAdapter() {
        // Notify any registered observer.
        notifyDataSetChanged();
    }

    /**
     * Construtor of this class receiving a list of {@link BroadcastModel} objects.
     *
     * @param broadcasts Array list of {@link BroadcastModel} objects.
     */
    public BroadcastAdapter(List<BroadcastModel> broadcasts) {
        // The given list is kept by reference, not copied.
        setBroadcasts(broadcasts);
    }

    /**
     * Construtor of this class receiving a list of {@link BroadcastModel} objects and setting the list view Type for Library
     * or Simple view, look at the list view types constants to see the available view types.
     *
     * @param broadcasts Array list of {@link BroadcastModel} objects.
     * @param listType   Type of View for adapter, possibles values are LIBRARY_TYPE or SIMPLE_TYPE
     */
    public BroadcastAdapter(List<BroadcastModel> broadcasts, int listType) {
        setBroadcasts(broadcasts);
        // Values outside SIMPLE_TYPE..LIBRARY_TYPE are ignored. An accepted value applies to
        // this adapter instance only.
        if (listType >= SIMPLE_TYPE && listType <= LIBRARY_TYPE) {
            _listType = listType;
        }
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        mOnLoadMoreListener = onLoadMoreListener;
    }

    public List<BroadcastModel> getItems() {
        return _broadcasts;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_broadcast_list, parent, false);
        return new BroadcastViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof BroadcastViewHolder) {
            BroadcastModel broadcast = _broadcasts.get(position);
            BroadcastViewHolder broadcastViewHolder = ((BroadcastViewHolder) holder);
            broadcastViewHolder.setBroadcast(broadcast);
            // Must run after setBroadcast. setBroadcast makes the name visible, and LIBRARY_TYPE
            // then hides it again.
            broadcastViewHolder.setViewType(_listType);

            // Updates isLoading depending on whether this row is the last item in the list.
            validationLastPositon(broadcast);

        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;

            loadingViewHolder.progressBar.setIndeterminate(true);
            loadingViewHolder.progressBar.setVisibility(View.VISIBLE);

            // Hides the progress bar 500 ms after binding, using the application's shared handler.
            Application.getInstance()._handler.postDelayed(

                    new Runnable() {

                        public void run() {

                            loadingViewHolder.progressBar.setVisibility(View.GONE);

                        }
                    }, 500);

        }


    }

    public void setLoaded() {
        isLoading = false;
    }

    private void validationLastPositon(BroadcastModel broadcast) {

        // isLoading is false only when the bound broadcast equals the last item. This uses
        // equals(), so an equal broadcast elsewhere in the list also matches. The list is never
        // empty here, because this is only called while binding a row.
        if (broadcast.equals(_broadcasts.get(getItemCount() - 1))) {
            isLoading = false;
        } else {
            isLoading = true;
        }

    }

    @Override
    public int getItemCount() {
        return _broadcasts != null ? _broadcasts.size() : 0;
    }

    /**
     * Set the array list of {@link BroadcastModel} objects in adapter and then refresh the adapter with the new values.
     *
     * @param broadcasts Array list of {@link BroadcastModel} objects.
     */
    public void setBroadcasts(List<BroadcastModel> broadcasts) {
        _broadcasts = broadcasts;
        notifyDataSetChanged();
    }

    /**
     * Remove the given {@link BroadcastModel} object from the list of this adapter.
     *
     * @param broadcast A {@link BroadcastModel} object.
     */
    public void removeBroadcast(BroadcastModel broadcast) {
        // Removes the first item equal to the given broadcast. The whole list is refreshed even if
        // nothing was removed.
        _broadcasts.remove(broadcast);
        notifyDataSetChanged();
    }

    public class BroadcastViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private static final String TAG = "BroadcastViewHolder";
        CardView cardView;
        public ImageView broadcastCover;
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
        private BroadcastModel _broadcast;
        private int _viewType;

        /**
         * Construtor of this class, using the given {@link View}, this method will make the binds of the view objects
         * from the given {@link View} to the objects inside of this class.
         *
         * @param itemView A instance of the {@link View} class.
         */
        BroadcastViewHolder(View itemView) {

            super(itemView);

            cardView = (CardView) itemView.findViewById(R.id.card_view);
            cardView.setOnClickListener(this);

            // This applies the theme to the card's context, which is the parent's context, not a
            // copy made for the card.
            cardView.getContext().setTheme(R.style.CardViewLight);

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
            created = (TextView) itemView.findViewById(R.id.txt_created_at);
            duration = (TextView) itemView.findViewById(R.id.txt_video_duration);
            loadStream = (ProgressBar) itemView.findViewById(R.id.load_tags_home);
        }

        /**
         * Callback method to be invoked when the Button is clicked.
         *
         * @param v The view that was clicked.
         * @see View.OnClickListener
         */
        @Override
        public void onClick(View v) {
            // The click animation runs for every clickable child before the action is chosen.
            v.startAnimation(AnimationUtils.loadAnimation(ApplicationModel.getInstance().getCurrentActivity(), R.anim.click_image_button));
            switch (v.getId()) {
                case R.id.img_broadcast_cover:
                    ApplicationModel.getInstance().setCurrentBroadcast(_broadcast, v.findViewById(R.id.texture));
                    break;
                case R.id.txt_name:
                    // Opening a profile from inside ProfileActivity is skipped. The person id is
                    // passed as a String extra.
                    if (!(ApplicationModel.getInstance().getCurrentActivity() instanceof ProfileActivity)) {

                        Intent intent = new Intent(Application.getContext(), ProfileActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("person_id", String.valueOf(_broadcast.user.id));
                        ApplicationModel.getInstance().getCurrentActivity().startActivity(intent);
                    }
                    break;
                case R.id.btn_open_options:
                    showOptions(v);
                    break;
            }
        }

        /**
         * Set the {@link BroadcastModel} object in this ViewHolder and update the view with the values of the object.
         *
         * @param broadcast A {@link BroadcastModel} object.
         */
        public void setBroadcast(BroadcastModel broadcast) {
            _broadcast = broadcast;

            String titleName;

            // Shows "@username" when a username exists. Otherwise it falls back to the full name.
            if (_broadcast.user.username != null) {
                titleName = "@" + _broadcast.user.username;

            } else {
                titleName = _broadcast.user.name;
            }
            userFullName.setText(titleName);

            userFullName.setVisibility(View.VISIBLE);
            Picasso.with(Application.getContext()).load(_broadcast.streamThumb).error(R.drawable.img_placeholder_thumbnail).into(broadcastCover);
            title.setText(_broadcast.name);
            onlineUsers.setText(String.valueOf(_broadcast.views));
            likesCount.setText(String.valueOf(_broadcast.countLike));

            // On-demand broadcasts hide the live label and show the recorded one. Live ones hide
            // the recorded label and show the live one.
            if (_broadcast.ondemand) {
                lblLiveStatus.setVisibility(View.GONE);
                lblRecordedStatus.setVisibility(View.VISIBLE);
                onlineUsers.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_eye_grey, 0, 0, 0);
            } else {
                iconOptions.setImageResource(R.drawable.ic_dots_more_grey);
                onlineUsers.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_eye_grey, 0, 0, 0);
                lblRecordedStatus.setVisibility(View.GONE);
                lblLiveStatus.setVisibility(View.VISIBLE);
            }

            // The options icon is the dots menu for the signed-in person's own broadcasts and a
            // share icon for anyone else's. If either person is null, the icon is left as set
            // above.
            if (_broadcast.user != null && Application.getInstance().getLoggedUser().getPerson() != null) {

                if (_broadcast.user.id == Application.getInstance().getLoggedUser().getPerson().id) {
                    iconOptions.setImageResource(R.drawable.ic_dots_more_grey);
                } else {

                    iconOptions.setImageResource(R.drawable.ic_share_outline_red);
                }

            }

            // An empty created string is shown as is. Only non-empty values go through
            // Util.formatDate.
            if (_broadcast.created.isEmpty()) {
                created.setText(_broadcast.created);
            } else {
                created.setText(Util.formatDate(_broadcast.created));
            }

            // A duration of exactly "00:00" is shown as blank text.
            if (_broadcast.duration.equals("00:00")) {
                duration.setText("");
            } else {
                duration.setText(_broadcast.duration);
            }

        }

        /**
         * Set the view type to be used by this view holder, actually two view types are availables: LIBRARY_TYPE and SIMPLE_TYPE
         *
         * @param type View type code.
         */
        public void setViewType(int type) {
            _viewType = type;
            switch (_viewType) {
                // The library layout hides the user name and the live label. SIMPLE_TYPE leaves
                // the view as setBroadcast left it.
                case LIBRARY_TYPE:
                    userFullName.setVisibility(View.GONE);
                    lblLiveStatus.setVisibility(View.GONE);
                    break;
                case SIMPLE_TYPE:
                    break;
            }
        }

        private void showOptions(View view) {


            View v = LayoutInflater.from(view.getContext()).inflate(R.layout.popup_broadcast_options, null);
            final PopupWindow pw = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);


            // Only the owner gets the popup with settings, download and share. Anyone else goes
            // straight to the share action without the popup being shown.
            if (_broadcast.user.id == Application.getInstance().getLoggedUser().getId()) {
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
                int popupWidth;

                // The content is measured against the display size so its width is known before
                // the popup is positioned.
                v.measure(size.x, size.y);
                popupWidth = v.getMeasuredWidth();

                pw.setContentView(v);
                pw.setBackgroundDrawable(new ColorDrawable(view.getContext().getResources().getColor(R.color.transparent)));
                pw.setOutsideTouchable(true);
                // Offsets the popup left by the anchor's width plus the popup's width, and up by
                // the anchor's height. For example, a 48 px anchor and a 200 px popup give x =
                // -248 and y = -48.
                pw.showAsDropDown(view, (view.getWidth() + popupWidth) * -1, view.getHeight() * -1, Gravity.END);

                v.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pw.dismiss();
                        // The shared text is the message, a newline, then the web path, the
                        // broadcast path and the broadcast id.
                        ApplicationModel.getInstance().getCurrentActivity()
                                .share(itemView.getContext().getString(R.string.on_demand_share_msg) + " \n " + itemView.getContext().getString(R.string.web_path) + itemView.getContext().getString(R.string.web_path_broadcast) + _broadcast.id);
                    }
                });

            } else {
                pw.dismiss();
                ApplicationModel.getInstance().getCurrentActivity()
                        .share(itemView.getContext().getString(R.string.on_demand_share_msg) + " \n " + itemView.getContext().getString(R.string.web_path) + itemView.getContext().getString(R.string.web_path_broadcast) + _broadcast.id);

            }

        }

        private void downloadVideo() {

            // Nothing happens when there is no broadcast or its download URL is an empty string.
            if (_broadcast != null && !_broadcast.downloadStream.equals("")) {
                Log.i(TAG, "Download url: " + _broadcast.downloadStream);

                DownloadsUtils.downloadBroadcast(_broadcast);
            }
        }

        private void callSettingsDialog() {
            BroadcastSettingsDialog settingsDialog = new BroadcastSettingsDialog(_broadcast);
            settingsDialog.show(ApplicationModel.getInstance().getCurrentActivity().getSupportFragmentManager(), "SettingsDialog");

            settingsDialog.setOnDeletedListener(new BroadcastSettingsDialog.OnBroadcastDeletedListener() {
                @Override
                public void onBroadcastDeleted(BroadcastModel broadcast_) {
                    // When the dialog reports a deletion, the broadcast is removed from the
                    // adapter's list and the whole list is redrawn.
                    _broadcasts.remove(broadcast_);
                    notifyDataSetChanged();
                }
            });
        }

    }

    /**
     * onCreateViewHolder never creates this holder, so the loading branch in onBindViewHolder is
     * not reached through this adapter.
     */
    static class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBarMoreRecycler);
            progressBar.setIndeterminate(true);
        }
    }
}
