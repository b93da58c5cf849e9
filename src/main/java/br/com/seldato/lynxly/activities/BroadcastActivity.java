/*
 * Live broadcast screen that checks camera, audio, storage and location permissions, then builds a
 * camera preview and a CameraStreamingManager, and streams once it is told the broadcast is ready.
 * showCameraPreview either starts the camera or requests the missing permissions, and
 * permissionResultHandler starts it once they are granted. onBroadcastCreated then configures the
 * stream, and onBroadcastReady starts streaming on a worker thread. When the manager reports
 * STREAMING, initBroadcast sends the start signal off the UI thread and, on success, sets
 * _broadcasting and swaps the setup UI for live controls. The _broadcasting flag drives the
 * back-press confirmation, the finish alert on resume and the connection-lost feedback.
 */
package br.com.seldato.lynxly.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageButton;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.components.CameraPreview;
import br.com.seldato.lynxly.fragments.BroadcastActionsFragment;
import br.com.seldato.lynxly.fragments.FullscreenFeedbackFragment;
import br.com.seldato.lynxly.fragments.SetupBroadcastFragment;
import br.com.seldato.lynxly.interfaces.BroadcastActionsListener;
import br.com.seldato.lynxly.interfaces.CameraActionsListener;
import br.com.seldato.lynxly.models.BroadcastModel;
import br.com.seldato.lynxly.models.PermissionModel;

