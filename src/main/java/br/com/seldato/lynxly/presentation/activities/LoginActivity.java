/*
 * Runs the login screen: it reads an optional broadcast id, person id and conversation extra from
 * the launch intent, runs a database version check, binds the buttons and then checks in the
 * background for a user who can be authenticated without input. Outcomes arrive as UserEvent posts
 * on the Otto bus, which onUserEvent handles only while the activity is resumed. Two frame
 * containers hold the fragments: setInitialState fills both with the social and Lynx login
 * fragments, while callFragment puts one fragment on top and empties the bottom one. The back and
 * forgot-password buttons follow whichever fragment is on top, and a successful login hands the
 * stored extras to the home or tutorial screen.
 */
package br.com.seldato.lynxly.presentation.activities;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.events.BusProvider;
import br.com.seldato.lynxly.events.UserEvent;
import br.com.seldato.lynxly.models.UserModel;
import br.com.seldato.lynxly.presentation.components.CameraPreview;
import br.com.seldato.lynxly.presentation.fragments.CompleteRegistrationFragment;
import br.com.seldato.lynxly.presentation.fragments.ForgotPasswordFragment;
import br.com.seldato.lynxly.presentation.fragments.LynxLoginFragment;
import br.com.seldato.lynxly.presentation.fragments.NewAccountFragment;
import br.com.seldato.lynxly.presentation.fragments.SocialLoginFragment;
import br.com.seldato.lynxly.service.DataBaseService;
import br.com.seldato.lynxly.service.impl.DataBaseServiceImpl;

import com.pili.pldroid.streaming.CameraStreamingManager;
import com.pili.pldroid.streaming.CameraStreamingSetting;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements Runnable only so run() can hold the database version check; onCreate calls it
 * directly, so it runs on the UI thread rather than on a new thread.
 */
public class LoginActivity extends BaseActivity implements FragmentManager.OnBackStackChangedListener, Runnable {
    private static final String TAG = "LoginActivity";
    public ProgressBar _loadIcon;
    public Button _btnTryAgain;
    private ImageButton _btnBack;
    private Button _btnForgotPassword;
    private CameraPreview _cameraPreview;
    private CameraStreamingManager _cameraStreamingManager;
    private FrameLayout _topContainer;
    private FrameLayout _bottomContainer;
    private SocialLoginFragment _fgtSocialLogin;
    private LynxLoginFragment _fgtLynxLogin;
    private NewAccountFragment _fgtNewAccount;
    private CompleteRegistrationFragment _fgtCompleteRegistration;
    private ForgotPasswordFragment _fgtForgotPassword;
    /**
     * Set by callHomeScreen so that onStop finishes this activity once the next screen covers it.
     */
    private boolean _canFinish = false;
    /**
     * Starts empty but becomes null when the intent has neither a data string nor the
     * "transmissao_id" extra, so readers check for both null and "".
     */
    private String _broadcastId = "";
    private String _personId = "";
    private String directMessage;
    private DataBaseService dbService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        _containerLayout = (ViewGroup) findViewById(R.id.container_layout);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        String dataString = getIntent().getDataString();

        if (dataString != null && !dataString.equals("null")) {
            int p = dataString.lastIndexOf("/") + 1;
            _broadcastId = dataString.substring(p);
        } else {
            _broadcastId = getIntent().getStringExtra("transmissao_id");
        }

        this.directMessage = getIntent().getStringExtra("directConverstation");
        this._personId = getIntent().getStringExtra("person_id");

        dbService = new DataBaseServiceImpl();

        // Called directly, so the version check finishes before the layout is set up.
        run();

