/*
 * Runs a live camera broadcast: it binds the views, asks for camera, audio and coarse-location
 * permissions, and once all three are granted builds a StreamingProfile and a
 * CameraStreamingManager on a CameraPreview. While that happens, a SetupBroadcastFragment is shown
 * with this activity as its listener. onBroadcastCreated passes the model to setBroadcast, which
 * puts its stream config into the profile; this needs startCamera to have run first.
 * onBroadcastReady starts streaming, and the manager's STREAMING state then runs initBroadcast,
 * which marks the broadcast live, notifies the service and swaps the setup screen for the live
 * controls. Drop states start a ReconnectAsyncTask, and a confirmed stop ends the stream and shows
 * the feedback screen.
 */
package br.com.seldato.lynxly.presentation.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.api.APIGenericResponse;
import br.com.seldato.lynxly.interfaces.BroadcastActionsListener;
import br.com.seldato.lynxly.interfaces.CameraActionsListener;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.models.BroadcastModel;
import br.com.seldato.lynxly.models.PermissionModel;
import br.com.seldato.lynxly.presentation.components.CameraPreview;
import br.com.seldato.lynxly.presentation.dialogs.PermissionDialog;
import br.com.seldato.lynxly.presentation.fragments.BroadcastActionsFragment;
import br.com.seldato.lynxly.presentation.fragments.FullscreenFeedbackFragment;
import br.com.seldato.lynxly.presentation.fragments.SetupBroadcastFragment;
import br.com.seldato.lynxly.service.ReconnectAsyncTask;

import com.pili.pldroid.streaming.CameraStreamingManager;
import com.pili.pldroid.streaming.CameraStreamingSetting;
import com.pili.pldroid.streaming.StreamingProfile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import retrofit2.Response;

public class BroadcastActivity extends StreamActivity implements BroadcastActionsListener, CameraActionsListener, CameraStreamingManager.StreamingStateListener,  CameraStreamingManager.StreamingSessionListener {

	private static final String TAG = "BroadcastActivity";
	public static final String TITLE_INTEREST = "titleInterest";

	/**
	 * Null until startCamera runs with all permissions granted, so onConfigurationChanged skips
	 * reorienting while it is null.
	 */
	private StreamingProfile _profile;
	/**
	 * Created together with _profile in startCamera; the lifecycle callbacks null-check it, but
	 * configBroadcast, startRecording, setIsLightOn and CameraSwitcher expect it to exist already.
	 */
	public static CameraStreamingManager _cameraStreamingManager;

	/**
	 * Starts at the front camera; CAMERA_SWITCHED updates it with the id the manager reports.
	 */
	private int _currentCamera = Camera.CameraInfo.CAMERA_FACING_FRONT;
	private CameraPreview _cameraPreview;

	/**
	 * Holds the last applied flash state, which setIsLightOn forces to false when flash support is
	 * unknown or absent.
	 */
	private boolean _isLightOn = false;
	/**
	 * A Boolean so that null means startCamera has not yet checked for a flash; setIsLightOn
	 * treats null like no flash.
	 */
	private Boolean _isSupportedFlashLight;

	/**
	 * Set to true in initBroadcast's UI step and cleared by a drop state or a confirmed stop; it
	 * decides whether back asks for confirmation and whether a reconnect starts.
	 */
	public boolean _broadcasting = false;

	public static Chronometer _chronometer;

	/**
	 * A single reused instance, so onChangeCamera can remove a pending post before posting again.
	 */
	private CameraSwitcher _cameraSwitcher = new CameraSwitcher();
	private LinearLayout linearLayoutChronometer;

	public TextView titleStream;
	public TextView titleNameLogin;

	private SetupBroadcastFragment _setupFragment;
	public BroadcastActionsFragment _broadcastActions;
	private PermissionDialog permissionDialog;

	private ImageView btnChangeCameraConfig;
	private ImageView btnFlashLightConfig;

