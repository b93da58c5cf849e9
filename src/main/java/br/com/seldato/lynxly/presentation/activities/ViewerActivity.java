/*
 * Plays a broadcast as a viewer in a PLDroid VideoView wrapped in an AspectFrameLayout, with
 * overlay buttons routed to the broadcast-actions fragment. onCreate either hands a broadcast id
 * from the intent to VerifyBroadcastTask or builds the layout at once. initLayout reads the
 * current broadcast from ApplicationModel, fills the panels and ends with initPlayer. The player
 * callbacks then drive the fullscreen feedback overlays for buffering, errors and the end of the
 * stream. Reconnects are delayed runnables whose delay grows by 200 ms per attempt and is reset on
 * prepare or resume.
 */
package br.com.seldato.lynxly.presentation.activities;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.models.BroadcastModel;
import br.com.seldato.lynxly.presentation.fragments.BroadcastActionsFragment;
import br.com.seldato.lynxly.presentation.fragments.FullscreenFeedbackFragment;
import br.com.seldato.lynxly.service.ReconnectAsyncTask;
import br.com.seldato.lynxly.utils.Util;

import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.IMediaController;
import com.pili.pldroid.player.widget.VideoView;
import com.pili.pldroid.streaming.widget.AspectFrameLayout;

import java.util.Timer;
import java.util.TimerTask;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class ViewerActivity extends StreamActivity implements
        IMediaPlayer.OnErrorListener,
        IMediaPlayer.OnCompletionListener,
        IMediaPlayer.OnInfoListener,
        IMediaPlayer.OnPreparedListener,
        IMediaPlayer.OnVideoSizeChangedListener {

    /**
     * Base delay in milliseconds before a reconnect attempt; _reqDelayMills starts from it.
     */
    private static final int REQ_DELAY_MILLS = 3000;
    private static final String TAG = "ViewerActivity";
    /**
     * Current reconnect delay. Each scheduled reconnect adds 200 ms, so attempts wait 3000, 3200,
     * 3400 ms and so on, until onResume or onPrepared sets it back to 3000.
     */
    private int _reqDelayMills = REQ_DELAY_MILLS;
    /**
     * Position saved in onPause so onResume can seek an on-demand stream back to it; zero means no
     * seek.
     */
    private long _lastPosition = 0;
    /**
     * Position captured when playback is paused on an error, so reconnectOndemand can seek back to
     * it after reloading the path.
     */
    private long lastPositionReconnect = 0;
    private TextView titleStream;
    public TextView titleNameLogin;
    /**
     * Static, so it holds the view created by the most recent initLayout call, and any class can
     * reach it.
     */
    public static VideoView _videoView;
    private AspectFrameLayout _aspectFrameLayout;
    /**
     * The pending reconnect is kept so it can be removed before a new one is posted, which leaves
     * at most one queued on the video view.
     */
    private Runnable _videoReconnect;
    public ImageButton btnConfigOndemand;
    private ImageView btnShare;
    private ImageView btnReport;
    /**
     * Set only when the user backs out of the screen.
     */
    private boolean backPressed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        backPressed = false;
        setContentView(R.layout.base_stream_layout);

        // When the intent carries an id, the layout is not built on this path; only the else
        // branch calls initLayout directly.
        String broadcastId = getIntent().getStringExtra("transmissao_id");

        if (broadcastId != null) {
            new VerifyBroadcastTask(null, this).execute(broadcastId);
        } else {
            initLayout();
        }
    }

    @Override
    public void onBackPressed() {
        backPressed = true;
        // Drops queued messages with code 0 from the fragment's handler before leaving, so they
        // don't run against a finishing activity.
        _broadcastActions._handler.removeMessages(0);
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();

        _reqDelayMills = REQ_DELAY_MILLS;
        if (_videoView != null && _broadcast != null) {
            // Only on-demand playback with a saved position seeks first; live playback just
            // restarts, since there is no position to return to.
            if (_broadcast.ondemand && _lastPosition != 0) {
                _videoView.seekTo(_lastPosition);
                _videoView.start();
            } else {
                _videoView.start();
            }
        }
    }

    @Override
    public void onPause() {
        if (_videoView != null) {
            // The position is read before pausing so onResume can restore it.
            _lastPosition = _videoView.getCurrentPosition();
            _videoView.pause();
        }

        super.onPause();
    }

    @Override
    public void onClick(View v) {

        // Every tapped view plays the click animation before its action runs.
        Animation animation = AnimationUtils.loadAnimation(ApplicationModel.getInstance().getCurrentActivity(), R.anim.click_image_button);

        v.startAnimation(animation);

        switch (v.getId()) {
            case R.id.btn_stop:
                onBackPressed();
                break;
            case R.id.btn_config_live:
                // The config panel toggles: showing it animates share and report in, and hiding it
                // makes both buttons invisible again.
                if (findViewById(R.id.linear_layout_btns_config_ondemand).getVisibility() == View.GONE) {
                    findViewById(R.id.linear_layout_btns_config_ondemand).setVisibility(View.VISIBLE);
                    loadViewsAnimations();
                } else {
                    findViewById(R.id.linear_layout_btns_config_ondemand).setVisibility(View.GONE);
                    hideButtonsConfig();
                }
                break;
            case R.id.btn_open_people_list:
                onSwipeLeft();
                break;
            case R.id.btn_share:
                // The on-demand text is built first. For a live broadcast it is replaced by the
                // name plus the "live now" text. Both end with the web path and the broadcast id.
                String msgShare = getString(R.string.on_demand_share_msg) + " \n " + getString(R.string.web_path) + getString(R.string.web_path_broadcast) + _broadcast.getIdString();
                if (_broadcast != null && !_broadcast.ondemand) {
                    msgShare = _broadcast.name + " " + getString(R.string.live_now) + " \n "
                            + getString(R.string.web_path) + getString(R.string.web_path_broadcast) + _broadcast.getIdString();

                }
                ApplicationModel.getInstance().getCurrentActivity().share(msgShare);
                break;
            case R.id.btn_report:
                callReportDialog(_broadcastActions);
                break;
            case R.id.btn_toggle_info:
                _broadcastActions.toggleInfoVisibility();
                break;
            case R.id.btn_open_chat:
                if (_broadcastActions._containerSendChat.getVisibility() == View.GONE) {
                    _broadcastActions.showContainerSendChat();
                } else {
                    _broadcastActions.hideContainerSendChat();
                }
                break;
            case R.id.btn_like_watching_live:

                // The animation plays on every tap, but a like is only sent while the broadcast
                // isn't liked yet, so repeated taps don't send duplicates.
                animationOneUp(btnLikeWatchingLive);

                if (!_broadcast.isLiked()) {
                    new LikeTask(_broadcast).execute();
                }
                break;
        }
    }

    @Override
    protected void initLayout() {

        super.initLayout();

        relativeLayoutMain = (RelativeLayout) findViewById(R.id.gradiente);
        linearLayoutMainBotton = (LinearLayout) findViewById(R.id.container_bottom);
        linearLayoutSubTitle = (LinearLayout) findViewById(R.id.linear_layout_sub_title);

        _containerLayout = (ViewGroup) findViewById(R.id.container_layout);
        _containerFeedback = findViewById(R.id.container_feedback);
        setDrawerLayout((DrawerLayout) findViewById(R.id.drawer_layout));

        _btnOpenChat = (ImageButton) findViewById(R.id.btn_open_chat);
        _btnOpenChat.setOnClickListener(this);

        titleStream = (TextView) findViewById(R.id.txt_broadcast_title);
        titleNameLogin = (TextView) findViewById(R.id.txt_login_name);

        txtLikesCount = (TextView) findViewById(R.id.lbl_likes_stream);
        txtUserOnlineCount = (TextView) findViewById(R.id.lbl_online_users_stream);

        btnConfigOndemand = (ImageButton) findViewById(R.id.btn_config_live);
        btnConfigOndemand.setOnClickListener(this);

        btnLikeWatchingLive = (ImageView) findViewById(R.id.btn_like_watching_live);
        btnLikeWatchingLive.setOnClickListener(this);

        btnShare = (ImageView) findViewById(R.id.btn_share);
        btnShare.setOnClickListener(this);

        btnReport = (ImageView) findViewById(R.id.btn_report);
        btnReport.setOnClickListener(this);

        // The player is created in code rather than in the layout; index 0 places its frame first
        // in the container, so the other children draw over the video.
        _videoView = new VideoView(this);

        _aspectFrameLayout = new AspectFrameLayout(this);
        _aspectFrameLayout.addView(_videoView);

        _containerLayout.addView(_aspectFrameLayout, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


        // Must run after the likes and online-user text views are bound, since it writes to them.
        // It also sets _broadcast, which setBroadcast and initPlayer read below.
        loadPanelOndemand();

        initSwipeListener(_videoView);

        _btnStop = (ImageButton) findViewById(R.id.btn_stop);
        _btnStop.setOnClickListener(this);

        findViewById(R.id.btn_toggle_info).setOnClickListener(this);

        // The fragment is looked up before setBroadcast, which calls into it.
        _broadcastActions = (BroadcastActionsFragment) getSupportFragmentManager().findFragmentById(R.id.broadcast_actions);

        setBroadcast(ApplicationModel.getInstance().getCurrentBroadcast());
        _broadcastActions.setChatListener(this);

        // Buffering feedback stays up until onInfo reports the end of buffering or the first
        // rendered video frame.
        callFeedback(FullscreenFeedbackFragment.BROADCAST_BUFFERING);

        initPlayer();
    }

    private void loadPanelOndemand() {

        // Expects a current broadcast in ApplicationModel, as its like and view counts are read
        // straight away.
        _broadcast = ApplicationModel.getInstance().getCurrentBroadcast();

        findViewById(R.id.chronometer).setVisibility(View.GONE);

        TextView txtInformationOndemand = (TextView) findViewById(R.id.txt_live);
        TextView txtInformationDateOndemand = (TextView) findViewById(R.id.txt_date_ondemand);
        txtInformationOndemand.setText(getString(R.string.information_ondemand));
        txtInformationOndemand.setBackgroundColor(Color.parseColor("#424148"));

        txtLikesCount.setText(String.valueOf(_broadcast.countLike));
        txtUserOnlineCount.setText(String.valueOf(_broadcast.views));

        // The date is shown only for a non-null, non-empty created value; otherwise the date view
        // keeps the visibility the layout gave it.
        if (_broadcast.created != null && !_broadcast.created.isEmpty()) {
            txtInformationDateOndemand.setText(Util.formatDate(_broadcast.created));
            txtInformationDateOndemand.setVisibility(View.VISIBLE);
        }

    }

    public void hideButtonsConfig() {
        btnReport.setVisibility(View.INVISIBLE);
        btnShare.setVisibility(View.INVISIBLE);
    }

    public void loadViewsAnimations() {

        // The button is disabled during the staggered reveal so a second tap can't interleave with
        // it. Share appears at once, report 400 ms later, and only then is the button enabled
        // again.
        btnConfigOndemand.setEnabled(false);

        btnShare.setVisibility(View.VISIBLE);
        btnShare.startAnimation(animation);

        btnReport.postDelayed(new Runnable() {
            @Override
            public void run() {
                btnReport.setVisibility(View.VISIBLE);
                btnReport.startAnimation(animation);
                btnConfigOndemand.setEnabled(true);
            }

        }, 400);
    }


    @Override
    protected void onSwipeTop() {
        super.onSwipeTop();
        // The fragment is null-checked because it is only assigned in initLayout.
        if (_broadcastActions != null) {
            _broadcastActions.showInfo();
        }
    }

    @Override
    protected void onSwipeBottom() {
        super.onSwipeBottom();
        if (_broadcastActions != null) {
            _broadcastActions.hideInfo();
        }
    }

    private void initPlayer() {

        String mVideoPath = _broadcast.streamUrlAndroid.replace("rtsp:", "rtmp:");

        // set options
        AVOptions options = new AVOptions();
        // The mediacodec option is set for both modes; the four options below it are set for live
        // streams only.
        options.setInteger("mediacodec", 0);
        if (!_broadcast.ondemand) {
            options.setInteger("rtmp_buffer", 1000);
            options.setInteger("get-av-frame-timeout", 10000);
            options.setString("fflags", "nobuffer");
            options.setInteger("live-streaming", 1);
        }

        _videoView.setAVOptions(options);

        // Set the path and some listeners
        _videoView.setVideoPath(mVideoPath);
        // The listeners are attached right after start, in the same UI-thread call, before any
        // player callback can be delivered on that thread.
        _videoView.start();
        _videoView.setOnErrorListener(this);
        _videoView.setOnCompletionListener(this);
        _videoView.setOnInfoListener(this);
        _videoView.setOnPreparedListener(this);
        _videoView.setOnVideoSizeChangedListener(this);

        _videoView.requestFocus();
    }

    private void registerAtBroadcast() {
    }

    public void setBroadcast(BroadcastModel broadcast) {
        _broadcast = broadcast;
        // A null broadcast or an id of zero or below changes nothing, not even the field updates
        // below it.
        if (_broadcast != null && _broadcast.id > 0) {
            titleStream.setText(_broadcast.name);
            _broadcastActions.setBroadcast(_broadcast);

            // A username is shown with an "@" prefix. Without one, the user's name is shown. With
            // no user, the text is left as it was.
            if (_broadcast.user != null && _broadcast.user.username != null) {
                titleNameLogin.setText("@" + _broadcast.user.username);
            } else if (_broadcast.user != null) {
                titleNameLogin.setText(_broadcast.user.name);
            }

            if (_broadcast.ondemand) {
                // Only live starts UserSessionTask.
                _broadcastActions.setViewType(BroadcastActionsFragment.WATCHING_ON_DEMAND);
            } else {
                _broadcastActions.setViewType(BroadcastActionsFragment.WATCHING_LIVE);

                new UserSessionTask().execute();
            }

        }
    }

    //region [Video Listeners]

    @Override
    public boolean onError(IMediaPlayer mediaPlayer, int what, int extra) {
        // Any error detaches the player from the fragment; onPrepared reattaches it for on-demand
        // playback.
        _broadcastActions.setMediaPlayer(null);
        // Only what == -10000 is acted on. Every code returns true, so the player treats the error
        // as handled.
        switch (what) {
            case -10000:
                // The first branch runs only after playback was marked completed and with this
                // exact extra. It reloads the path after the current delay. With extra == -5, the
                // position is saved, playback pauses and the error feedback is shown.
                if (_isCompleted && extra == -541478725) {
                    _videoView.removeCallbacks(_videoReconnect);

                    _videoReconnect = new Runnable() {

                        @Override
                        public void run() {
                            String mVideoPath = _broadcast.streamUrlAndroid.replace("rtsp:", "rtmp:");
                            _videoView.setVideoPath(mVideoPath);
                        }

                    };

                    // With a delay of 3000 the reload runs after 3 s, and the next one after 3.2 s
                    // unless onPrepared resets the delay first.
                    _videoView.postDelayed(_videoReconnect, _reqDelayMills);
                    _reqDelayMills += 200;
                    callFeedback(FullscreenFeedbackFragment.BROADCAST_BUFFERING);
                } else if (extra == -5) {

                    lastPositionReconnect = mediaPlayer.getCurrentPosition();
                    // pausar
                    _videoView.pause();

                    callFeedback(FullscreenFeedbackFragment.BROADCAST_ERROR);
                }
                break;
        }

        return true;
    }

    /**
     * Uses the same growing delay as the error path, but it also seeks to the position saved on
     * error and restarts playback. It always returns false.
     */
    public boolean reconnectOndemand() {
        _videoView.removeCallbacks(_videoReconnect);

        _videoReconnect = new Runnable() {

            @Override
            public void run() {

                String mVideoPath = _broadcast.streamUrlAndroid.replace("rtsp:", "rtmp:");

                _videoView.setVideoPath(mVideoPath);
                _videoView.seekTo(lastPositionReconnect);
                _videoView.start();

            }

        };

        _videoView.postDelayed(_videoReconnect, _reqDelayMills);
        _reqDelayMills += 200;

        return false;
    }

    @Override
    public void onCompletion(IMediaPlayer mediaPlayer) {
        // Playback that isn't live is treated as finished at once, without checking the server.
        if (watchingLive) {
            // The verify task checks the server off the UI thread and its result picks the branch
            // here. A failed check counts as not finished, which leads to the reconnect branch.
            new VerifyBroadcastTask(_broadcast, this) {
                @Override
                protected void onPostExecute(Boolean streamingFinish) {
                    // An open person dialog is closed before the finished or reconnect state is
                    // shown.
                    if (personDialog != null && personDialog.isVisible())
                        personDialog.dismiss();
                    if (streamingFinish) {
                        _isCompleted = true;
                        callFeedback(FullscreenFeedbackFragment.BROADCAST_FINISHED);
                    } else {
                        // A new reconnect task starts only while the static flag is false.
                        // onPrepared sets it true once a reconnect task exists, and the
                        // controller's show() clears it during live playback.
                        if (!ReconnectAsyncTask.enableReconectionOk) {
                            reconnectAsyncTask = (ReconnectAsyncTask) new ReconnectAsyncTask().execute();
                            // trying to reconnect
                        }
                    }
                }
            }.execute();
        } else {
            _isCompleted = true;
            callFeedback(FullscreenFeedbackFragment.BROADCAST_FINISHED);
        }
    }

    @Override
    public boolean onInfo(IMediaPlayer mediaPlayer, int what, int extra) {
        // Buffering shows the loading feedback and its end removes it.
        if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_START) {
            callFeedback(FullscreenFeedbackFragment.BROADCAST_BUFFERING);
        } else if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_END) {
            removeFeedback();
        } else if (what == IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START) {
            // audio rendering started, nothing to do
        } else if (what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            // The first video frame hides the feedback and starts the chat. Five seconds later,
            // the info panel is toggled.
            removeFeedback();
            initChat((RecyclerView) findViewById(R.id.lst_chat_history));
            onChatMessage("");
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // Timer tasks run on a background thread, so the fragment call is posted back
                    // to the UI thread.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (_broadcastActions != null)
                                _broadcastActions.toggleInfoVisibility();
                        }
                    });
                }
            }, 5000);
        }
        return true;
    }

    @Override
    public void onPrepared(IMediaPlayer mediaPlayer) {

        // A successful prepare ends any backoff, so the next reconnect waits the base 3000 ms
        // again.
        _reqDelayMills = REQ_DELAY_MILLS;

        if (_broadcast != null && _broadcast.ondemand) {
            _broadcastActions.setMediaPlayer(_videoView);
        }

        if (watchingLive) {
            if (reconnectAsyncTask != null) {
                ReconnectAsyncTask.enableReconectionOk = true;
                reconnectAsyncTask.checkDialog();
            }
        }

        // The controller draws nothing: only show() acts, clearing the reconnect flag during live
        // playback, and isShowing always reports false.
        _videoView.setMediaController(new IMediaController() {

            @Override
            public void setMediaPlayer(MediaPlayerControl mediaPlayerControl) {

            }

            @Override
            public void show(int timeout) {

            }

            @Override
            public void show() {
                if (watchingLive) {
                    ReconnectAsyncTask.enableReconectionOk = false;
                }
            }

            @Override
            public void hide() {

            }

            @Override
            public boolean isShowing() {
                return false;
            }

            @Override
            public void setEnabled(boolean enabled) {

            }

            @Override
            public void setAnchorView(View view) {

            }
        });
    }

    @Override
    public void onVideoSizeChanged(IMediaPlayer mediaPlayer, int width, int height, int sarNum, int sarDen) {
        // Only a frame wider than it is tall requests landscape. For example, 1280x720 gives
        // landscape, while 720x720 or 720x1280 give portrait. After a landscape request,
        // changeLayout stays true for 4500 ms.
        if (width > height) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            changeLayout = true;
            _handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    changeLayout = false;
                }
            }, 4500);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    //endregion

}
