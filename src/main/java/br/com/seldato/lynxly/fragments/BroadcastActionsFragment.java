/*
 * Drives the control overlay of a broadcast screen in one of three modes, which decide which
 * button groups, chat box and playback controls are visible. setBroadcast fills title, avatar,
 * place and counts, and showInfo starts a like/viewer count poll. The poll runs on a worker
 * thread, posts results to the main-thread handler and re-arms itself while the info grid is
 * visible and the stream is not on demand. setMediaPlayer wires the playback controls, and a
 * worker loop refreshes them once a second while the video plays. Clicks go to the camera and chat
 * listeners, which onDetach clears.
 */
package br.com.seldato.lynxly.fragments;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.components.LynxEditText;
import br.com.seldato.lynxly.components.LynxTextView;
import br.com.seldato.lynxly.dialogs.PersonProfileDialog;
import br.com.seldato.lynxly.dialogs.ReportDialog;
import br.com.seldato.lynxly.interfaces.CameraActionsListener;
import br.com.seldato.lynxly.interfaces.ChatActionsListener;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.models.BroadcastModel;

import com.github.siyamed.shapeimageview.mask.PorterShapeImageView;
import com.pili.pldroid.player.widget.VideoView;
import com.squareup.picasso.Picasso;

import java.util.Map;

