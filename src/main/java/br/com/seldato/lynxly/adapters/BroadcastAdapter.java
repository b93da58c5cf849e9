/*
 * Feeds a RecyclerView with broadcast cards, each bound by a BroadcastViewHolder that fills the
 * cover, title, counts, status labels, date and duration from a BroadcastModel and then adjusts
 * visibility for the list type. Tapping the cover hands the broadcast to ApplicationModel as the
 * current one, and tapping the broadcaster name opens ProfileActivity. The options button shows a
 * popup with settings, download and share for the viewer's own broadcasts, and shares directly for
 * anyone else's. The holders edit the adapter's own list, so deleting a broadcast in the settings
 * dialog removes it there and refreshes the whole adapter.
 */
package br.com.seldato.lynxly.adapters;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.activities.ProfileActivity;
import br.com.seldato.lynxly.dialogs.BroadcastSettingsDialog;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.models.BroadcastModel;
import br.com.seldato.lynxly.utils.DownloadsUtils;

import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BroadcastAdapter extends RecyclerView.Adapter<BroadcastAdapter.BroadcastViewHolder> {
    public final static int SIMPLE_TYPE = 0;
    public final static int LIBRARY_TYPE = 1;
    /**
     * Only SIMPLE_TYPE (0) and LIBRARY_TYPE (1) are accepted by the constructor; any other value
     * keeps SIMPLE_TYPE.
     */
    private int _listType = SIMPLE_TYPE;
    /**
     * setBroadcasts replaces this with the caller's list object, so removals made here also change
     * that list.
     */
    private List<BroadcastModel> _broadcasts = new ArrayList<>();

	public BroadcastAdapter() {
		notifyDataSetChanged();
	}

	public BroadcastAdapter(List<BroadcastModel> broadcasts) {
		setBroadcasts(broadcasts);
	}

	public BroadcastAdapter(List<BroadcastModel> broadcasts, int listType) {
		setBroadcasts(broadcasts);
		// Out-of-range values such as -1 or 2 are ignored rather than rejected.
		if (listType >= SIMPLE_TYPE && listType <= LIBRARY_TYPE)
			_listType = listType;
	}

	@Override
	public BroadcastViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	    View v = LayoutInflater.from(parent.getContext())
			    .inflate(R.layout.item_broadcast_list, parent, false);
		BroadcastViewHolder bvh = new BroadcastViewHolder(v);
		return bvh;
	}

	@Override
	public void onBindViewHolder(BroadcastViewHolder holder, int position) {
		BroadcastModel broadcast = _broadcasts.get(position);
		// setBroadcast must come first: setViewType reads _broadcast and overrides the live label
		// visibility that setBroadcast sets.
		holder.setBroadcast(broadcast);
		holder.setViewType(_listType);
	}

	@Override
	public int getItemCount() {
		return _broadcasts.size();
	}

	public class BroadcastViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private static final String TAG = "BroadcastViewHolder";
		/**
		 * Rebound on every onBindViewHolder because holders are recycled across positions.
		 */
		private BroadcastModel _broadcast;
		private int _viewType;

		LinearLayout cardView;
		ImageView broadcastCover;
        ImageView iconPlay;
		ImageView iconOptions;
        TextView title;
        TextView lblLiveStatus;
        RelativeLayout lblRecordedStatus;
        TextView onlineUsers;
        TextView likesCount;
        TextView userFullName;
        TextView location;
        TextView created;
        TextView duration;

        BroadcastViewHolder(View itemView) {
            super(itemView);
	        cardView = (LinearLayout) itemView.findViewById(R.id.card_view);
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

            location = (TextView) itemView.findViewById(R.id.txt_location);
            created = (TextView) itemView.findViewById(R.id.txt_created_at);
            duration = (TextView) itemView.findViewById(R.id.txt_video_duration);
        }

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.img_broadcast_cover:
					// The current broadcast is set together with the item's texture view.
					ApplicationModel.getInstance().setCurrentBroadcast(_broadcast, itemView.findViewById(R.id.texture));
					break;
				case R.id.txt_name:
	                // No profile is opened while the current activity is already a
	                // ProfileActivity.
	                if(!(ApplicationModel.getInstance().getCurrentActivity() instanceof ProfileActivity)) {
	                    Intent intent = new Intent(Application.getContext(), ProfileActivity.class);
	                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                    intent.putExtra("person_id", _broadcast.getBroadcaster().getIdString());
	                    ApplicationModel.getInstance().getCurrentActivity().startActivity(intent);
	                }
					break;
				case R.id.btn_open_options:
					showOptions(v);
					break;
			}
		}

		public void setBroadcast(BroadcastModel broadcast) {
			_broadcast = broadcast;
			// An empty URL loads the placeholder directly; a non-empty URL that fails to load
			// falls back to the same placeholder.
			if (!_broadcast.getThumbnailURL().equals("")) {
				Picasso.with(Application.getContext())
						.load(_broadcast.getThumbnailURL())
						.error(R.drawable.img_placeholder_thumbnail)
						.into(broadcastCover);
			} else {
				Picasso.with(Application.getContext())
						.load(R.drawable.img_placeholder_thumbnail)
						.into(broadcastCover);
			}

            title.setText(_broadcast.getTitle());
            onlineUsers.setText(String.valueOf(_broadcast.getViewsCount()));
            likesCount.setText(String.valueOf(_broadcast.getLikesCount()));
            // On-demand cards show the recorded label, play icon and eye icon; live cards show the
            // live label and users icon instead.
            if (_broadcast.getIsOnDemand()) {
                lblLiveStatus.setVisibility(View.GONE);
	            lblRecordedStatus.setVisibility(View.VISIBLE);
                iconPlay.setVisibility(View.VISIBLE);
                onlineUsers.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_eye_grey, 0, 0, 0);
            } else {
                lblLiveStatus.setVisibility(View.VISIBLE);
	            lblRecordedStatus.setVisibility(View.GONE);
                iconPlay.setVisibility(View.GONE);
                onlineUsers.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_users_grey_small, 0, 0, 0);
            }
            location.setText(_broadcast.getLocation());
            // An empty date is shown as is; otherwise it is read as Unix seconds and scaled to ms,
            // e.g. "1500000000" becomes 1500000000000 and is formatted in the device's short date
            // style. A non-numeric value throws NumberFormatException.
            if (_broadcast.getCreatedDate().isEmpty()) {
                created.setText(_broadcast.getCreatedDate());
            } else {
                long timestamp = Long.parseLong(_broadcast.getCreatedDate()) * 1000;
                Date date = new Date(timestamp);
                DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
                created.setText(format.format(date));
            }

			//Video Duration
			if(_broadcast.getDuration().equals("00:00")) {
				duration.setText("");
			}else {
				duration.setText(_broadcast.getDuration());
			}

			// The icon matches the popup behaviour: own broadcasts get the more-options icon,
			// others the share icon.
			if(_broadcast.getBroadcaster().getId() == ApplicationModel.getInstance().getUser().getId()) {
				iconOptions.setImageResource(R.drawable.ic_dots_more_grey);
			}else {
				iconOptions.setImageResource(R.drawable.ic_share_outline_red);
			}
		}

		public void setViewType(int viewType) {
            _viewType = viewType;
            // Values other than the two types change nothing; the adapter only passes values the
            // constructor accepted.
            switch (_viewType) {
                case SIMPLE_TYPE:
                    userFullName.setText(_broadcast.getBroadcaster().getName());
                    userFullName.setVisibility(View.VISIBLE);
                    location.setVisibility(View.VISIBLE);
                    break;
                case LIBRARY_TYPE:
                    userFullName.setVisibility(View.GONE);
                    location.setVisibility(View.GONE);
                    // Library cards always hide the live label, overriding setBroadcast for live
                    // broadcasts.
                    lblLiveStatus.setVisibility(View.GONE);
                    break;
            }
		}

		private void showOptions(View view) {
			View v = LayoutInflater.from(view.getContext()).inflate(R.layout.popup_broadcast_options, null);
			final PopupWindow pw = new PopupWindow(v,
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, true);
			// For the viewer's own broadcast the popup is shown with settings, download and share;
			// otherwise it is never shown and sharing starts at once.
			if(_broadcast.getBroadcaster().getId() == ApplicationModel.getInstance().getUser().getId()) {
				v.findViewById(R.id.btn_settings).setVisibility(View.VISIBLE);
				v.findViewById(R.id.btn_download).setVisibility(View.VISIBLE);
				// init listeners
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

				// The popup is measured only to learn its width for the drop-down offset.
				v.measure(size.x, size.y);
				int popupWidth = v.getMeasuredWidth();

				pw.setContentView(v);
				pw.setBackgroundDrawable(new ColorDrawable(view.getContext().getResources().getColor(R.color.transparent)));
				pw.setOutsideTouchable(true);
				// The offset moves the popup left by both widths and up by the anchor height; e.g.
				// a 48x48 anchor and a 200-wide popup give (-248, -48).
				pw.showAsDropDown(view, (view.getWidth() + popupWidth) * -1, view.getHeight() * -1, Gravity.END);
				v.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						pw.dismiss();
						share();
					}
				});
			}else {
				pw.dismiss();
				share();
			}
		}

		private void share() {
			try {
				// On-demand broadcasts use the stored share message; live ones use the broadcaster
				// name plus the live-now text, and both get a newline, the web path and the
				// broadcast id appended.
				String intentMessage = Application.getContext().getString(R.string.on_demand_share_msg);
				if(!_broadcast.getIsOnDemand()) {
					intentMessage = _broadcast.getBroadcaster().getName() + " " + Application.getContext().getString(R.string.live_now);
				}
				intentMessage = intentMessage + " \n " + Application.getContext().getString(R.string.web_path);
				intentMessage = intentMessage + Application.getContext().getString(R.string.web_path_broadcast) + _broadcast.getIdString();
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, intentMessage);
				sendIntent.setType("text/plain");
				// The chooser is started from the current activity; any exception while building
				// or starting it shows an error toast.
				ApplicationModel.getInstance().getCurrentActivity().startActivity(Intent.createChooser(sendIntent,
						Application.getContext().getResources().getText(R.string.send_to)));
			}catch (Exception e) {
				e.printStackTrace();
				Application.showToast(R.string.error_sharing);
			}
		}

		private void downloadVideo() {
			// Nothing happens when the broadcast has no download URL.
			if(_broadcast != null && !_broadcast.getDownloadUrl().equals("")) {
				DownloadsUtils.downloadBroadcast(_broadcast);
			}
		}

		private void callSettingsDialog() {
			BroadcastSettingsDialog settingsDialog = new BroadcastSettingsDialog();
			settingsDialog.setBroadcast(_broadcast);
			settingsDialog.show(ApplicationModel.getInstance().getCurrentActivity().getSupportFragmentManager(), "SettingsDialog");
			settingsDialog.setOnDeletedListener(new BroadcastSettingsDialog.OnBroadcastDeletedListener() {
                @Override
                public void onBroadcastDeleted(BroadcastModel broadcast) {
                    // List.remove matches by equals, then the whole adapter is redrawn.
                    _broadcasts.remove(broadcast);
	                notifyDataSetChanged();
                }
            });
		}
	}

	public void setBroadcasts(List<BroadcastModel> broadcasts) {
		// The list is stored by reference, not copied.
		_broadcasts = broadcasts;
		notifyDataSetChanged();
	}

	public void removeBroadcast(BroadcastModel broadcast) {
		// If the broadcast is not in the list, nothing is removed but the adapter still refreshes.
		_broadcasts.remove(broadcast);
		notifyDataSetChanged();
	}

}