	/**
	 * Holds the permissions that showCameraPreview found missing; permissionResultHandler reuses
	 * it when it has to show the dialog again.
	 */
	private String[] arrPerms;
	/**
	 * Both showCameraPreview and permissionResultHandler add to it, so a name can appear more than
	 * once; only contains checks read it, so duplicates do no harm.
	 */
	private List<String> _grantedPermissions = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.base_stream_layout);
		// initLayout does the whole setup, including the permission check and camera start, so it
		// must come after setContentView.
		initLayout();

		broadcastActivity = this;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The manager does not exist until the permissions are granted, so resume and pause do
		// nothing before then.
		if (_cameraStreamingManager != null) {
			_cameraStreamingManager.resume();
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
		// Clears any pending what-0 message on the actions fragment's handler before deciding
		// whether to leave or confirm.
		_broadcastActions._handler.removeMessages(0);
		if (_broadcasting) {
			callConfirmationExitAlert();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Re-encodes in the new orientation, sets the profile again and then tells the manager
		// that the orientation changed.
		if (_profile != null) {
			StreamingProfile.ENCODING_ORIENTATION orientation = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
					? StreamingProfile.ENCODING_ORIENTATION.LAND : StreamingProfile.ENCODING_ORIENTATION.PORT;

			_profile.setEncodingOrientation(orientation);
			_cameraStreamingManager.setStreamingProfile(_profile);

			_cameraStreamingManager.notifyActivityOrientationChanged();
		}
	}

	@Override
	protected void initLayout() {
		super.initLayout();

		_containerLayout		= (ViewGroup) findViewById(R.id.container_layout);
		relativeLayoutMain      = (RelativeLayout) findViewById(R.id.gradiente);
        linearLayoutMainBotton 	= (LinearLayout) findViewById(R.id.container_bottom);
		_containerFeedback      = findViewById(R.id.container_feedback);
		setDrawerLayout((DrawerLayout) findViewById(R.id.drawer_layout));

		_drawerLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				Log.i(TAG, "Layout changed!");
			}
		});

		_btnOpenChat            = (ImageButton) findViewById(R.id.btn_open_chat);
		_btnOpenChat.setOnClickListener(this);

		_btnConfigLive          = (ImageButton) findViewById(R.id.btn_config_live);
		_btnConfigLive.setOnClickListener(this);

		linearLayoutSubTitle	= (LinearLayout) findViewById(R.id.linear_layout_sub_title);
		linearLayoutChronometer	= (LinearLayout) findViewById(R.id.linear_layout_chronometer);
		_chronometer 			= (Chronometer) findViewById(R.id.chronometer);
		titleStream 			= (TextView) findViewById(R.id.txt_broadcast_title);
		titleNameLogin			= (TextView) findViewById(R.id.txt_login_name);
		txtLikesCount 			= (TextView) findViewById(R.id.lbl_likes_stream);
		txtUserOnlineCount 		= (TextView) findViewById(R.id.lbl_online_users_stream);
		btnChangeCameraConfig	= (ImageView) findViewById(R.id.btn_change_camera);
		btnChangeCameraConfig.setOnClickListener(this);

		btnFlashLightConfig	= (ImageView) findViewById(R.id.btn_flash_light_config);
		btnFlashLightConfig.setOnClickListener(this);

		_btnStop		= (ImageButton) findViewById(R.id.btn_stop);
		_btnStop.setOnClickListener(this);

		findViewById(R.id.btn_toggle_info).setOnClickListener(this);

		// The actions fragment comes from the layout; onBackPressed and onClick use it without a
		// null check.
		_broadcastActions = (BroadcastActionsFragment) getSupportFragmentManager().findFragmentById(R.id.broadcast_actions);
		_broadcastActions.setCameraListener(this);
		_broadcastActions.setChatListener(this);
		_broadcastActions.setViewType(BroadcastActionsFragment.BROADCASTING);

		loadViews();

		// showCameraPreview may call startCamera, which adds the preview to _containerLayout, so
		// the views above must already be bound; showInitialSetup then hides the live-only rows.
		showCameraPreview();
		showInitialSetup();
	}

	private void loadViews(){
		// Prefers the username with an "@" prefix, so username "abc" shows as "@abc"; a null
		// username falls back to the plain name.
		if (Application.getInstance().getLoggedUser().getPerson().username!=null){
			titleNameLogin.setText("@"+ Application.getInstance().getLoggedUser().getPerson().username);
		}else {
			titleNameLogin.setText(Application.getInstance().getLoggedUser().getPerson().name);
		}
	}

	private void loadViewsAnimations(){
		// The config button stays disabled until the delayed runnable shows the second button 400
		// ms later, so the staggered reveal cannot be toggled halfway.
		_btnConfigLive.setEnabled(false);

		btnChangeCameraConfig.setVisibility(View.VISIBLE);
		btnChangeCameraConfig.startAnimation(animation);

		btnFlashLightConfig.postDelayed(new Runnable() {
			@Override
			public void run() {
				btnFlashLightConfig.setVisibility(View.VISIBLE);
				btnFlashLightConfig.startAnimation(animation);
				_btnConfigLive.setEnabled(true);
			}
		},400);
	}

	@Override
	public void onClick(View v) {
		// Every click plays the click animation before the id is dispatched.
		Animation animButtonClick = AnimationUtils.loadAnimation(ApplicationModel.getInstance().getCurrentActivity(), R.anim.click_image_button);
		v.startAnimation(animButtonClick);

		switch (v.getId()) {
			case R.id.btn_stop:
				// The normal back flow decides whether to ask for confirmation; the chronometer
				// stops only once the stop is confirmed.
				onBackPressed();
				break;
			case R.id.btn_config_live:
				if (findViewById(R.id.linear_layout_btns_config_live).getVisibility() == View.GONE) {
					findViewById(R.id.linear_layout_btns_config_live).setVisibility(View.VISIBLE);
					loadViewsAnimations();
				}else {
					// Hiding also sets both buttons to GONE, so the next show plays their entry
					// animations again.
					findViewById(R.id.linear_layout_btns_config_live).setVisibility(View.GONE);
					btnChangeCameraConfig.setVisibility(View.GONE);
					btnFlashLightConfig.setVisibility(View.GONE);
				}
				break;
			case R.id.btn_change_camera:
				onChangeCamera();
				break;
			case R.id.btn_flash_light_config:
				// The flash toggle is ignored while the front camera, the one the activity starts
				// with, is in use; the button keeps its state.
				if (_currentCamera == Camera.CameraInfo.CAMERA_FACING_FRONT) return;
				if(btnFlashLightConfig.isSelected()){
					btnFlashLightConfig.setBackgroundResource(R.drawable.ic_flash_off_grey);
					btnFlashLightConfig.setSelected(false);
				}else {
					btnFlashLightConfig.setBackgroundResource(R.drawable.ic_flash_on_green);
					btnFlashLightConfig.setSelected(true);
				}
				// Goes through the fragment's camera listener, which initLayout set to this
				// activity, so it ends up in onToggleLights.
				_broadcastActions.getCameraListener().onToggleLights(btnFlashLightConfig.isSelected());
				break;
			case R.id.btn_open_people_list:
				onSwipeLeft();
				break;
			case R.id.btn_toggle_info:
				_broadcastActions.toggleInfoVisibility();
				break;
			case R.id.btn_open_chat:
				// The chat input container toggles between shown and hidden on each tap.
				if (_broadcastActions._containerSendChat.getVisibility() == View.GONE){
					_broadcastActions.showContainerSendChat();
				}else {
					_broadcastActions.hideContainerSendChat();
				}
				break;
		}
	}

	@Override
	protected void onDestroy() {
		// Releases the manager and drops pending what-0 messages before the superclass teardown.
		if (_cameraStreamingManager != null) {
			_cameraStreamingManager.destroy();
		}
		if (_handler != null) {
			_handler.removeMessages(0);
		}

		super.onDestroy();
	}

	@Override
	protected void onSwipeTop() {
		super.onSwipeTop();
		if (_broadcastActions != null) {
			_broadcastActions.showInfo();
		}
	}

	@Override
	protected void onSwipeBottom(){
		super.onSwipeBottom();
		if (_broadcastActions != null) {
			_broadcastActions.hideInfo();
		}
	}

	@Override
	public void onBroadcastReady(BroadcastModel broadcast) {
	}

	@Override
	public void onBroadcastReady() {
		// The setup flow reports readiness here; streaming then starts on a worker thread, and the
		// STREAMING state later goes through onStateChanged.
		startRecording();
	}

	@Override
	public void onBroadcastCreated(BroadcastModel broadcast) {
		// Passes the new broadcast through setBroadcast, which configures the stream, the actions
		// fragment and the chat.
		setBroadcast(broadcast);
	}

	@Override
	public void onChangeCamera()
	{
		// Debounces camera switching: taps at 0 ms and 50 ms leave one pending switch, which runs
		// at 150 ms.
		_handler.removeCallbacks(_cameraSwitcher);
		_handler.postDelayed(_cameraSwitcher, 100);
	}

	@Override
	public void onToggleLights(boolean value) {
		// Each toggle starts its own thread, which calls setIsLightOn with the requested state.
		new Thread(new LightSwitcher(value)).start();
	}

	@Override
	public void onListenerFailed(String type, String message) {}

	@Override
	public void onStateChanged(int state, Object extra) {
		switch (state) {
			case CameraStreamingManager.STATE.STREAMING:
				// STREAMING starts the broadcast only while not already broadcasting, so a repeated
				// STREAMING does not run hideInitialSetup or restart the chronometer twice.
				if (!_broadcasting) {
					initBroadcast();
				}
				break;
			// the stream dropped: try to reconnect
			case CameraStreamingManager.STATE.IOERROR:
			case CameraStreamingManager.STATE.DISCONNECTED:
			case CameraStreamingManager.STATE.CONNECTION_TIMEOUT:
				Log.i(TAG, "State: " + state);
				// _broadcasting is cleared before the reconnect task is posted, so repeated drop
				// states start only one ReconnectAsyncTask until STREAMING runs initBroadcast again.
				if (_broadcasting) {
					_broadcasting = false;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// AsyncTask.execute must be called on the UI thread, so the reconnect
							// task is started through runOnUiThread.
							reconnectAsyncTask = (ReconnectAsyncTask) new ReconnectAsyncTask().execute();
						}
					});
				}
				break;
			case CameraStreamingManager.STATE.CAMERA_SWITCHED:
				if (extra != null) {
					// For CAMERA_SWITCHED the extra is taken as the new camera id; a null extra leaves
					// _currentCamera unchanged.
					setCurrentCamera((Integer) extra);
				}
				break;
		}
	}

	@Override
	public boolean onStateHandled(int i, Object o) {
		// Reports the state as not handled here.
		return false;
	}

	@Override
	public boolean onRecordAudioFailedHandled(int i) {
		return false;
	}

	@Override
	public boolean onRestartStreamingHandled(int i) {
		return false;
	}

	@Override
    public Camera.Size onPreviewSizeSelected(List<Camera.Size> list) {
        return null;
    }

	@Override
	protected void permissionResultHandler(Map<String, Integer> data) {
		// Checks all permissions again: once all are granted, a showing dialog is dismissed.
		showCameraPreview();
		// The map keys are permission names and the values are grant results; only
		// PERMISSION_GRANTED entries are recorded.
		Iterator it = data.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Integer> pair = (Map.Entry)it.next();

			Application.getContext().checkCallingOrSelfPermission(pair.getKey());

			if (pair.getValue() == PackageManager.PERMISSION_GRANTED) {
				_grantedPermissions.add(pair.getKey());
			}
		}

		if (_grantedPermissions.contains(Manifest.permission.CAMERA)
				&& _grantedPermissions.contains(Manifest.permission.RECORD_AUDIO)
				&& _grantedPermissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION)
				) {
			// showCameraPreview above may already have called startCamera; a second call finds
			// _cameraPreview and _profile set and only reapplies the orientation.
			startCamera();
		} else {
			// The dialog is shown again with the arrPerms from the last check, but only if no
			// dialog exists or the current one is not showing.
			if (permissionDialog == null || !permissionDialog.getDialog().isShowing()) {
				permissionDialog = new PermissionDialog(arrPerms);
				permissionDialog.show(getSupportFragmentManager(), "permissionDialog");
			}
		}
	}

	private void showInitialSetup() {
		// The setup state hides the stop button, chronometer, stream info and bottom bar;
		// hideInitialSetup restores them.
		_btnStop.setVisibility(View.GONE);
		linearLayoutChronometer.setVisibility(View.GONE);
		linearLayoutInfStream.setVisibility(View.GONE);
		linearLayoutMainBotton.setVisibility(View.GONE);

		FragmentManager fm = getSupportFragmentManager();
		// An existing fragment (one the system restored) is reused by tag; either way the listener
		// is this activity.
		_setupFragment = (SetupBroadcastFragment) fm.findFragmentByTag("setupFragment");

		if (_setupFragment == null) {
			_setupFragment = new SetupBroadcastFragment();
		}
		_setupFragment.setListener(this);

		// Replacing the fragment under a fixed tag lets findFragmentByTag find it again on a later
		// call.
		fm.beginTransaction().replace(_containerFeedback.getId(), _setupFragment, "setupFragment").commit();
	}

	private void hideInitialSetup() {
		linearLayoutMainBotton.setVisibility(View.VISIBLE);
		_btnStop.setVisibility(View.VISIBLE);
		linearLayoutChronometer.setVisibility(View.VISIBLE);
		linearLayoutInfStream.setVisibility(View.VISIBLE);

		_chronometer.setVisibility(View.VISIBLE);
		// Setting the base to the current elapsedRealtime makes the chronometer count from 00:00
		// at go-live.
		_chronometer.setBase(SystemClock.elapsedRealtime());
		_chronometer.start();

		removeFeedback();

		// After 5000 ms the info overlay is toggled; the Timer thread posts back to the UI thread
		// because the fragment's views may only be touched there.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (_broadcastActions != null) {
							_broadcastActions.toggleInfoVisibility();
						}
					}
				});
			}
		}, 5000);
	}

	private void initBroadcast(){
		// When a reconnect task with a progress dialog exists, the static enableReconectionOk flag
		// on ReconnectAsyncTask is set before the broadcast resumes.
		if (reconnectAsyncTask != null && reconnectAsyncTask.progressDialog != null) {
			ReconnectAsyncTask.enableReconectionOk = true;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The inherited started flag decides the outcome: when it is true the
							// activity is marked live, the service is notified and the live
							// controls are shown; when it is false only a connection error toast
							// appears and _broadcasting stays false.
							if (started) {
								_broadcasting = true;
								new StartStreamingTask().execute();
								hideInitialSetup();
							} else {
								Application.showToast(R.string.connection_error);
							}
						}
					});
				} catch (Exception ex) {
					ex.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Application.showToast(R.string.connection_error);
						}
					});
				}
			}
		}).start();
	}

	private void startRecording() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs on a worker thread; the manager must already be prepared by startCamera.
				_cameraStreamingManager.startStreaming();
				Log.i("Camera", "iniciada com sucesso!");
			}
		}).start();
	}

	public void configBroadcast() {
		// The broadcast's JSON config becomes the profile's stream, and the whole profile is
		// handed to the manager again; this needs startCamera to have created both.
		JSONObject config = _broadcast.getBroadcastConfig();
		StreamingProfile.Stream stream = new StreamingProfile.Stream(config);
		_profile.setStream(stream);
		_cameraStreamingManager.setStreamingProfile(_profile);
	}

	public void showCameraPreview() {
		// Only the three permissions below are checked; startCamera runs only when none is
		// missing.
		@SuppressWarnings("ResourceType")
		List<PermissionModel> permissions = checkPermissionStatus(Manifest.permission.CAMERA,
				Manifest.permission.RECORD_AUDIO,
				Manifest.permission.ACCESS_COARSE_LOCATION
				);

		ArrayList<String> permsToAsk = new ArrayList<>();
		boolean shouldRationale = false;

		for (PermissionModel perm : permissions) {
			if (!perm.granted) {
				if (!shouldRationale) {
					// Once any missing permission needs a rationale, shouldRationale stays true;
					// both branches below open the same PermissionDialog with arrPerms.
					shouldRationale = perm.rationale;
				}
				permsToAsk.add(perm.name);
			} else {
				_grantedPermissions.add(perm.name);
			}
		}

		if (permsToAsk.size() > 0) {
			// With the camera granted and audio and location missing, for example, arrPerms holds
			// 2 names and the dialog asks only for those.
			arrPerms = new String[permsToAsk.size()];
			permsToAsk.toArray(arrPerms);
			if (shouldRationale) {
				if (permissionDialog == null || !permissionDialog.getDialog().isShowing()) {
					permissionDialog = new PermissionDialog(arrPerms);
					permissionDialog.show(getSupportFragmentManager(), "permissionDialog");
				}
			} else {
				if (permissionDialog == null || !permissionDialog.getDialog().isShowing()) {
					permissionDialog = new PermissionDialog(arrPerms);
					permissionDialog.show(getSupportFragmentManager(), "permissionDialog");
				}
			}
		} else {
			if (permissionDialog != null && permissionDialog.getDialog().isShowing()) {
				// When everything is granted, a dialog that is still showing is dismissed after
				// 1000 ms on _handler, while the camera starts at once.
				_handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						permissionDialog.dismiss();
					}
				}, 1000);
			}
			startCamera();
		}
	}

	private void startCamera() {
		Log.i(TAG, "Starting camera...");
		if (_cameraPreview == null) {
			Log.i(TAG, "Camera preview created...");
			_cameraPreview = new CameraPreview(this);
			// The preview is created once and added at index 0, so it lies beneath the container's
			// other children; it also receives the swipe gestures.
			_containerLayout.addView(_cameraPreview, 0, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT
			));
			initSwipeListener(_cameraPreview);
		}

		// The orientation comes from the requested orientation: only SCREEN_ORIENTATION_LANDSCAPE
		// gives LAND, and anything else, including unspecified, gives PORT.
		StreamingProfile.ENCODING_ORIENTATION orientation = (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
				? StreamingProfile.ENCODING_ORIENTATION.LAND : StreamingProfile.ENCODING_ORIENTATION.PORT;

		// The profile and manager are built together on the first call only; later calls just
		// update the orientation on the existing ones.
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

			CameraStreamingSetting cameraStreamingSetting = new CameraStreamingSetting();
			// Opens the camera held in _currentCamera, which is the front camera until a
			// CAMERA_SWITCHED event changes it.
			cameraStreamingSetting.setCameraId(_currentCamera)
					.setContinuousFocusModeEnabled(true)
					.setRecordingHint(false)
					.setCameraPrvSizeLevel(CameraStreamingSetting.PREVIEW_SIZE_LEVEL.SMALL)
					.setCameraPrvSizeRatio(CameraStreamingSetting.PREVIEW_SIZE_RATIO.RATIO_16_9);

			// Software codecs are used for both video and audio; the state and session listeners
			// are attached right after prepare.
			_cameraStreamingManager = new CameraStreamingManager(this, _cameraPreview,
					_cameraPreview.getGlSurfaceView(), CameraStreamingManager.EncodingType.SW_VIDEO_WITH_SW_AUDIO_CODEC);
			_cameraStreamingManager.prepare(cameraStreamingSetting, _profile);
			_cameraStreamingManager.setStreamingStateListener(this);
			_cameraStreamingManager.setNativeLoggingEnabled(false);
			_cameraStreamingManager.setStreamingSessionListener(this);
			// Flash support is read once here and then used by every setIsLightOn call.
			_isSupportedFlashLight = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
		} else{
			_profile.setEncodingOrientation(orientation);
			_cameraStreamingManager.setStreamingProfile(_profile);
			_cameraStreamingManager.notifyActivityOrientationChanged();
		}
	}

	private void callConfirmationExitAlert() {
		// A cancel button with a null listener only closes the dialog and leaves the broadcast
		// running.
		AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.Base_Theme_AppCompat_Light_Dialog);// cria a instancia do construtor do dialog passando seu contexto

		builder.setMessage(R.string.do_you_want_to_stop_broadcast);// chama o metodo setMessage e passa a mensagem

		//Cria um listener para o botão positivo e chama seu método onClick
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				// Flags are set and streaming stops before callFeedback, so the feedback screen
				// sees a finished broadcast.
				StreamActivity.streamfinish = true;
				// Streaming stops locally before EndStreamingTask reports the end of the current
				// _broadcast to the service.
				_cameraStreamingManager.stopStreaming();
				new EndStreamingTask(_broadcast).execute();
				_broadcasting = false;
				_chronometer.stop();

				_isCompleted = true;
				callFeedback(FullscreenFeedbackFragment.BROADCAST_FINISHED);
			}
		});
		//Cria um listener para o botão negativo e chama seu método onClick
		builder.setNegativeButton(R.string.cancel, null);

		builder.create().show(); //cria a instancia do dialog e manda ele aparecer na tela
	}

	public BroadcastModel getBroadcast() {
		return _broadcast;
	}

	/**
	 * The order here is: store the model, push its stream config, give it to the actions fragment,
	 * start the chat, then post CountViewLike when a handler exists.
	 */
	public void setBroadcast(BroadcastModel broadcast) {
		_broadcast = broadcast;
		configBroadcast();

		_broadcastActions.setBroadcast(_broadcast);

		initChat((RecyclerView) findViewById(R.id.lst_chat_history));

		if (_handler != null) {
			_handler.post(new CountViewLike());
		}
	}

	/**
	 * Tells the service to start the broadcast whose id is in the static
	 * StreamActivity._broadcast; the call runs synchronously on the task's worker thread.
	 */
	private class StartStreamingTask extends AsyncTask<String, Void, BroadcastModel> {
		@Override
		protected BroadcastModel doInBackground(String... params) {
			try {
				Response<BroadcastModel> response = Application.getInstance().getService().startStreaming(String.valueOf(StreamActivity._broadcast.id)).execute();
				// A failed response or an IOException makes the result null; only an IOException
				// or a cancellation shows the connection error toast.
				if (response.isSuccessful()) {
					return response.body();
				}
			} catch (IOException e) {
				e.printStackTrace();
				Application.showToast(R.string.connection_error);
			}
			return null;
		}

		protected void onCancelled() {
			super.onCancelled();
			Application.showToast(R.string.connection_error);
		}
	}

	/**
	 * Reports the end of a broadcast to the service and returns true only for a successful
	 * response.
	 */
	private class EndStreamingTask extends AsyncTask<String, Void, Boolean> {
		private BroadcastModel broadcastModel;

		public EndStreamingTask(BroadcastModel broadcastModel){
			// The model is captured when the task is created, so a later change to _broadcast does
			// not change which broadcast is ended.
			this.broadcastModel = broadcastModel;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				Response<APIGenericResponse> response = Application.getInstance().getService().endStreaming(String.valueOf(broadcastModel.id)).execute();
				if (response.isSuccessful()) {
					return true;
				}
			} catch (IOException e) {
				e.printStackTrace();
				Application.showToast(R.string.connection_error);
			}
			return false;
		}

		protected void onCancelled() {
			super.onCancelled();
			Application.showToast(R.string.connection_error);
		}
	}

	/**
	 * Carries the requested flash state to setIsLightOn on the thread that onToggleLights starts.
	 */
	private class LightSwitcher implements Runnable {
		boolean value;

		public LightSwitcher(boolean value) {
			this.value = value;
		}

		@Override
		public void run() {
			if (value) {
				setIsLightOn(true);
			} else {
				setIsLightOn(false);
			}
		}
	}

	public void setIsLightOn(boolean isLightOn) {
		// The light turns on only if it was requested and flash support is known to be true; for
		// example, true with _isSupportedFlashLight null gives false and calls turnLightOff.
		_isLightOn = isLightOn && _isSupportedFlashLight != null && _isSupportedFlashLight;

		if (_isLightOn) {
			_cameraStreamingManager.turnLightOn();
		} else {
			_cameraStreamingManager.turnLightOff();
		}
	}

	/**
	 * The flash button in onClick reads this value and ignores taps while the front camera is in
	 * use.
	 */
	public void setCurrentCamera(int currentCamera) {
		_currentCamera = currentCamera;
	}

	private class CameraSwitcher implements Runnable {
		@Override
		public void run() {
			// Runs on _handler after the 100 ms debounce; the new camera id arrives later through
			// the CAMERA_SWITCHED state.
			_cameraStreamingManager.switchCamera();
		}
	}
}
