/*
 * Plays a broadcast's stream in a VideoView placed inside the stream screen inherited from
 * StreamActivity, and shows player state through full-screen feedback. onCreate builds the layout
 * first, then either fetches the broadcast on a worker thread using the "transmissao_id" extra or
 * takes the current one from ApplicationModel. In both cases setBroadcast configures the actions
 * panel and chat, then calls initPlayer. Player callbacks drive what the user sees: first
 * rendering registers the user at the broadcast, completion marks the stream as ended so a
 * matching later error schedules a delayed reconnect, and the video size picks the orientation.
 * Pause and resume keep the on-demand position, back press unregisters, and onDestroy releases the
 * player.
 */
package br.com.seldato.lynxly.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.fragments.BroadcastActionsFragment;
import br.com.seldato.lynxly.fragments.FullscreenFeedbackFragment;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.models.BroadcastModel;

import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.widget.VideoView;
import com.pili.pldroid.streaming.widget.AspectFrameLayout;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class ViewerActivity extends StreamActivity implements IMediaPlayer.OnErrorListener,
													IMediaPlayer.OnCompletionListener,
													IMediaPlayer.OnInfoListener,
													IMediaPlayer.OnPreparedListener,
													IMediaPlayer.OnVideoSizeChangedListener{
	private static final String TAG = "ViewerActivity";
	/**
	 * Base reconnect delay in milliseconds; _reqDelayMills starts here and is reset to it by
	 * onResume and onPrepared.
	 */
	private static final int REQ_DELAY_MILLS = 3000;
	private VideoView _videoView;
	/**
	 * Pending reconnect task posted on _videoView; the reference is kept so the task can be
	 * removed before a new one is posted and in onDestroy.
	 */
	private Runnable _videoReconnect;
	/**
	 * Written from the worker threads in registerAtBroadcast and unregisterAtBroadcast, and read
	 * on the UI thread in onInfo.
	 */
	private boolean _registered = false;
	/**
	 * Set true only by onCompletion and not cleared anywhere in this class, so after one
	 * completion every later matching error takes the reconnect path.
	 */
	private boolean _isCompleted = false;
	private AspectFrameLayout _aspectFrameLayout;
	/**
	 * Current reconnect delay; successive errors wait 3000, 3200, 3400 ms and so on.
	 */
	private int _reqDelayMills = REQ_DELAY_MILLS;
	/**
	 * Position saved by onPause; onResume seeks to it only for on-demand broadcasts, and 0 means
	 * no seek.
	 */
	private long _lastPosition = 0;

	// =============================================================================================
	// INITIALIZATION METHODS
	// =============================================================================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_stream_layout);
		// Runs before the broadcast is resolved so _videoView already exists when setBroadcast
		// calls initPlayer.
		initLayout();
		String broadcastId = getIntent().getStringExtra("transmissao_id");
		// A non-empty id means look the broadcast up; otherwise the one already held by
		// ApplicationModel is used directly on the UI thread.
		if(broadcastId != null && !broadcastId.equals("")) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						final BroadcastModel broadcast = BroadcastModel.getBroadcastById(broadcastId);
						// setBroadcast touches views and starts the player, so the result is
						// handed back to the UI thread; a null result shows BROADCAST_ERROR instead.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(broadcast != null) {
									setBroadcast(broadcast);
								}else {
									callFeedback(FullscreenFeedbackFragment.BROADCAST_ERROR);
								}
							}
						});
					}catch (Exception e) {
						e.printStackTrace();
						// A failed fetch shows the same feedback as a null result.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								callFeedback(FullscreenFeedbackFragment.BROADCAST_ERROR);
							}
						});
					}
				}
			}).start();
		}else {
			setBroadcast(ApplicationModel.getInstance().getCurrentBroadcast());
		}
	}

	@Override
	public void onBackPressed() {
		// Unregistration runs on its own thread, so the screen closes without waiting for it.
		unregisterAtBroadcast();
		super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restarts the reconnect backoff at its base delay.
		_reqDelayMills = REQ_DELAY_MILLS;
		if(_videoView != null && _broadcast != null) {
			if(_broadcast.getIsOnDemand() && _lastPosition != 0) {
				_videoView.seekTo(_lastPosition);
				_videoView.start();
			}else {
				_videoView.start();
			}
		}
	}

	@Override
	public void onPause() {
		if(_videoView != null) {
			// Saved before pausing so onResume can restore on-demand playback at the same point.
			_lastPosition = _videoView.getCurrentPosition();
			_videoView.pause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Drop a pending reconnect and release the player, so neither outlives the screen.
		if(_videoView != null) {
			_videoView.removeCallbacks(_videoReconnect);
			_videoView.stopPlayback();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.btn_stop:
				// Routed through onBackPressed so stopping also unregisters from a live broadcast.
				onBackPressed();
				break;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void initLayout() {
		super.initLayout();
		_videoView = new VideoView(this);
		_aspectFrameLayout = new AspectFrameLayout(this);
		_aspectFrameLayout.addView(_videoView);
		// Index 0 puts the player behind every other child of _containerLayout, such as the
		// overlays drawn on top of the video.
		_containerLayout.addView(_aspectFrameLayout, 0, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		findViewById(R.id.chronometer).setVisibility(View.GONE);
		findViewById(R.id.btn_switch_camera).setVisibility(View.GONE);
		initSwipeListener(_videoView);
		// Buffering feedback stays until onInfo reports rendering or buffering end.
		callFeedback(FullscreenFeedbackFragment.BROADCAST_BUFFERING);
	}

	private void initPlayer() {
		String mVideoPath = _broadcast.getStreamUrl().replace("rtsp:", "rtmp:");
		AVOptions options = new AVOptions();
		options.setInteger("mediacodec", 0);
		// Live streams get the low-latency options; on-demand playback keeps the player defaults.
		if(!_broadcast.getIsOnDemand()) {
			options.setInteger("rtmp_buffer", 1000);
			// Frame timeout of 10 * 1000 = 10000 ms.
			options.setInteger("get-av-frame-timeout", 10 * 1000);
			options.setString("fflags", "nobuffer");
			options.setInteger("live-streaming", 1); //live streaming mode
		}
		_videoView.setAVOptions(options);
		_videoView.setVideoPath(mVideoPath);
		_videoView.setOnErrorListener(this); //Called when an error occurs during video playback.
		_videoView.setOnCompletionListener(this);
		_videoView.setOnInfoListener(this);
		_videoView.setOnPreparedListener(this);
		_videoView.setOnVideoSizeChangedListener(this);
		_videoView.requestFocus();
	}

	private void registerAtBroadcast() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// One first call plus up to five retries, so at most six attempts before
					// giving up.
					_registered = _appModel.getUser().registerAtBroadcast(_broadcast.getIdString());
					for (int tries = 0; !_registered && tries < 5; tries++) {
						_registered = _appModel.getUser().registerAtBroadcast(_broadcast.getIdString());
					}
					// Only a successful registration on a live broadcast owned by someone else
					// calls onChatMessage with an empty string.
					if(_registered && (!_broadcast.getIsOnDemand() && _broadcast.getBroadcaster()
								.getId() != _appModel.getUser().getId())) {
						onChatMessage("");
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void unregisterAtBroadcast() {
		if(_broadcast != null && !_broadcast.getIsOnDemand()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// _registered stores the negation of the unregister result, so the loop
						// retries while still registered, for at most six calls; on-demand
						// broadcasts skip this entirely.
						_registered = !_appModel.getUser().unregisterAtBroadcast(_broadcast.getIdString());
						for (int tries = 0; _registered && tries < 5; tries++) {
							_registered = !_appModel.getUser().unregisterAtBroadcast(_broadcast.getIdString());
						}
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	public void setBroadcast(BroadcastModel broadcast) {
		_broadcast = broadcast;
		// A null broadcast or an id of 0 or below shows BROADCAST_NOT_FOUND and leaves the player
		// unstarted.
		if(_broadcast != null && _broadcast.getId() > 0) {
			_broadcastActions.setBroadcast(_broadcast);
			if(_broadcast.getIsOnDemand()) {
				_broadcastActions.setViewType(BroadcastActionsFragment.WATCHING_ON_DEMAND);
				setOnlinePeopleListEnable(false);
			}else {
				_broadcastActions.setViewType(BroadcastActionsFragment.WATCHING_LIVE);
				setOnlinePeopleListEnable(true);
			}
			initChat();
			// initPlayer needs the VideoView; initLayout creates it in onCreate before any
			// broadcast is set.
			if(_videoView != null) initPlayer();
		}else {
			callFeedback(FullscreenFeedbackFragment.BROADCAST_NOT_FOUND);
		}
	}

	// =============================================================================================
	// PLAYER METHODS
	// =============================================================================================


	@Override
	public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
		// Any error detaches the player from the actions fragment, which onPrepared attaches again
		// for on-demand playback.
		_broadcastActions.setMediaPlayer(null);
		// Only this error pair after a completion schedules a reconnect; every other error shows
		// BROADCAST_ERROR with no retry. Returning true marks the error as handled.
		if (what == -10000 && _isCompleted && extra == -541478725) { // reconnect after the stream ended
			// Cancels any earlier reconnect so at most one is queued.
			_videoView.removeCallbacks(_videoReconnect);
			_videoReconnect = new Runnable() {
				@Override
				public void run() {
					String mVideoPath = _broadcast.getStreamUrl().replace("rtsp:", "rtmp:");
					_videoView.setVideoPath(mVideoPath);
				}
			};
			_videoView.postDelayed(_videoReconnect, _reqDelayMills);
			// Each scheduled reconnect waits 200 ms longer than the last until onPrepared or
			// onResume resets the delay.
			_reqDelayMills += 200;
			callFeedback(FullscreenFeedbackFragment.BROADCAST_BUFFERING);
		}else {
			callFeedback(FullscreenFeedbackFragment.BROADCAST_ERROR);
		}
		return true;
	}

	@Override
	public void onCompletion(IMediaPlayer iMediaPlayer) {
		_isCompleted = true;
		callFeedback(FullscreenFeedbackFragment.BROADCAST_FINISHED);
	}

	@Override
	public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
		if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_START) {
			callFeedback(FullscreenFeedbackFragment.BROADCAST_BUFFERING);
		}else if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_END) {
			removeFeedback();
		}else if(what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
			removeFeedback();
			// Registration starts from the first rendered frame while not yet registered, and the
			// actions panel is scheduled to toggle after 5000 ms.
			if(!_registered) {
				registerAtBroadcast();
				if(_broadcastActions != null)_broadcastActions.scheduleVisibilityToggle(5000);
			}
		}
		return true;
	}

	@Override
	public void onPrepared(IMediaPlayer iMediaPlayer) { //Called when the media file is ready for playback
		_reqDelayMills = REQ_DELAY_MILLS;
		// Only on-demand playback hands the VideoView to the actions fragment.
		if(_broadcast != null && _broadcast.getIsOnDemand()) _broadcastActions.setMediaPlayer(_videoView);
	}


	@Override
	public void onVideoSizeChanged(IMediaPlayer iMediaPlayer, int width, int height, int sarNum, int sarDen) {
		// Wider-than-tall video locks to sensor landscape, e.g. 1280x720; square or taller video,
		// e.g. 720x720, locks to sensor portrait.
		if(width > height) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

	}
}
