/*
 * Runs the sign-in screen. It takes a broadcast id from the launching intent (the text after the
 * last slash of its data URI, or an extra) and a person id. It then tries to authenticate the
 * stored user, and when that fails it shows the social and in-app login fragments over a front
 * camera preview. Login outcomes arrive as UserEvent posts on the event bus, received only between
 * onResume and onPause, and lead to completing the registration, to an error message or to the
 * home screen. Every fragment swap goes through setInitialState or callFragment, which, with
 * onBackStackChanged, keep the back and forgot-password buttons in step with the top fragment.
 */
package br.com.seldato.lynxly.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.components.CameraPreview;
import br.com.seldato.lynxly.events.BusProvider;
import br.com.seldato.lynxly.events.UserEvent;
import br.com.seldato.lynxly.fragments.CompleteRegistrationFragment;
import br.com.seldato.lynxly.fragments.ForgotPasswordFragment;
import br.com.seldato.lynxly.fragments.LynxLoginFragment;
import br.com.seldato.lynxly.fragments.NewAccountFragment;
import br.com.seldato.lynxly.fragments.SocialLoginFragment;
import br.com.seldato.lynxly.models.PermissionModel;

import com.pili.pldroid.streaming.CameraStreamingManager;
import com.pili.pldroid.streaming.CameraStreamingSetting;
import com.squareup.otto.Subscribe;

import java.util.Map;

public class LoginActivity extends BaseActivity implements FragmentManager.OnBackStackChangedListener{
    private static final String TAG = "LoginActivity";

    private CameraPreview _cameraPreview;
    private CameraStreamingManager _cameraStreamingManager;
    private FrameLayout _topContainer;
    private FrameLayout _bottomContainer;
    private SocialLoginFragment _fgtSocialLogin;
    private LynxLoginFragment _fgtLynxLogin;
    private NewAccountFragment _fgtNewAccount;
    private CompleteRegistrationFragment _fgtCompleteRegistration;
    private ProgressBar _loadIcon;
    private Button _btnForgotPassword;
    private ForgotPasswordFragment _fgtForgotPassword;
    private ImageButton _btnBack;
    private Button _btnTryAgain;
    private boolean _canFinish = false;
    private String _broadcastId =  "";
    private String _personId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        _containerLayout = (ViewGroup)findViewById(R.id.container_layout);

        String data = getIntent().getDataString();
        // A data string equal to the literal text "null" is treated like no data. In that case the
        // id comes from the extra, which may itself be null; callHomeScreen checks for that.
        if(data != null && ! data.equals("null")){
            // Example: for data ending in "/live/42", lastIndexOf finds the final slash, and the
            // increment starts the substring just after it, giving "42". With no slash,
            // lastIndexOf returns -1, idx becomes 0 and the whole string is kept.
            int idx = data.lastIndexOf("/"); idx++;
            _broadcastId = data.substring(idx);
        }
        else
            _broadcastId = getIntent().getStringExtra("transmissao_id");

        // This can be null when the extra is absent; callHomeScreen tests for null before using
        // it.
        _personId = getIntent().getStringExtra("person_id");