import com.pili.pldroid.streaming.CameraStreamingManager;
import com.pili.pldroid.streaming.CameraStreamingSetting;
import com.pili.pldroid.streaming.StreamingProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BroadcastActivity extends StreamActivity
    implements BroadcastActionsListener,
               CameraActionsListener,
               CameraStreamingManager.StreamingStateListener,
               CameraStreamingManager.StreamingSessionListener{

    private static final String TAG = "BroadcastActivity";

    private ImageButton _btnChangeCamera;
    private CameraPreview _cameraPreview;
    /**
     * Created only in startCamera, so it stays null until the camera starts; lifecycle methods
     * check for that.
     */
    private CameraStreamingManager _cameraStreamingManager;
    private StreamingProfile _profile;
    /**
     * Used only when the streaming setting is first built in startCamera. CAMERA_SWITCHED state
     * callbacks keep it current after that.
     */
    private int _currentCamera = Camera.CameraInfo.CAMERA_FACING_FRONT;
    /**
     * Flash state flipped by LightSwitcher; it can be true only once flash support has been
     * reported as true.
     */
    private boolean _isLightOn = false;
    /**
     * Null until state 8 delivers a value; setIsLightOn treats null as unsupported.
     */
    private Boolean _isSupportedFlashLight;
    /**
     * Single Runnable instances let removeCallbacks cancel a pending run, so repeated taps within
     * 100 ms collapse into one action.
     */
    private CameraSwitcher _cameraSwitcher = new CameraSwitcher();
    private LightSwitcher _lightSwitcher = new LightSwitcher();
    private Chronometer _chronometer;
    /**
     * Set true only after the start signal succeeds. It is written on the UI thread, in the
     * streaming callback and on the worker thread in finishBroadcast.
     */
    private boolean _broadcasting = false;
    /**
     * Gathers granted names from the initial check and from every permission result; a name can
     * appear more than once.
     */
    private List<String> _grantedPermissions = new ArrayList<String>();
    private SetupBroadcastFragment _setupFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(br.com.seldato.lynxly.R.layout.base_stream_layout);
        initLayout();

    }

    @Override
    public void onResume() {
        super.onResume();
        if (_cameraStreamingManager != null) {
            _cameraStreamingManager.resume();
        }

        // Coming back to the screen while live shows an alert whose OK ends the broadcast.
        if (_broadcasting){
            callFinishAlert();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (_cameraStreamingManager != null) {
            _cameraStreamingManager.pause();
        }

    }

    @Override
    public void onBackPressed() {

        if (_broadcasting) {
            callConfirmationExitAlert();
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // _profile exists only after startCamera, so a rotation before that is ignored; after it,
        // the encoder follows the new orientation.
        if (null != _profile) {
            StreamingProfile.ENCODING_ORIENTATION orientation = (newConfig.orientation ==
                    Configuration.ORIENTATION_LANDSCAPE) ? StreamingProfile.ENCODING_ORIENTATION.LAND :
                    StreamingProfile.ENCODING_ORIENTATION.PORT;
            _profile.setEncodingOrientation(orientation);
            _cameraStreamingManager.setStreamingProfile(_profile);
            _cameraStreamingManager.notifyActivityOrientationChanged();
        }
    }

    @Override
    protected void initLayout(){

        super.initLayout();

        _chronometer = (Chronometer) findViewById(br.com.seldato.lynxly.R.id.chronometer);
        _btnChangeCamera = (ImageButton) findViewById(br.com.seldato.lynxly.R.id.btn_switch_camera);
        _btnChangeCamera.setOnClickListener(this);

        // Registers this activity for the fragment's camera actions, which arrive in
        // onChangeCamera and onToggleLights.
        _broadcastActions.setCameraListener(this);
        _broadcastActions.setViewType(BroadcastActionsFragment.BROADCASTING);

        // The permission check runs first so the preview can start, and the setup fragment is then
        // placed over it.
        showCameraPreview();
        showInitialSetup();

    }

    @Override
    public void onClick(View v){

        super.onClick(v);

        switch (v.getId()){
            case R.id.btn_stop:
                stopRecording();
                break;
            case R.id.btn_switch_camera:
                this.onChangeCamera();
                break;
        }

    }

    @Override
    protected void onDestroy(){

        // The manager is null if the camera never started.
        if (_cameraStreamingManager != null) {
            _cameraStreamingManager.destroy();
        }

        super.onDestroy();

    }

    @Override
    public void onBroadcastReady(BroadcastModel broadcast) {
    }

    @Override
    public void onBroadcastReady() {
            // Streaming leads to a STREAMING state callback, and that callback runs initBroadcast.
            startRecording();
    }

    @Override
    public void onBroadcastCreated(BroadcastModel broadcast) {
        // Applies the broadcast's stream config to the profile, so startCamera must already have
        // created _profile and the manager.
        setBroadcast(broadcast);
    }

    @Override
    public void onChangeCamera() {

        // Removing the pending run first means taps within 100 ms cause a single switch.
        _handler.removeCallbacks(_cameraSwitcher);
        _handler.postDelayed(_cameraSwitcher, 100);


    }

    @Override
    public void onToggleLights() {
        _handler.removeCallbacks(_lightSwitcher);
        _handler.postDelayed(_lightSwitcher, 100);
    }

    @Override
    public void onListenerFailed(String type, String message) {

    }

    @Override
    public boolean onRecordAudioFailedHandled(int code) {
        return false;
    }

    @Override
    public boolean onRestartStreamingHandled(int code) {
        return false;
    }

    @Override
    public Camera.Size onPreviewSizeSelected(List<Camera.Size> list) {
        return null;
    }

    @Override
    public void onStateChanged(int state, Object extra) {

        switch (state){

            case CameraStreamingManager.STATE.STREAMING:

                // Only a STREAMING report that arrives while not live starts the broadcast. If the
                // start signal fails, the flag stays false and a later STREAMING report tries
                // again.
                if (!_broadcasting){
                    initBroadcast();
                }
                break;
            case CameraStreamingManager.STATE.IOERROR:
            case CameraStreamingManager.STATE.DISCONNECTED:
            case CameraStreamingManager.STATE.CONNECTION_TIMEOUT:
                // A live broadcast ends once: the flag is cleared first so later errors don't
                // repeat the feedback, and the feedback is posted to the UI thread.
                if (_broadcasting) {
                    _broadcasting = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callFeedback(FullscreenFeedbackFragment.CONNECTION_LOST_BROADCAST_FINISHED);
                        }
                    });
                }
                break;
            case CameraStreamingManager.STATE.CAMERA_SWITCHED:

                // The new camera id is stored in _currentCamera.
                if (extra != null){
                    setCurrentCamera((int) extra);
                }

                break;
            // State 8 carries a Boolean that is stored as flash support and sets the flash
            // button's visibility.
            case 8:

                if (extra != null){

                    _isSupportedFlashLight = (Boolean) extra;
                    _broadcastActions.setBtnFlashVisibility(_isSupportedFlashLight);
                }

                break;
        }


    }

    @Override
    public boolean onStateHandled(int state, Object extra) {
        return false;
    }

    @Override
    protected void permissionResultHandler(Map<String, Integer> data) {
        // Every granted name is added, and camera, audio and storage must then all be in the list,
        // counting those granted before the request; location is not required. For example, with
        // CAMERA already granted and the other two granted now, startCamera runs. If audio is
        // denied instead, the alert appears and OK leaves through onBackPressed.
        for (Map.Entry<String, Integer> entry : data.entrySet()) {
            if (entry.getValue() == PackageManager.PERMISSION_GRANTED){
                _grantedPermissions.add(entry.getKey());
            }
        }

        if (_grantedPermissions.contains(Manifest.permission.CAMERA) &&
                _grantedPermissions.contains(Manifest.permission.RECORD_AUDIO) &&
                _grantedPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            startCamera();
        }else{
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Base_Theme_AppCompat_Light_Dialog);
            builder.setMessage(R.string.no_enough_access_to_broadcast);
            builder.setPositiveButton(br.com.seldato.lynxly.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    onBackPressed();
                }
            });
            builder.create().show();
        }

    }

    /**
     * Hides the live controls and places SetupBroadcastFragment in the feedback container. A
     * fragment already registered under the tag is reused rather than created again.
     */
    private void showInitialSetup(){

            _btnStop.setVisibility(View.GONE);
            _btnChangeCamera.setVisibility(View.VISIBLE);
            _chronometer.setVisibility(View.GONE);

            findViewById(R.id.container_bottom).setVisibility(View.GONE);

            FragmentManager fm = getSupportFragmentManager();

            _setupFragment = (SetupBroadcastFragment) fm.findFragmentByTag("setupFragment");

            if (_setupFragment == null){
                _setupFragment = new SetupBroadcastFragment();

                _setupFragment.setListener(this);
            }

            fm.beginTransaction().replace(_containerFeedback.getId(), _setupFragment, "setupFragment").commit();

    }

    /**
     * Runs once the start signal succeeds. The chronometer counts from this moment, and the action
     * controls are scheduled to toggle after 5000 ms.
     */
    private void hideInitialSetup(){

        findViewById(R.id.container_bottom).setVisibility(View.VISIBLE);
        _btnStop.setVisibility(View.VISIBLE);
        _btnChangeCamera.setVisibility(View.GONE);
        _chronometer.setVisibility(View.VISIBLE);
        _chronometer.setBase(SystemClock.elapsedRealtime());
        _chronometer.start();
        setOnlinePeopleListEnable(true);
        removeFeedback();

        if (_broadcastActions != null){
            _broadcastActions.scheduleVisibilityToggle(5000);
        }

    }

    private void initBroadcast(){
        // The network call runs on a new thread and its outcome is applied on the UI thread. A
        // false result or any exception shows a connection error and leaves _broadcasting false.
        new Thread(new Runnable(){

            @Override
            public void run(){
                try {

                    final boolean started = _broadcast.sendStartSignal();

                    runOnUiThread(new Runnable(){

                        @Override
                        public void run(){

                            if (started) {
                                _broadcasting = true;
                                hideInitialSetup();
                            }else{
                                Application.showToast(R.string.connection_error);
                            }

                        }

                    });

                } catch (Exception e) {

                    e.printStackTrace();

                    runOnUiThread(new Runnable(){

                                      @Override
                                      public void run(){
                                          Application.showToast(R.string.connection_error);
                                      }

                                  }

                    );

                }
            }
        }).start();
    }

    private void finishBroadcast(){
        new Thread(new Runnable(){

            @Override
            public void run(){
                try {
                    // The flag turns false when the stop signal reports success; an exception
                    // leaves it unchanged.
                    _broadcasting = !_broadcast.sendStopSignal();
                } catch (Exception e) {
                }
            }
        }).start();

    }

    private void startRecording() {
        // The switch button is hidden as streaming begins. startStreaming runs off the UI thread
        // and uses the manager directly, so startCamera must already have run.
        if (_btnChangeCamera != null) {
            _btnChangeCamera.setVisibility(View.GONE);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                _cameraStreamingManager.startStreaming();
            }
        }).start();

    }

    /**
     * Stops the stream, freezes the timer and sends the stop signal in the background. It then
     * leaves through the parent back handling, which skips this class's confirmation dialog.
     */
    private void stopRecording() {

        if (_cameraStreamingManager != null){
            _cameraStreamingManager.stopStreaming();
        }

        _chronometer.stop();
        finishBroadcast();
        super.onBackPressed();
    }

    public void configBroadcast(){

        // The broadcast's JSON config becomes the library's Stream, and the updated profile is
        // pushed to the manager.
        JSONObject config = _broadcast.getBroadcastConfig();

        StreamingProfile.Stream stream = new StreamingProfile.Stream(config);

        _profile.setStream(stream);

        _cameraStreamingManager.setStreamingProfile(_profile);

    }

    private void showCameraPreview(){

        // Four permissions are checked: granted ones are recorded and the rest are gathered into
        // one request. If any missing one needs a rationale, a dialog explains first, where OK
        // requests and Cancel leaves. Otherwise the request goes out directly, and with nothing
        // missing the camera starts at once.
        List<PermissionModel> permissions =
                checkPermissionStatus(Manifest.permission.CAMERA,
                                   Manifest.permission.RECORD_AUDIO,
                                   Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                   Manifest.permission.ACCESS_COARSE_LOCATION);

        ArrayList<String> permsToAsk = new ArrayList<String>();
        boolean shouldRationale = false;

        for (PermissionModel perm : permissions){
            if (!perm.granted){
                // Once any missing permission needs a rationale, the flag stays true.
                if (!shouldRationale) shouldRationale = perm.rationale;
                permsToAsk.add(perm.name);
            }else{
                _grantedPermissions.add(perm.name);
            }
        }

        if (permsToAsk.size() > 0){

            final String[] arrPerms = new String[permsToAsk.size()];
            permsToAsk.toArray(arrPerms);

            if (shouldRationale){
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Base_Theme_AppCompat_Light_Dialog);
                builder.setMessage(R.string.request_resources_access_to_broadcast);
                builder.setPositiveButton(br.com.seldato.lynxly.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                                requestPermissions(arrPerms);
                            }
                });
                builder.setNegativeButton(br.com.seldato.lynxly.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        onBackPressed();
                    }
                });
                builder.create().show();
            }else{
                requestPermissions(arrPerms);
            }


        }else{
            startCamera();
        }

    }

    /**
     * Can run more than once: the preview, profile and manager are built only on the first call,
     * and later calls only update the encoding orientation.
     */
    private void startCamera(){

        Log.i(TAG, "Starting camera...");

        if (_cameraPreview == null){

            Log.i(TAG, "Camera preview created...");

            _cameraPreview = new CameraPreview(this);

            // Index 0 places the preview behind the container's other children.
            _containerLayout.addView(_cameraPreview,
                    0,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));

            initSwipeListener(_cameraPreview);

        }

        StreamingProfile.ENCODING_ORIENTATION orientation;

        // Only SCREEN_ORIENTATION_LANDSCAPE gives LAND; any other requested value, including
        // unspecified, gives PORT.
        if (this.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
            orientation = StreamingProfile.ENCODING_ORIENTATION.LAND;
        }else{
            orientation = StreamingProfile.ENCODING_ORIENTATION.PORT;
        }

        if (_profile == null) {

            Log.i(TAG, "Profile created...");

            _profile = new StreamingProfile();
            _profile.setVideoQuality(10)
                    .setAudioQuality(10)
                    .setEncodingSizeLevel(1)
                    .setEncoderRCMode(StreamingProfile.EncoderRCModes.QUALITY_PRIORITY)
                    .setStreamStatusConfig(new StreamingProfile.StreamStatusConfig(3))
                    .setEncodingOrientation(orientation)
                    .setSendingBufferProfile(new StreamingProfile.SendingBufferProfile(0.2f, 0.8f, 3.0f, 60 * 1000));

            CameraStreamingSetting setting = new CameraStreamingSetting();
            // _currentCamera starts as the front camera, so the first preview uses it.
            setting.setCameraId(_currentCamera)
                    .setContinuousFocusModeEnabled(true)
                    .setRecordingHint(false)
                    .setCameraPrvSizeLevel(CameraStreamingSetting.PREVIEW_SIZE_LEVEL.SMALL)
                    .setCameraPrvSizeRatio(CameraStreamingSetting.PREVIEW_SIZE_RATIO.RATIO_16_9);

            // The manager draws on the preview's GL surface and uses software video and audio
            // encoding; the listeners are attached after prepare.
            _cameraStreamingManager = new CameraStreamingManager(this, _cameraPreview,
                    _cameraPreview.getGlSurfaceView(), CameraStreamingManager.EncodingType.SW_VIDEO_WITH_SW_AUDIO_CODEC);

            _cameraStreamingManager.prepare(setting, _profile);
            _cameraStreamingManager.setStreamingStateListener(this);
            _cameraStreamingManager.setNativeLoggingEnabled(false);
            _cameraStreamingManager.setStreamingSessionListener(this);
        }else{

            _profile.setEncodingOrientation(orientation);
            _cameraStreamingManager.setStreamingProfile(_profile);
            _cameraStreamingManager.notifyActivityOrientationChanged();

        }

    }

    /**
     * OK stops and leaves the screen, while Cancel only closes the dialog.
     */
    private void callConfirmationExitAlert(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Base_Theme_AppCompat_Light_Dialog);
        builder.setMessage(R.string.do_you_want_to_stop_broadcast);
        builder.setPositiveButton(br.com.seldato.lynxly.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                stopRecording();
            }
        });
        builder.setNegativeButton(br.com.seldato.lynxly.R.string.cancel, null);
        builder.create().show();
    }

    /**
     * The dialog has no cancel button, so its only action stops the broadcast and leaves.
     */
    private void callFinishAlert(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Base_Theme_AppCompat_Light_Dialog);
        builder.setMessage(R.string.broadcast_finished);
        builder.setPositiveButton(br.com.seldato.lynxly.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                stopRecording();
            }
        });
        builder.create().show();
    }

    public BroadcastModel getBroadcast() {
        return _broadcast;
    }

    public void setBroadcast(BroadcastModel broadcast) {
        // configBroadcast reads _broadcast, so the field is assigned first; chat starts after the
        // actions fragment has the broadcast.
        this._broadcast = broadcast;
        configBroadcast();
        _broadcastActions.setBroadcast(_broadcast);
        initChat();
    }

    public void setIsLightOn(boolean isLightOn) {
        // The request is ANDed with reported support, so when support is null or false the light
        // is turned off and the flash button shows as disabled.
        _isLightOn = isLightOn && _isSupportedFlashLight != null && _isSupportedFlashLight;

        if (_isLightOn) {
                _cameraStreamingManager.turnLightOn();
        } else {
                _cameraStreamingManager.turnLightOff();
        }

        _broadcastActions.setFlashEnable(_isLightOn);

    }

    public void setCurrentCamera(int currentCamera) {
        this._currentCamera = currentCamera;
    }

    /**
     * Runs on the main-looper handler after the delay; the resulting camera id comes back through
     * CAMERA_SWITCHED.
     */
    private class CameraSwitcher implements Runnable{
        @Override
        public void run(){

            _cameraStreamingManager.switchCamera();
        }
    }

    /**
     * Flips the current flash state; if flash is unsupported, every run leaves the light off.
     */
    private class LightSwitcher implements Runnable{
        @Override
        public void run(){

            if (!_isLightOn) {

                setIsLightOn(true);
            } else {

                setIsLightOn(false);

            }
        }
    }

}