public class BroadcastActionsFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Mode values read by setupView and fillInfo; any other value leaves the visibility of every
     * group unchanged.
     */
    public static final int BROADCASTING = 0;
    public static final int WATCHING_LIVE = 1;
    public static final int WATCHING_ON_DEMAND = 2;

    /**
     * Passed to setTargetFragment so the report dialog can return its result to onActivityResult.
     */
    private static final int REPORT_REQUEST_CODE = 100;

    private static final String TAG = "BroadcastActions";
    private View _view;
    private LinearLayout _gridInfo;
    private BroadcastModel _broadcast;
    private PorterShapeImageView _personAvatar;
    private LynxTextView _lblTitle;
    private LynxTextView _lblLocale;
    private LynxTextView _lblLikes;
    private LynxTextView _lblOnlineUsers;
    private ImageButton _btnLike;
    private ImageButton _btnReport;
    private ImageButton _btnShare;
    private ImageButton _btnSend;
    private ImageButton _btnChangeCamera;
    private ImageButton _btnFlashLight;
    private LynxEditText _inputChat;
    private LinearLayout _containerSendChat;

    private ViewGroup _viewerActions;
    private ViewGroup _broadcasterActions;

    private ToggleButton _btnPlayPause;
    private LynxTextView _lblVideoDuration;
    private LynxTextView _lblVideoTime;
    private LinearLayout _containerPlaybackControls;
    private SeekBar _seekBarVideo;

    /**
     * Stays on demand until setViewType is called.
     */
    private int _viewType = WATCHING_ON_DEMAND; //0 is broadcaster, 1 is viewer live, and 2 is viewer video

    /**
     * Bound to the main looper so worker threads can post UI updates through it.
     */
    private Handler _handler = new Handler(Looper.getMainLooper());
    private Runnable _statusCatcherTask;
    private Runnable _scheduleToggle;

    private ChatActionsListener _chatListener;
    private CameraActionsListener _cameraListener;

    /**
     * Set by startControlsUpdate and reset when the updater loop ends, so at most one updater
     * thread is started at a time.
     */
    private boolean _updaterIsRunning = false;
    /**
     * False while the user drags the seek bar, so the updater does not move the thumb under their
     * finger.
     */
    private boolean _updateSeekBar = true;
    private VideoView _videoView;

    public BroadcastActionsFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, as the fragment manager attaches the returned view
        // itself.
        _view = inflater.inflate(R.layout.fragment_broadcast_actions, container, false);

        _gridInfo = (LinearLayout) _view.findViewById(R.id.grid_info);
        _viewerActions = (ViewGroup) _view.findViewById(R.id.viewer_actions);
        _broadcasterActions = (ViewGroup)_view.findViewById(R.id.broadcaster_actions);

        //init components
        _personAvatar = (PorterShapeImageView) _view.findViewById(R.id.img_person_avatar);
        _personAvatar.setOnClickListener(this);
        _lblTitle = (LynxTextView) _view.findViewById(R.id.txt_title);
        _lblLocale = (LynxTextView) _view.findViewById(R.id.txt_locale);
        _lblLikes = (LynxTextView) _view.findViewById(R.id.lbl_likes);
        _lblOnlineUsers = (LynxTextView) _view.findViewById(R.id.lbl_online_users);
        _btnChangeCamera = (ImageButton) _view.findViewById(R.id.btn_change_camera);
        _btnChangeCamera.setOnClickListener(this);
        _btnFlashLight = (ImageButton) _view.findViewById(R.id.btn_flash_light);
        _btnFlashLight.setOnClickListener(this);
        _btnLike = (ImageButton) _view.findViewById(R.id.btn_like);
        _btnLike.setOnClickListener(this);
        _btnReport = (ImageButton) _view.findViewById(R.id.btn_report);
        _btnReport.setOnClickListener(this);
        _btnShare = (ImageButton) _view.findViewById(R.id.btn_share);
        _btnShare.setOnClickListener(this);
        _inputChat = (LynxEditText) _view.findViewById(R.id.input_chat);
        _containerSendChat = (LinearLayout) _view.findViewById(R.id.container_send_chat);
        _btnSend = (ImageButton) _view.findViewById(R.id.btn_send);
        _btnSend.setOnClickListener(this);
        _containerPlaybackControls = (LinearLayout) _view.findViewById(R.id.container_playback_controls);

        //init task that checks broadcast status
        _statusCatcherTask = new Runnable() {
            @Override
            public void run() {
                requestBroadcastStatus();
            }
        };

        //init runnable that toggles the visibility when it is called
        _scheduleToggle = new Runnable() {
            @Override
            public void run() {
                toggleInfoVisibility();
            }
        };

        // setViewType and setBroadcast skip view work while _view is null, so both are replayed
        // here once the view exists.
        setupView();

        fillInfo();

        return _view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any activity result updates the report icon: resultCode 1 shows it as reported, any
        // other value as not reported.
        setReportButtonStatus(resultCode == 1);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        _chatListener = null;
        _cameraListener = null;
        // Stops the status polling chain and a pending toggle, which would restart it, so neither
        // keeps running after detach.
        _handler.removeCallbacks(_statusCatcherTask);
        _handler.removeCallbacks(_scheduleToggle);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the updater on resume; it ends at once if there is no video or it is not
        // playing.
        startControlsUpdate();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_person_avatar:
                callPersonPopup();
                break;

            case R.id.btn_flash_light:
                if ( _cameraListener != null) _cameraListener.onToggleLights();
                break;

            case R.id.btn_change_camera:
                if ( _cameraListener != null) _cameraListener.onChangeCamera();
                break;

            case R.id.btn_like:
                // Only sends a like when the broadcast is not already liked; there is no unlike
                // path here.
                if(!_broadcast.isLiked()) new LikeTask().execute();
                break;

            case R.id.btn_report:
                // An already reported broadcast does not open the dialog again.
                if(!_broadcast.isReported()) {
                    callReportDialog();
                }
                break;

            case R.id.btn_share:
                share();
                break;

            case R.id.btn_send:
                if ( _chatListener !=  null ) {
                    if (_inputChat.getText().length() > 0) {
                        String message = _inputChat.getText().toString().trim();
                        _chatListener.onChatMessage(message);
                        // The box is cleared only after the message has been handed to the
                        // listener.
                        _inputChat.setText("");
                    }
                }
                break;

            // This button gets this listener only in setMediaPlayer.
            case R.id.btn_play_pause:
                if (_videoView != null) {
                    if( _videoView.isPlaying() ) {
                        _videoView.pause();
                        _btnPlayPause.setChecked(false);
                    }else{
                        _videoView.start();
                        // The updater loop ended when playback paused, so it must be restarted
                        // after start.
                        startControlsUpdate();
                        _btnPlayPause.setChecked(true);
                    }

                }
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
        // Progress is in milliseconds because the updater sets the max to the video duration.
        if (_videoView != null) _videoView.seekTo(seekBar.getProgress());
        _updateSeekBar = true;
    }

    public void hideInfo(){

        // Cancels a pending toggle so it cannot show the grid again right after this hide.
        _handler.removeCallbacks(_scheduleToggle);
        _gridInfo.setVisibility(View.GONE);
    }

    public void showInfo(){
        _handler.removeCallbacks(_scheduleToggle);
        _gridInfo.setVisibility(View.VISIBLE);
        // Showing the grid fetches counts at once, which also restarts the 5000 ms poll chain.
        requestBroadcastStatus();
    }

    /**
     * Replaces any pending toggle, so only the latest delay (in ms) takes effect.
     */
    public void scheduleVisibilityToggle(long time){
        _handler.removeCallbacks(_scheduleToggle);
        _handler.postDelayed(_scheduleToggle, time);
    }

    private void share() {
        try {
            String intentMessage = getString(R.string.on_demand_share_msg);

            // On-demand text is the default; a live stream instead gets the broadcaster's name
            // followed by the live-now text.
            if(!_broadcast.getIsOnDemand()) {
                intentMessage = _broadcast.getBroadcaster().getName() + " " + getString(R.string.live_now);
            }

            // The link is the web path resource, then the broadcast path resource, then the
            // broadcast id.
            intentMessage += " \n " + getString(R.string.web_path) + getString(R.string.web_path_broadcast) +  _broadcast.getIdString();

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, intentMessage);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.send_to)));
        } catch (Exception e) {
            e.printStackTrace();
            Application.showToast(R.string.error_sharing);
        }
    }

    private void callReportDialog(){
        ReportDialog report = new ReportDialog();
        report.setBroadcast(_broadcast);
        // The target fragment lets the dialog's result reach this fragment's onActivityResult.
        report.setTargetFragment(this, REPORT_REQUEST_CODE);
        report.show(getActivity().getSupportFragmentManager(), "ReportDialog");
    }

    public void toggleInfoVisibility() {
        if(_gridInfo != null) {
            if (_gridInfo.getVisibility() == View.VISIBLE) hideInfo();
            else showInfo();
        }
    }

    /**
     * Broadcaster: camera actions and chat. Live viewer: viewer actions, share and chat. On-demand
     * viewer: viewer actions, share and playback controls without chat.
     */
    private void setupView() {
        if (_view != null) {
            switch (_viewType) {
                case BROADCASTING:
                    _viewerActions.setVisibility(View.GONE);
                    _btnShare.setVisibility(View.GONE);
                    _broadcasterActions.setVisibility(View.VISIBLE);
                    _containerSendChat.setVisibility(View.VISIBLE);
                    _containerPlaybackControls.setVisibility(View.GONE);
                    _lblOnlineUsers.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_users_small, 0, 0, 0);
                    break;
                case WATCHING_LIVE:
                    _viewerActions.setVisibility(View.VISIBLE);
                    _btnShare.setVisibility(View.VISIBLE);
                    _broadcasterActions.setVisibility(View.GONE);
                    _containerSendChat.setVisibility(View.VISIBLE);
                    _containerPlaybackControls.setVisibility(View.GONE);
                    _lblOnlineUsers.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_users_small, 0, 0, 0);
                    break;
                case WATCHING_ON_DEMAND:
                    _viewerActions.setVisibility(View.VISIBLE);
                    _btnShare.setVisibility(View.VISIBLE);
                    _broadcasterActions.setVisibility(View.GONE);
                    _containerSendChat.setVisibility(View.GONE);
                    _containerPlaybackControls.setVisibility(View.VISIBLE);
                    // On demand the count label gets an eye icon instead of the users icon used
                    // for both live modes.
                    _lblOnlineUsers.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_eye_white, 0, 0, 0);
                    break;
            }
        }
    }

    private void fillInfo() {
        if (_broadcast != null && _view != null) {

            _lblTitle.setText(_broadcast.getTitle());
            // An empty avatar URL skips loading and keeps the layout's image; a failed load shows
            // the default avatar.
            if( !_broadcast.getBroadcaster().getAvatarUrl().equals("") ) {
                Picasso.with(Application.getContext()).load(_broadcast.getBroadcaster().getAvatarUrl())
                        .error(R.drawable.ic_user_avatar_default)
                        .into(_personAvatar);
            }

            _lblLocale.setText(_broadcast.getLocation());

            setLikesCount(_broadcast.getLikesCount());
            setViewersCount(_broadcast.getViewsCount());

            // Like and report state is drawn only for viewers, since the broadcaster mode hides
            // the viewer actions.
            if( _viewType != BROADCASTING) {
                setLikeButtonStatus(_broadcast.isLiked());
                setReportButtonStatus(_broadcast.isReported());
            }
        }
    }

    private void setViewersCount(int viewersCount) {
        _lblOnlineUsers.setText(String.valueOf(viewersCount));
    }

    private void setLikesCount(int likesCount){
        _lblLikes.setText(String.valueOf(likesCount));
    }

    private void setLikeButtonStatus(boolean like){
        if(like) _btnLike.setImageResource(R.drawable.ic_hexagono_heart_on);
        else _btnLike.setImageResource(R.drawable.ic_hexagono_heart_off);
    }

    private void setReportButtonStatus(boolean reported){
        if(reported) _btnReport.setImageResource(R.drawable.ic_report_on);
        else _btnReport.setImageResource(R.drawable.ic_report_off);
    }

    private void callPersonPopup(){
        PersonProfileDialog personDialog = new PersonProfileDialog();
        personDialog.setPerson(_broadcast.getBroadcaster());
        personDialog.show(ApplicationModel.getInstance().getCurrentActivity().getSupportFragmentManager(), "PersonDialog");
    }

    /**
     * Schedules the next status poll 5000 ms out, but only while the info grid is visible and the
     * stream is not on demand. Removing first keeps at most one poll pending. Once the grid is
     * hidden, or the fragment detached, the chain stops at the next result.
     */
    private void checkInfoVisibility(){
        // verifica se esta visivel e se nao esta em modo video
        if(isAdded() && _gridInfo.getVisibility() == View.VISIBLE && _viewType != WATCHING_ON_DEMAND ){
            _handler.removeCallbacks(_statusCatcherTask);
            _handler.postDelayed(_statusCatcherTask, 5000);
        }
    }

    /**
     * The network call runs on a new thread, and the labels are set on the main thread through
     * _handler. If the call throws, nothing is posted, so checkInfoVisibility is not reached and
     * the poll chain stops.
     */
    private void requestBroadcastStatus(){
        if(_broadcast != null && _view!= null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final Map<String, Integer> countStatus = _broadcast.getLikesAndViewsCount();
                        _handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The map is read with the keys "likes" and "viewers".
                                setLikesCount(countStatus.get("likes"));
                                setViewersCount(countStatus.get("viewers"));
                                checkInfoVisibility();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }
            }).start();
        }
    }

    /**
     * Formats milliseconds as mm:ss, prefixed with hh: only when at least one hour. For example,
     * 3725000 ms gives 1 hour and a 125000 ms remainder, which is 2 minutes and 5 seconds, so
     * "01:02:05"; 65000 ms gives "01:05".
     */
    private String getTimeString(long millis) {
        StringBuffer buf = new StringBuffer();

        int hours = (int) (millis / (1000 * 60 * 60));
        int minutes = (int) ((millis % (1000 * 60 * 60)) / (1000 * 60));
        int seconds = (int) (((millis % (1000 * 60 * 60)) % (1000 * 60)) / 1000);

        if (hours > 0) {
            buf
                    .append(String.format("%02d", hours))
                    .append(":");
        }

        buf
                .append(String.format("%02d", minutes))
                .append(":")
                .append(String.format("%02d", seconds));

        return buf.toString();
    }

    private void startControlsUpdate(){
        // Skips launching when a loop is already running, so repeated calls from onResume, play
        // and setMediaPlayer start one thread.
        if(!_updaterIsRunning){
            _updaterIsRunning = true;
            new Thread(new PlaybackControlUpdater()).start();
        }
    }

    /**
     * May be called before the view exists; fillInfo then waits for onCreateView.
     */
    public void setBroadcast(BroadcastModel broadcast) {
        _broadcast = broadcast;
        fillInfo();
    }

    public void setBtnFlashVisibility(final boolean visible){
        // Posted to the main handler so callers on other threads change the button on the UI
        // thread.
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (visible) _btnFlashLight.setVisibility(View.VISIBLE);
                else _btnFlashLight.setVisibility(View.GONE);
            }
        });
    }

    public void setFlashEnable(final boolean enable){
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (enable) _btnFlashLight.setImageResource(R.drawable.ic_flash_on);
                else _btnFlashLight.setImageResource(R.drawable.ic_flash_off);
            }
        });
    }

    public void setCameraListener(CameraActionsListener cameraListener) {
        this._cameraListener = cameraListener;
    }

    public void setChatListener(ChatActionsListener chatListener) {
        this._chatListener = chatListener;
    }

    /**
     * Can be called before onCreateView; setupView then runs again from there.
     */
    public void setViewType(int viewType){
        _viewType = viewType;
        setupView();
    }

    /**
     * Reads views from _view, so it must be called after onCreateView. A null player leaves the
     * playback controls unwired.
     */
    public void setMediaPlayer(VideoView mediaPlayer) {
        _videoView = mediaPlayer;

        if (_videoView != null) {
            _btnPlayPause = (ToggleButton) _view.findViewById(R.id.btn_play_pause);
            _btnPlayPause.setOnClickListener(this);

            _lblVideoDuration = (LynxTextView) _view.findViewById(R.id.txt_video_duration);
            _lblVideoTime = (LynxTextView) _view.findViewById(R.id.txt_video_time);
            _seekBarVideo = (SeekBar) _view.findViewById(R.id.video_seek_bar);
            int whiteColor = getResources().getColor(R.color.white);
            // Tints the seek bar thumb white with SRC_IN, keeping the thumb's shape.
            _seekBarVideo.getThumb().setColorFilter(whiteColor, PorterDuff.Mode.SRC_IN);
            _seekBarVideo.setOnSeekBarChangeListener(this);

            startControlsUpdate();
        }
    }

    /**
     * Calls likeIt off the main thread and stores its result with setLiked. On an exception the
     * task cancels itself, so onCancelled shows a connection error instead of onPostExecute
     * updating the icon.
     */
    private class LikeTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params){
            try {
                _broadcast.setLiked(_broadcast.likeIt());
            }catch (Exception e){
                e.printStackTrace();
                cancel(true);
            }

            return _broadcast.isLiked();
        }

        @Override
        protected void onPostExecute(Boolean like) {
            setLikeButtonStatus(like);
        }

        @Override
        protected void onCancelled(){
            Application.showToast(R.string.connection_error);
        }
    }

    /**
     * Loops while the player exists and plays, updating the seek bar and the time labels once a
     * second.
     */
    private class PlaybackControlUpdater implements Runnable{

        @Override
        public void run() {
            while (_videoView != null && _videoView.isPlaying()){
                try{
                    // Sleeps first, so the first refresh comes one second after the loop starts.
                    Thread.sleep(1000);
                    final Long totalTime = _videoView.getDuration();
                    Long currentTime = _videoView.getCurrentPosition();

                    if(_updateSeekBar){
                        // Max and progress both hold milliseconds, so dragging maps straight to a
                        // seek position.
                        _seekBarVideo.setMax(totalTime.intValue());
                        _seekBarVideo.setProgress(currentTime.intValue());
                    }else{
                        // While dragging, the time label follows the thumb instead of the player
                        // position.
                        currentTime = (long)_seekBarVideo.getProgress();
                    }

                    final String strTotalTime = getTimeString(totalTime);
                    final String strCurrentTime = getTimeString(currentTime);

                    // Labels are set on the main thread through the handler.
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            _lblVideoDuration.setText(strTotalTime);
                            _lblVideoTime.setText(strCurrentTime);
                        }
                    });

                    // Ends the loop when the position matches the duration to the second, e.g.
                    // both "03:15".
                    if( strTotalTime.equals(strCurrentTime) ) break;
                } catch (Exception e) {
                    // Any exception, including an interrupt during sleep, ends the loop.
                    break;
                }
            }

            // Clears the flag so startControlsUpdate can launch a new loop later.
            _updaterIsRunning = false;
        }
    }
}