        // Runs last, after both ids are read, because the checkUser call inside it can lead
        // straight to callHomeScreen, which forwards those ids.
        initLayout();
    }

    @Override
    protected void initLayout(){
        // Back-stack pops change the top fragment without going through callFragment, so this
        // listener is what resets button visibility after a pop.
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        _btnForgotPassword = (Button)findViewById(R.id.btn_password_forgotten);
        _btnForgotPassword.setOnClickListener(this);
        // All three buttons start hidden; setButtonsVisibility or the connection-failure event
        // reveal them later.
        _btnForgotPassword.setVisibility(View.GONE);

        _btnTryAgain = (Button)findViewById(R.id.btn_try_again);
        _btnTryAgain.setOnClickListener(this);
        _btnTryAgain.setVisibility(View.GONE);

		_btnBack = (ImageButton)findViewById(R.id.btn_back);
		_btnBack.setOnClickListener(this);
		_btnBack.setVisibility(View.GONE);

        _topContainer = (FrameLayout)findViewById(R.id.top_container);
        _bottomContainer = (FrameLayout)findViewById(R.id.bottom_container);
        _loadIcon = (ProgressBar)findViewById(R.id.load_icon);

        findViewById(R.id.type_logo).setVisibility(View.VISIBLE);

        checkUser();
    }

    @Override
    public void onResume() {
        // The subscriber is registered only while resumed, so UserEvents posted while this
        // activity is paused never reach onUserEvent.
        BusProvider.getInstance().register(this);
        super.onResume();

        // Stays null until the runnable posted by startCamera has run, which happens only once
        // camera permission is granted.
        if(_cameraStreamingManager != null){
            _cameraStreamingManager.onResume();
        }
    }

    @Override
    public void onPause() {
        BusProvider.getInstance().unregister(this);
        super.onPause();

        if(_cameraStreamingManager != null){
            _cameraStreamingManager.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Set by callHomeScreen, so the login screen closes once the next activity covers it;
        // pressing back there then does not return to login.
        if(_canFinish){
            finish();
        }
    }

    @Override
    protected void onDestroy() {

        // The streaming manager is released before the activity's own teardown.
        if(_cameraStreamingManager != null){
            _cameraStreamingManager.onDestroy();
        }

        super.onDestroy();
    }

    /*****************************
     * 	EVENT LISTENER
     ****************************/
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.btn_try_again:
                // A retry shows the spinner again and reruns authentication; the outcome arrives
                // later as a UserEvent.
                _loadIcon.setVisibility(View.VISIBLE);
                _btnTryAgain.setVisibility(View.GONE);
                checkUser();
                break;
            case R.id.btn_password_forgotten:
                forgotPassword();
                break;
        }
    }

    @Override
    public void onBackStackChanged() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(_topContainer.getId());
        setButtonsVisibility(fragment);
    }

    @Override
    public void onBackPressed() {
        if(getSupportFragmentManager().getBackStackEntryCount() > 0){
            Fragment fragment =  getSupportFragmentManager().findFragmentById(_topContainer.getId());
            // Back is ignored while registration completion is on top, so the user cannot pop back
            // out of it; any other top fragment is popped.
            if(fragment instanceof CompleteRegistrationFragment){
                Log.i(TAG,"Please complete infos");
            }
            else
                getSupportFragmentManager().popBackStack();
        }
        else{
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the social login fragment receives forwarded activity results, because it is the
        // one that starts external sign-in flows.
        if(_fgtSocialLogin != null){
            _fgtSocialLogin.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void permissionResultHandler(Map<String, Integer> activatedPermissions){
        // The containsKey check comes first, so get never returns null and is never unboxed for
        // the comparison.
        if(activatedPermissions.containsKey(Manifest.permission.CAMERA) && activatedPermissions.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            startCamera();
    }

    /*****************************
     * 	EVENT BUS
     *****************************/
    @Subscribe
    public void onUserEvent(final UserEvent evt){
        // Event types not listed here are ignored.
        switch(evt.type){
            case "login":
            case "update":
                // After a login or update, a user with an empty username is sent to registration
                // completion instead of home; the fragment instance is reused across events.
                if(_appModel.getUser().getUsername().equals("")) {
                    if(_fgtCompleteRegistration == null) _fgtCompleteRegistration = new CompleteRegistrationFragment();
                    callFragment(_fgtCompleteRegistration);
                }
                else
                    callHomeScreen();
                break;
            case "error":
            case "fail":
                showErrorMessage(evt.data.get("message"));
                break;
            case "authenticateFail":
                // The login fragments are restored before the message is shown, which also hides
                // the spinner and the retry button.
                setInitialState();
                showErrorMessage(evt.data.get("message"));
                break;
            case "authenticateConnectionFail":
                // A connection failure swaps the spinner for the retry button, whose click calls
                // checkUser again.
                _btnTryAgain.setVisibility(View.VISIBLE);
                _loadIcon.setVisibility(View.GONE);
                showErrorMessage(evt.data.get("message"));
                break;
            case "requestMoreInfo":
                if(_fgtCompleteRegistration == null) _fgtCompleteRegistration = new CompleteRegistrationFragment();
                callFragment(_fgtCompleteRegistration);
                break;
            case "startRegistration":
                // Each entry of the event data becomes a string argument of the new-account
                // fragment.
                newAccount(evt.data);
                break;
        }
    }

    /*****************************
     * 	PRIVATE METHODS
     ****************************/
    private void checkUser(){
        // Only when authenticateUser returns false does the login UI appear and the camera start;
        // when it returns true, nothing else happens here.
        if(! _appModel.getUser().authenticateUser(null, null)){
            setInitialState();

            showCameraPreview();
        }
    }

    private void showCameraPreview(){
        final PermissionModel permission = checkPermissionStatus(Manifest.permission.CAMERA);
        // There are three outcomes: granted starts the camera now; a needed rationale shows an
        // indefinite snackbar whose OK button requests permission; otherwise permission is
        // requested at once. A later grant arrives through permissionResultHandler.
        if(permission.granted) {
            startCamera();
        }
        else if(permission.rationale){
            Snackbar.make(_containerLayout, R.string.request_camera_access, Snackbar.LENGTH_INDEFINITE)
                    .setAction("OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            requestPermissions(permission.name);
                        }
                    })
                    .show();
        }
        else
            requestPermissions(permission.name);

    }

    private void startCamera(){
        // The setup is posted to _handler, so it runs after the current call returns rather than
        // inside it.
        _handler.post(new Runnable() {
            @Override
            public void run() {
                _cameraPreview = new CameraPreview(LoginActivity.this);
                // Inserting at index 0 places the preview behind the other children of the
                // container, so the login views draw over it.
                _containerLayout.addView(_cameraPreview, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                CameraStreamingSetting setting = new CameraStreamingSetting();
                setting.setCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT).setContinuousFocusModeEnabled(true)
                        .setCameraPrvSizeLevel(CameraStreamingSetting.PREVIEW_SIZE_LEVEL.SMALL)
                        .setCameraPrvSizeRatio(CameraStreamingSetting.PREVIEW_SIZE_RATIO.RATIO_16_9);

                _cameraStreamingManager = new CameraStreamingManager(LoginActivity.this, _cameraPreview, _cameraPreview.getGlSurfaceView(), CameraStreamingManager.EncodingType.SW_VIDEO_WITH_SW_AUDIO_CODEC);
                // onPrepare applies the front-camera, continuous-focus, small 16:9 settings before
                // onResume starts the preview.
                _cameraStreamingManager.onPrepare(setting, null);
                _cameraStreamingManager.onResume();
            }
        });
    }

    private void callHomeScreen(){
        // Lets onStop finish this activity once the started activity hides it.
        _canFinish = true;

        Intent mainActivity = new Intent(this, HomeActivity.class);

        // The broadcast id takes priority over the person id. Example: if both are set, only
        // transmissao_id is passed. The tutorial check runs only when neither is set.
        if(_broadcastId != null && ! _broadcastId.equals(""))
            mainActivity.putExtra("transmissao_id",_broadcastId);
        else if(_personId != null && !_personId.equals(""))
            mainActivity.putExtra("person_id", _personId);
        else {
            SharedPreferences sp = getSharedPreferences(getString(R.string.tutorial_preferences_key), Context.MODE_PRIVATE);
            // The flag is written as soon as the tutorial is chosen, so the tutorial replaces the
            // home screen only on the first such login.
            if(!sp.getBoolean("sawTutorial_2.1", false)){
                mainActivity = new Intent(this, TutorialActivity.class);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("sawTutorial_2.1", true);
                editor.apply();
            }
        }

        startActivity(mainActivity);
    }

    private void setInitialState(){
        // The transaction is added to the back stack only when both containers already hold
        // fragments. After callFragment removes the bottom fragment, or on the first call when
        // both are empty, it is not added.
        Boolean addToBackStack = getSupportFragmentManager().findFragmentById(_topContainer.getId()) != null
                && getSupportFragmentManager().findFragmentById(_bottomContainer.getId()) != null;

        if(_fgtSocialLogin == null) _fgtSocialLogin = SocialLoginFragment.newInstance();
        if(_fgtLynxLogin == null) _fgtLynxLogin = LynxLoginFragment.newInstance(null);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(_topContainer.getId(), _fgtSocialLogin);
        fragmentTransaction.replace(_bottomContainer.getId(), _fgtLynxLogin);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        // Without a back-stack entry, onBackStackChanged will not fire, so the buttons are set
        // directly for the social login fragment.
        if(addToBackStack)
            fragmentTransaction.addToBackStack(null);
        else
            setButtonsVisibility(_fgtSocialLogin);

        fragmentTransaction.commit();

        _loadIcon.setVisibility(View.GONE);
        _btnTryAgain.setVisibility(View.GONE);
    }

    private void newAccount(Map<String, String> params){
        if(_fgtNewAccount == null)
            _fgtNewAccount = NewAccountFragment.newInstance();

        // With null or empty params, the fragment keeps whatever arguments it already had.
        if(params != null && params.size() > 0){
            Bundle arguments = new Bundle();

            for (Map.Entry<String, String> entry : params.entrySet())
                arguments.putString(entry.getKey(), entry.getValue());

            _fgtNewAccount.setArguments(arguments);
        }

        callFragment(_fgtNewAccount);
    }

    private void forgotPassword(){
        if(_fgtForgotPassword == null) _fgtForgotPassword = ForgotPasswordFragment.newInstance();
        callFragment(_fgtForgotPassword);

    }

    private void callFragment(Fragment fragment){
        // The first fragment placed in an empty top container is not added to the back stack;
        // later ones are, so back restores the previous top fragment and the removed bottom one.
        Boolean addToBackStack = getSupportFragmentManager().findFragmentById(_topContainer.getId()) != null;

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(_topContainer.getId(), fragment);

        Fragment bottomFragment = getSupportFragmentManager().findFragmentById(_bottomContainer.getId());
        // The bottom login form is removed in the same transaction, so the new fragment has the
        // screen to itself and a pop restores both together.
        if(bottomFragment != null)
            fragmentTransaction.remove(bottomFragment);

        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        if(addToBackStack)
            fragmentTransaction.addToBackStack(null);
        else
            setButtonsVisibility(fragment);

        fragmentTransaction.commit();

        _loadIcon.setVisibility(View.GONE);
        _btnTryAgain.setVisibility(View.GONE);
    }

    private void setButtonsVisibility(Fragment fragment){
        // A null fragment leaves the buttons unchanged. Social login shows forgot-password only,
        // registration completion hides both buttons, and any other fragment shows back only.
        if(fragment != null) {
            if (fragment instanceof SocialLoginFragment) {
                _btnForgotPassword.setVisibility(View.VISIBLE);
                _btnBack.setVisibility(View.GONE);
            }
            else if (fragment instanceof CompleteRegistrationFragment){
                _btnForgotPassword.setVisibility(View.GONE);
                _btnBack.setVisibility(View.GONE);
            }
            else {
                _btnForgotPassword.setVisibility(View.GONE);
                _btnBack.setVisibility(View.VISIBLE);
            }
        }
    }
}
