/*
 * Runs the overlay controls on a broadcast screen: the chat box, the like and settings buttons,
 * and playback controls for on-demand video. It also shows or hides views that belong to the host
 * activity. onCreateView must run first, because setViewType, setMediaPlayer and
 * showContainerSendChat all use the inflated view. setMediaPlayer wires the seek bar and
 * play/pause button, then starts a background thread that polls the VideoView once a second and
 * posts label updates through the main-looper handler. showContainerSendChat opens the keyboard
 * and then starts a polling loop on that handler, which hides or restores host buttons depending
 * on whether the keyboard is open.
 */
package br.com.seldato.lynxly.presentation.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.interfaces.CameraActionsListener;
import br.com.seldato.lynxly.interfaces.ChatActionsListener;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.models.BroadcastModel;
import br.com.seldato.lynxly.presentation.activities.BroadcastActivity;
import br.com.seldato.lynxly.presentation.activities.StreamActivity;
import br.com.seldato.lynxly.presentation.activities.ViewerActivity;
import br.com.seldato.lynxly.presentation.dialogs.PersonProfileDialog;
import br.com.seldato.lynxly.utils.Dispositivo;

import com.pili.pldroid.player.widget.VideoView;

public class BroadcastActionsFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private static final String TAG = "BroadcastActions";

    /**
     * View-type values read by setupView and fillInfo; the field below defaults to on-demand
     * viewing until setViewType is called.
     */
    public static final int BROADCASTING = 0;
    public static final int WATCHING_LIVE = 1;
    public static final int WATCHING_ON_DEMAND = 2;

    private View _view;
    private int _viewType = WATCHING_ON_DEMAND;

    private ImageButton _btnLike, _btnSend;
    private BroadcastModel _broadcast;
    private CameraActionsListener _cameraListener;
    private ChatActionsListener _chatListener;
    /**
     * Background threads post their UI updates through this main-looper handler, and it also
     * carries the recurring keyboard poll, so clearing its queue stops that poll.
     */
    public Handler _handler = new Handler(Looper.getMainLooper());
    private EditText _inputChat;
    private LinearLayout _containerPlaybackControls;
    public LinearLayout _containerSendChat;
    private Runnable _statusCatcherTask;
    private VideoView _videoView;
    private TextView _lblVideoDuration, _lblVideoTime;
    private SeekBar _seekBarVideo;
    private ToggleButton _btnPlayPause;
    /**
     * _updaterIsRunning stops a second poller thread from starting; _updateSeekBar is false while
     * the user drags the thumb, so the poller does not overwrite the dragged position.
     */
    private boolean _updaterIsRunning = false, _updateSeekBar = true;
    private ImageView imgBtnLike;
    private ImageView imgBtnsConfig;
    /**
     * Value returned by Dispositivo.checkConfigKeyboard when the view is created, later handed
     * back to Dispositivo.keyBoardOpen for each keyboard check.
     */
    private int screenSize;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.fragment_broadcast_actions, container, false);
        _broadcast = ApplicationModel.getInstance().getCurrentBroadcast();

        imgBtnsConfig = (ImageView) _view.findViewById(R.id.btn_config_ondemand);
        imgBtnsConfig.setOnClickListener(this);

        imgBtnLike = (ImageView) _view.findViewById(R.id.btn_like_stream);
        imgBtnLike.setOnClickListener(this);

        _inputChat = (EditText) _view.findViewById(R.id._input_chat);
        _containerSendChat = (LinearLayout) _view.findViewById(R.id.container_send_chat);
        _btnSend = (ImageButton) _view.findViewById(R.id.btn_send);
        _btnSend.setOnClickListener(this);

        _containerPlaybackControls = (LinearLayout) _view.findViewById(R.id.container_playback_controls);

        _statusCatcherTask = new Runnable() {
            public void run() {
                requestBroadcastStatus();
            }
        };

        screenSize = Dispositivo.checkConfigKeyboard(getActivity());

        // These calls come after the view lookups because setupView touches
        // _containerPlaybackControls, and they read host views by id, so the host layout must
        // already be inflated.
        setupView();
        setLikeButtonFragmentStatus();
        fillInfo();

        return _view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result code of 1 marks the report button as selected; any other result code clears it.
        setReportButtonStatus(resultCode == 1);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        _chatListener = null;
        _cameraListener = null;
        // Drops a pending status task and the keyboard poll so they cannot run after the host is
        // gone.
        _handler.removeCallbacks(_statusCatcherTask);
        _handler.removeMessages(0);

    }


    @Override
    public void onResume() {
        super.onResume();
        // Restarts the progress poller when the screen returns; this does nothing if a poller is
        // still running, and a new poller ends at once when no video is set or nothing is playing.
        startControlsUpdate();
    }

    @Override
    public void onClick(View v) {
        v.startAnimation(AnimationUtils.loadAnimation(ApplicationModel.getInstance().getCurrentActivity(), R.anim.click_image_button));
        switch (v.getId()) {
            case R.id.btn_send:
                // Sends only when a chat listener is attached and the box is non-empty; the text
                // is trimmed before it is sent and the box is cleared afterwards.
                if(_chatListener != null && _inputChat.getText().length() > 0) {
                    String message = _inputChat.getText().toString().trim();
                    _chatListener.onChatMessage(message);
                    _inputChat.setText("");
                }
                break;
            case R.id.btn_play_pause:
                // The toggle follows the player's actual state, not the button's own checked
                // state; starting playback restarts the poller, because the poller thread exits
                // whenever playback stops.
                if (_videoView != null) {
                    if (_videoView.isPlaying()) {
                        _videoView.pause();
                        _btnPlayPause.setChecked(false);
                    } else {
                        _videoView.start();
                        startControlsUpdate();
                        _btnPlayPause.setChecked(true);
                    }
                }
                break;
            case R.id.btn_like_stream:
                ((StreamActivity) getActivity()).animationOneUp(imgBtnLike);
                // The bounce animation plays on every tap, but the like task is only started when
                // the broadcast is not already liked; this branch needs the host to be a
                // StreamActivity.
                if (!this._broadcast.isLiked()) {
                    ((StreamActivity) getActivity()).new LikeTask(this._broadcast).execute();
                }
                break;
            case R.id.btn_config_ondemand:
                // The settings panel lives in the host activity's layout; each tap flips it
                // between GONE and VISIBLE, and ViewerActivity animates the buttons in or hides
                // them.
                if(getActivity().findViewById(R.id.linear_layout_btns_config_ondemand).getVisibility() == View.GONE){
                    getActivity().findViewById(R.id.linear_layout_btns_config_ondemand).setVisibility(View.VISIBLE);
                    ((ViewerActivity) getActivity()).loadViewsAnimations();
                } else {
                    getActivity().findViewById(R.id.linear_layout_btns_config_ondemand).setVisibility(View.GONE);
                    ((ViewerActivity) getActivity()).hideButtonsConfig();
                }
                break;
            case R.id.img_person_avatar:
                callPersonPopup();
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        _updateSeekBar = false;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The seek bar's max is set to the duration in milliseconds, so its progress value can be
        // passed straight to seekTo as a millisecond position.
        if (_videoView != null)
            _videoView.seekTo(seekBar.getProgress());
        _updateSeekBar = true;
    }

    /**
     * Runs on its own thread. Each second it reads the duration and position, updates the seek bar
     * if the user is not dragging it, and posts the formatted times to the main thread.
     */
    private class PlaybackControlUpdater implements Runnable {

        @Override
        public void run() {
            // The condition is checked again on every pass, so the loop ends as soon as playback
            // pauses or the video view is cleared.
            while (_videoView != null && _videoView.isPlaying()) {
                try {
                    Thread.sleep(1000);
                    Long totalTime = _videoView.getDuration();
                    Long currentTime = _videoView.getCurrentPosition();

                    if (_updateSeekBar) {
                        _seekBarVideo.setMax(totalTime.intValue());
                        _seekBarVideo.setProgress(currentTime.intValue());
                    } else {
                        // While the user is dragging, the time label shows the thumb's position
                        // instead of the player's.
                        currentTime = (long) _seekBarVideo.getProgress();
                    }

                    final String strTotalTime = getTimeString(totalTime);
                    final String strCurrentTime = getTimeString(currentTime);

                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            _lblVideoDuration.setText(strTotalTime);
                            _lblVideoTime.setText(strCurrentTime);
                        }
                    });

                    // The loop stops once both labels read the same, meaning playback is within
                    // the last second, for example 00:42 of 00:42.
                    if (strTotalTime.equals(strCurrentTime))
                        break;
                } catch (Exception e) {
                    // Any failure, such as an interrupted sleep or a failing player call, ends the
                    // thread; the flag is reset so the next startControlsUpdate can start a fresh
                    // poller.
                    _updaterIsRunning = false;
                    return;
                }
            }
            _updaterIsRunning = false;
        }
    }

    /**
     * fillInfo reads the current broadcast from ApplicationModel again, so the field ends up
     * holding that value rather than this argument.
     */
    public void setBroadcast(BroadcastModel broadcast) {
        _broadcast = broadcast;
        fillInfo();
    }

    public void setCameraListener(CameraActionsListener cameraListener) {
        _cameraListener = cameraListener;
    }

    public CameraActionsListener getCameraListener() {
        return _cameraListener;
    }

    public void setChatListener(ChatActionsListener chatListener) {
        _chatListener = chatListener;
    }

    /**
     * Can be called before the view exists: setupView does nothing while _view is null, and
     * onCreateView applies the stored type later.
     */
    public void setViewType(int viewType) {
        _viewType = viewType;
        setupView();

    }

    /**
     * Works on both the fragment's playback container and host views looked up by id, so the
     * fragment must be attached to its host when this runs.
     */
    private void setupView() {
        if (_view != null) {
            switch (_viewType) {
                case BROADCASTING:
                    // There is no null check in this branch, so a broadcasting host must contain
                    // btn_config_live.
                    getActivity().findViewById(R.id.btn_config_live).setVisibility(View.VISIBLE);

                    _containerPlaybackControls.setVisibility(View.GONE);

                    break;
                case WATCHING_LIVE:
                    // This static flag is read later by showContainerSendChat and
                    // checkKeyboardOpen to decide whether the host's controls belong to a
                    // ViewerActivity or a BroadcastActivity.
                    StreamActivity.watchingLive = true;

                    getActivity().findViewById(R.id.btn_like_watching_live).setVisibility(View.VISIBLE);
                    getActivity().findViewById(R.id.txt_date_ondemand).setVisibility(View.GONE);
                    ((TextView) getActivity().findViewById(R.id.txt_live)).setText(getString(R.string.live));
                    getActivity().findViewById(R.id.txt_live).setBackgroundColor(Color.parseColor("#b3433e"));

                    _containerPlaybackControls.setVisibility(View.GONE);

                    break;
                case WATCHING_ON_DEMAND:
                    StreamActivity.watchingLive = false;

                    // The live-only buttons are hidden only when the host layout has the live like
                    // button; otherwise both lookups are skipped.
                    if (getActivity().findViewById(R.id.btn_like_watching_live) != null ) {
                        getActivity().findViewById(R.id.btn_like_watching_live).setVisibility(View.GONE);
                        getActivity().findViewById(R.id.btn_config_live).setVisibility(View.GONE);
                    }

                    _containerPlaybackControls.setVisibility(View.VISIBLE);


                    break;
            }
        }
    }

    /**
     * The report state is only shown to viewers; while broadcasting, only the viewer count is
     * passed on.
     */
    private void fillInfo() {
        _broadcast = ApplicationModel.getInstance().getCurrentBroadcast();

        if (_broadcast != null && _view != null) {
            setViewersCount(_broadcast.views);
            if (_viewType != BROADCASTING) {
                setReportButtonStatus(_broadcast.isReported());
            }
        }
    }

    private void setViewersCount(int viewersCount) {
    }

    public void setLikeButtonFragmentStatus() {
    }

    private void setReportButtonStatus(boolean isReported) {
        // The report button belongs to the host activity; if the host has none, the call does
        // nothing.
        View btnReport = getActivity().findViewById(R.id.btn_report);
        if (btnReport != null) {
            btnReport.setSelected(isReported);
        }
    }

    private void callPersonPopup() {
        PersonProfileDialog personDialog = new PersonProfileDialog();
        // Shows the profile of the broadcast's user, so _broadcast must be set when the avatar is
        // tapped.
        personDialog.setPerson(_broadcast.user);
        personDialog.show(ApplicationModel.getInstance().getCurrentActivity().getSupportFragmentManager(), "PersonDialog");
    }

    private void checkInfoVisibility() {
    }

    public void hideInfo() {
    }

    public void showInfo() {
    }

    public void toggleInfoVisibility() {
    }

    private void requestBroadcastStatus() {
        if (_broadcast != null && _view != null) {
            // The worker thread only posts checkInfoVisibility to the main thread; any exception
            // thrown while posting is printed and then ignored.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        _handler.post(new Runnable() {
                            @Override
                            public void run() {
                                checkInfoVisibility();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            t.start();
        }
    }

    /**
     * For example, 3,725,000 ms gives 1 h, 2 min and 5 s, formatted as "01:02:05"; 65,000 ms has
     * no hours and gives "01:05".
     */
    private String getTimeString(long millis) {
        StringBuffer buf = new StringBuffer();

        int hours = (int) (millis / (1000 * 60 * 60));
        int minutes = (int) ((millis % (1000 * 60 * 60)) / (1000 * 60));
        int seconds = (int) (((millis % (1000 * 60 * 60)) % (1000 * 60)) / 1000);

        if (hours > 0)
            buf.append(String.format("%02d", hours)).append(":");

        buf
                .append(String.format("%02d", minutes))
                .append(":")
                .append(String.format("%02d", seconds));

        return buf.toString();
    }

    private void startControlsUpdate() {
        if (!_updaterIsRunning) {
            // The flag is set on the calling thread before the new thread starts, so a second call
            // made right after this one sees it and does not start another poller.
            _updaterIsRunning = true;
            new Thread(new PlaybackControlUpdater()).start();
        }
    }

    /**
     * Needs the view from onCreateView, since the controls are looked up in _view; passing null
     * only clears the field and leaves the controls untouched.
     */
    public void setMediaPlayer(VideoView mediaPlayer) {
        _videoView = mediaPlayer;
        if (_videoView != null) {
            _btnPlayPause = (ToggleButton) _view.findViewById(R.id.btn_play_pause);
            _btnPlayPause.setOnClickListener(this);
            _lblVideoDuration = (TextView) _view.findViewById(R.id.txt_video_duration);
            _lblVideoTime = (TextView) _view.findViewById(R.id.txt_video_time);
            _seekBarVideo = (SeekBar) _view.findViewById(R.id.video_seek_bar);
            int whiteColor = getResources().getColor(R.color.white);
            _seekBarVideo.getThumb().setColorFilter(whiteColor, PorterDuff.Mode.SRC_IN);
            _seekBarVideo.setOnSeekBarChangeListener(this);
            startControlsUpdate();
        }
    }

    public void showContainerSendChat() {
        _broadcast = ApplicationModel.getInstance().getCurrentBroadcast();
        _containerSendChat.setVisibility(View.VISIBLE);

        // Hides host buttons that would clash with the chat box: on-demand and live-viewing modes
        // use ViewerActivity fields, and broadcasting uses BroadcastActivity fields.
        if(_broadcast.ondemand){
            _containerPlaybackControls.setVisibility(View.GONE);
            ((ViewerActivity) getActivity())._btnOpenChat.setVisibility(View.GONE);
        } else {
            if(StreamActivity.watchingLive){
                ((ViewerActivity) getActivity())._btnOpenChat.setVisibility(View.GONE);
                ((ViewerActivity) getActivity()).btnLikeWatchingLive.setVisibility(View.GONE);
                ((ViewerActivity) getActivity()).btnConfigOndemand.setVisibility(View.GONE);

            } else {
                ((BroadcastActivity)getActivity())._btnOpenChat.setVisibility(View.GONE);
                ((BroadcastActivity)getActivity())._btnConfigLive.setVisibility(View.GONE);
            }

        }

        // Show the keyboard, then start polling its state
        _handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The keyboard is requested 800 ms after the chat box appears, and polling starts
                // 800 ms after that, so the first check runs about 1.6 s after the call.
                Dispositivo.showSoftKeyBoard(_inputChat);
                _handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkKeyboardOpen();
                    }
                }, 800);
            }
        }, 800);

    }

    public void hideContainerSendChat() {
        _containerSendChat.setVisibility(View.GONE);

        // Playback controls come back only for on-demand broadcasts, because only on-demand mode
        // hid them in showContainerSendChat.
        if(_broadcast.ondemand) {
            _containerPlaybackControls.setVisibility(View.VISIBLE);
        }
        // Posted runnables are queued as messages with code 0, so this stops the recurring
        // keyboard poll and also drops any other runnable still waiting on the handler.
        _handler.removeMessages(0);

    }

    /**
     * While the keyboard is open, the host buttons that sit over the chat box are hidden; once it
     * closes, they are shown again. The host type is chosen the same way as in
     * showContainerSendChat.
     */
    public void checkKeyboardOpen(){
        _handler.post(new Runnable() {
            @Override
            public void run() {

                if (Dispositivo.keyBoardOpen(getActivity(), screenSize)) {
                    if(_broadcast.ondemand)
                        ((ViewerActivity)getActivity())._btnOpenChat.setVisibility(View.GONE);
                    else{
                        if(StreamActivity.watchingLive){
                            ((ViewerActivity)getActivity())._btnOpenChat.setVisibility(View.GONE);
                            ((ViewerActivity)getActivity()).btnLikeWatchingLive.setVisibility(View.GONE);
                            ((ViewerActivity)getActivity()).btnConfigOndemand.setVisibility(View.GONE);
                        }
                        else {
                            ((BroadcastActivity) getActivity())._btnOpenChat.setVisibility(View.GONE);
                            ((BroadcastActivity) getActivity())._btnConfigLive.setVisibility(View.GONE);
                        }
                    }
                } else {
                    if(_broadcast.ondemand)
                        ((ViewerActivity)getActivity())._btnOpenChat.setVisibility(View.VISIBLE);
                    else{
                        if(StreamActivity.watchingLive){
                            ((ViewerActivity)getActivity())._btnOpenChat.setVisibility(View.VISIBLE);
                            ((ViewerActivity)getActivity()).btnLikeWatchingLive.setVisibility(View.VISIBLE);
                            ((ViewerActivity)getActivity()).btnConfigOndemand.setVisibility(View.VISIBLE);
                        }
                        else {
                            ((BroadcastActivity) getActivity())._btnOpenChat.setVisibility(View.VISIBLE);
                            ((BroadcastActivity) getActivity())._btnConfigLive.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // The runnable schedules itself again every 2000 ms, so the poll keeps running
                // until its messages are removed from the handler.
                _handler.postDelayed(this, 2000);
            }
        });
    }
}