        initLayout();

    }

    @Override
    protected void initLayout() {
        // Registered before any fragment is committed, so every later back stack change updates
        // the button visibility.
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        _btnForgotPassword = (Button) findViewById(R.id.btn_password_forgotten);
        _btnForgotPassword.setOnClickListener(this);
        _btnForgotPassword.setVisibility(View.GONE);

        _btnTryAgain = (Button) findViewById(R.id.btn_try_again);
        _btnTryAgain.setOnClickListener(this);
        _btnTryAgain.setVisibility(View.GONE);

        _btnBack = (ImageButton) findViewById(R.id.btn_back);
        _btnBack.setOnClickListener(this);
        _btnBack.setVisibility(View.GONE);

        _topContainer = (FrameLayout) findViewById(R.id.top_container);
        _bottomContainer = (FrameLayout) findViewById(R.id.bottom_container);

        _loadIcon = (ProgressBar) findViewById(R.id.load_icon);

        findViewById(R.id.type_logo).setVisibility(View.VISIBLE);

        // Runs last because the task's callbacks use _loadIcon, the containers and the buttons,
        // which must already be bound.
        checkUser();
    }

    @Override
    public void onResume() {
        // Registration lasts only from here until onPause, so events posted while the activity is
        // paused are not delivered to this activity.
        BusProvider.getInstance().register(this);
        super.onResume();
        if (_cameraStreamingManager != null) {
            _cameraStreamingManager.onResume();
        }
    }

    @Override
    public void onPause() {
        BusProvider.getInstance().unregister(this);
        super.onPause();
        if (_cameraStreamingManager != null) {
            _cameraStreamingManager.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (_canFinish) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // The streaming manager exists only if startCamera ran, which needs the camera permission
        // to be granted.
        if (_cameraStreamingManager != null) {
            _cameraStreamingManager.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.click_image_button);
        v.startAnimation(anim);

        switch (v.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.btn_try_again:
                // Shows the spinner again and repeats the background user check; the task's result
                // replaces the spinner.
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
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {

            Fragment fragment = getSupportFragmentManager().findFragmentById(_topContainer.getId());

            // While the registration-completion fragment is on top, back does nothing except log,
            // so the user can't skip it; with an empty back stack the activity closes as usual.
            if (fragment instanceof CompleteRegistrationFragment) {
                Log.i(TAG, "Please complete infos");
            } else {
                getSupportFragmentManager().popBackStack();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed on to the social login fragment, if it has been created, since the
        // activity itself ignores them.
        if (_fgtSocialLogin != null) {
            _fgtSocialLogin.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void permissionResultHandler(Map<String, Integer> data) {
        // Only a granted CAMERA entry starts the camera; a missing key, a denial or any other
        // permission is ignored.
        if (data.containsKey(Manifest.permission.CAMERA)) {
            if (data.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            }
        }
    }

    @Subscribe
    public void onUserEvent(UserEvent evt) {
        // "login" and "update" lead to the registration-completion fragment when the logged user
        // has no username, otherwise straight to the home screen. Fragments are created lazily and
        // reused on later events.
        switch (evt.type) {
            case "login":
            case "update":
                if (Application.getInstance().getLoggedUser().getPerson().username == null) {
                    if (_fgtCompleteRegistration == null) {
                        _fgtCompleteRegistration = new CompleteRegistrationFragment();
                    }
                    callFragment(_fgtCompleteRegistration);
                } else {
                    Log.i(TAG, "OK Go home!");
                    callHomeScreen();
                }
                break;
            case "error":
            case "fail":
                showErrorMessage(evt.data.get("message"));
                break;
            // Unlike plain "error" and "fail", an authentication failure also resets the
            // containers to the two login fragments before showing the message.
            case "authenticateFail":
                setInitialState();
                showErrorMessage(evt.data.get("message"));
                break;
            case "authenticateConnectionFail":
                // A connection failure swaps the spinner for the Try Again button, whose click
                // reruns checkUser.
                _btnTryAgain.setVisibility(View.VISIBLE);
                _loadIcon.setVisibility(View.GONE);
                showErrorMessage(evt.data.get("message"));
                break;
            case "requestMoreInfo":
                if (_fgtCompleteRegistration == null) {
                    _fgtCompleteRegistration = new CompleteRegistrationFragment();
                }
                callFragment(_fgtCompleteRegistration);
                break;
            case "startRegistration":
                newAccount(evt.data);
                break;
        }
    }

    private void checkUser() {
        new CheckUserLoggedTask().execute();
    }

    private void showCameraPreview() {
    }

    private void startCamera() {
        // Posted to the handler so the views are built in a later message rather than inside the
        // permission callback. Index 0 puts the preview behind the other children of the container
        // layout, filling it. The front camera is set up with continuous focus and a small 16:9
        // preview, then prepared and resumed at once.
        _handler.post(new Runnable() {
            @Override
            public void run() {
                _cameraPreview = new CameraPreview(LoginActivity.this);
                _containerLayout.addView(_cameraPreview, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                CameraStreamingSetting setting = new CameraStreamingSetting();
                setting.setCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT)
                        .setContinuousFocusModeEnabled(true)
                        .setCameraPrvSizeLevel(CameraStreamingSetting.PREVIEW_SIZE_LEVEL.SMALL)
                        .setCameraPrvSizeRatio(CameraStreamingSetting.PREVIEW_SIZE_RATIO.RATIO_16_9);

                _cameraStreamingManager = new CameraStreamingManager(LoginActivity.this, _cameraPreview, _cameraPreview.getGlSurfaceView(), CameraStreamingManager.EncodingType.SW_VIDEO_WITH_SW_AUDIO_CODEC);
                _cameraStreamingManager.onPrepare(setting, null);
                _cameraStreamingManager.onResume();
            }
        });
    }

    public void callHomeScreen() {
        // Set before starting the next activity so that onStop, which follows, finishes this one.
        _canFinish = true;
        Intent i = new Intent(this, HomeActivity.class);

        if (_broadcastId != null && !_broadcastId.equals("")) {
            i.putExtra("transmissao_id", _broadcastId);
        }

        // At most one of these applies: a person id wins over a direct conversation, and the
        // tutorial is chosen only when neither is present and the flag is unset. The tutorial
        // intent replaces the home intent, which drops any broadcast id added above.
        if (_personId != null && !_personId.equals("")) {
            i.putExtra("person_id", _personId);
        } else if (directMessage != null && !directMessage.equals("")) {
            i.putExtra("directConverstation", directMessage);
        }
        else if (!Application.getInstance().sp.getBoolean("sawTutorial_2.1", false)) {
            i = new Intent(this, TutorialActivity.class);

            // The flag is stored before the tutorial starts, so it is shown only once.
            SharedPreferences.Editor editor = Application.getInstance().sp.edit();
            editor.putBoolean("sawTutorial_2.1", true);
            editor.apply();
        }

        startActivity(i);
    }

    private void setInitialState() {
        // A back stack entry is added only when both containers already hold fragments; on the
        // first call both are empty, so the login screen is the base state and back from it leaves
        // the activity.
        Boolean addToBackStack = (getSupportFragmentManager().findFragmentById(_topContainer.getId()) != null
                && getSupportFragmentManager().findFragmentById(_bottomContainer.getId()) != null);

        if (_fgtSocialLogin == null) {
            _fgtSocialLogin = SocialLoginFragment.newInstance();
        }
        if (_fgtLynxLogin == null) {
            _fgtLynxLogin = LynxLoginFragment.newInstance(null);
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(_topContainer.getId(), _fgtSocialLogin);
        transaction.replace(_bottomContainer.getId(), _fgtLynxLogin);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        } else {
            // Without a back stack entry onBackStackChanged never fires, so the buttons are set
            // here by hand.
            setButtonsVisibility(_fgtSocialLogin);
        }
        transaction.commit();
        _loadIcon.setVisibility(View.GONE);
        _btnTryAgain.setVisibility(View.GONE);

        // Clears the logout flag so a later CheckUserLoggedTask can accept an authenticated user
        // again.
        Application.getInstance().logout = false;
    }

    private void newAccount(Map<String, String> data) {

        if (_fgtNewAccount == null) {
            _fgtNewAccount = NewAccountFragment.newInstance();
        }

        // Each map entry becomes a string argument of the same key; a null or empty map leaves the
        // fragment's earlier arguments in place.
        if (data != null && data.size() > 0) {
            Bundle bundle = new Bundle();
            for (Map.Entry<String, String> entry : data.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
            _fgtNewAccount.setArguments(bundle);
        }

        callFragment(_fgtNewAccount);
    }

    private void forgotPassword() {
        if (_fgtForgotPassword == null) {
            _fgtForgotPassword = ForgotPasswordFragment.newInstance();
        }
        callFragment(_fgtForgotPassword);
    }

    public void callFragment(Fragment fragment) {

        // The top fragment is pushed onto the back stack only if the top container was already
        // occupied; popping it brings back both the old top fragment and the removed bottom one.
        Boolean addToBackStack = (getSupportFragmentManager().findFragmentById(_topContainer.getId()) != null);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(_topContainer.getId(), fragment);

        Fragment containerFragment = getSupportFragmentManager().findFragmentById(_bottomContainer.getId());
        if (containerFragment != null) {
            // The bottom fragment is removed so the new fragment is alone on screen.
            transaction.remove(containerFragment);
        }

        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        } else {
            setButtonsVisibility(fragment);
        }

        transaction.commit();

        _loadIcon.setVisibility(View.GONE);
        _btnTryAgain.setVisibility(View.GONE);
    }

    private void setButtonsVisibility(Fragment fragment) {
        // A null fragment leaves both buttons as they are. The social login screen shows
        // forgot-password and hides back, registration completion hides both, and every other
        // fragment shows back only.
        if (fragment != null) {
            if (fragment instanceof SocialLoginFragment) {
                _btnForgotPassword.setVisibility(View.VISIBLE);
                _btnBack.setVisibility(View.GONE);
            } else if (fragment instanceof CompleteRegistrationFragment) {
                _btnForgotPassword.setVisibility(View.GONE);
                _btnBack.setVisibility(View.GONE);
            } else {
                _btnForgotPassword.setVisibility(View.GONE);
                _btnBack.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void run() {
        // Any failure is only printed, so the login screen still opens if the version check
        // throws.
        try {
            dbService.verificarVersaoBanco();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls authenticateUser with null arguments off the UI thread; a non-null user counts as
     * logged in only while the logout flag is false, and is then stored in the Application.
     */
    public class CheckUserLoggedTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            Boolean isUserLogged = false;
            UserModel user;

            try {
                user = UserModel.authenticateUser(null, null);
                if (user != null && !Application.getInstance().logout) {
                    Application.getInstance().setUser(user);
                    isUserLogged = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, which
                // reports a connection failure and shows Try Again.
                this.cancel(true);
            }

            return isUserLogged;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The logout flag is checked again on the UI thread because it may have been set while
            // the background work ran. Otherwise the screen falls back to the login fragments.
            if (result && !Application.getInstance().logout) {
                BusProvider.getInstance().post(new UserEvent("login"));
            } else {
                setInitialState();
                showCameraPreview();
            }
        }

        @Override
        protected void onCancelled() {
            Map<String, String> data = new HashMap<>();
            // The text goes under the "message" key, which onUserEvent reads for showErrorMessage.
            data.put("message", getApplicationContext().getString(R.string.connection_error));
            BusProvider.getInstance().post(new UserEvent("authenticateConnectionFail", data));
        }
    }
}
