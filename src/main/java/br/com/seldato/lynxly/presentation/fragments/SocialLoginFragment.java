/*
 * Offers sign-in with Facebook, Twitter or Google and turns the provider's token into an app
 * login. A click starts the chosen provider's flow and records which one in _currentLoginAttempt.
 * onActivityResult uses that field to hand the returned intent to the matching provider client,
 * then clears it. Each provider's success path ends in SocialLoginTask, which calls
 * UserModel.socialLogin off the UI thread, stores the user in Application and posts a UserEvent on
 * the bus. The Google client is built on the first Google click and is then connected in onStart
 * and disconnected in onStop.
 */
package br.com.seldato.lynxly.presentation.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.events.BusProvider;
import br.com.seldato.lynxly.events.UserEvent;
import br.com.seldato.lynxly.models.UserModel;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import io.fabric.sdk.android.Fabric;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SocialLoginFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SocialLoginFragment extends Fragment implements
        View.OnClickListener,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "SocialLogin";

    private static final String FACEBOOK_LOGIN = "facebook";
    private static final String TWITTER_LOGIN = "twitter";
    private static final String GOOGLE_LOGIN = "google";

    /**
     * Provider key of the flow in progress. The empty string means none, which sends any activity
     * result to the default branch, where it is ignored.
     */
    private String _currentLoginAttempt = "";

    /**
     * Request code for the Google sign-in activity, checked again in onActivityResult so that
     * other results during a Google attempt are ignored.
     */
    private static final int RC_SIGN_IN = 9001;

    private GoogleApiClient _googleApiClient;
    private CallbackManager _facebookCallbackManager;
    private TwitterAuthClient _twitterAuthClient;

    public static SocialLoginFragment newInstance() {
        SocialLoginFragment fragment = new SocialLoginFragment();
        return fragment;
    }
    public SocialLoginFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_social_login, container, false);

        view.findViewById(R.id.btn_login_facebook).setOnClickListener(this);
        view.findViewById(R.id.btn_login_twitter).setOnClickListener(this);
        view.findViewById(R.id.btn_login_google).setOnClickListener(this);

        return view;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A login method must set the attempt field before its activity is launched, or the result
        // is routed to no provider.
        switch (_currentLoginAttempt) {
            case FACEBOOK_LOGIN:
                // The callback manager forwards the result to the FacebookCallback registered in
                // loginFacebook.
                _facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
                break;

            case TWITTER_LOGIN:
                _twitterAuthClient.onActivityResult(requestCode, resultCode, data);
                break;

            case GOOGLE_LOGIN:
                if (requestCode == RC_SIGN_IN) {
                    // Read the sign-in result returned by Google
                    GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                    getGoogleUser(result);
                }
                break;

            default:
                break;
        }

        // Cleared after every result, whichever branch ran, so a later result is not handed to the
        // provider of an earlier attempt.
        _currentLoginAttempt = "";
    }


    @Override
    public void onStart() {
        super.onStart();
        // The client exists only after the first Google click, so before then there is nothing to
        // connect or disconnect.
        if (_googleApiClient != null)
            _googleApiClient.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (_googleApiClient != null)
            _googleApiClient.disconnect();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login_facebook:
                loginFacebook();
                break;

            case R.id.btn_login_google:
                loginGoogle();
                break;

            case R.id.btn_login_twitter:
                loginTwitter();
                break;

            default:
                break;
        }
    }

    /**
     *
     *  FACEBOOK
     *
     */
    private void loginFacebook() {
        _currentLoginAttempt = FACEBOOK_LOGIN;

        // The SDK is initialised on each Facebook click, before the callback manager and
        // LoginManager are used.
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());

        // Each click creates a new callback manager that replaces the previous one, so
        // onActivityResult feeds the manager of the latest attempt.
        _facebookCallbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(_facebookCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        getFBUser(loginResult.getAccessToken());
                    }

                    @Override
                    public void onCancel() {
                        Log.i(TAG, " ============= Manager Login Facebook Cancel");
                    }

                    @Override
                    public void onError(FacebookException e) {
                        Log.e(TAG, " ============= Manager Login Facebook Error " + e);
                        e.printStackTrace();
                    }
                });

        // Requests read permissions for the public profile, email and friends; the outcome comes
        // back through onActivityResult to the callback registered above.
        LoginManager.getInstance().logInWithReadPermissions(getActivity(),
                Arrays.asList("public_profile", "email", "user_friends"));
    }

    private void getFBUser(AccessToken accessToken) {

        // The Graph "me" request runs asynchronously and calls onCompleted with the user's id,
        // name and email, as limited by the fields parameter set below.
        GraphRequest request = GraphRequest.newMeRequest(
                accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject jsonObject, GraphResponse graphResponse) {

                        try {
                            // The profile picture URL is built from the Graph id, and the name is
                            // moved from the "name" key to "nome".
                            jsonObject.put("img_perfil", "https://graph.facebook.com/" + jsonObject.get("id") + "/picture/?width=140&height=140");
                            jsonObject.put("nome", jsonObject.get("name"));
                            jsonObject.remove("name");
                        } catch (JSONException je) {
                            Log.e(TAG, " ============= JSONException: " + je.getMessage());
                        }

                        // Signs in even when the renaming above failed: the token alone identifies
                        // the user.
                        new SocialLoginTask().execute(FACEBOOK_LOGIN, accessToken.getToken(), null);
                    }
                });

        Bundle params = new Bundle();
        params.putString("fields", "id,name,email");
        request.setParameters(params);
        request.executeAsync();
    }

    /**
     *
     * TWITTER
     *
     */
    private void loginTwitter() {
        _currentLoginAttempt = TWITTER_LOGIN;

        // The key and secret come from string resources; Fabric is started with the Twitter kit on
        // each Twitter click, before any Twitter call is made.
        TwitterAuthConfig authConfig = new TwitterAuthConfig(getString(R.string.twitter_key), getString(R.string.twitter_secret));
        Fabric.with(getActivity(), new Twitter(authConfig));

        // Kept in a field so that onActivityResult can pass the result to it.
        _twitterAuthClient = new TwitterAuthClient();
        TwitterCore.getInstance().logIn(getActivity(), new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                getTwitterUser(result.data);
            }

            @Override
            public void failure(TwitterException te) {
                Log.e(TAG, " ============= Exception: " + te.getMessage());
            }
        });
    }

    private void getTwitterUser(TwitterSession twitterSession) {
        String id = String.valueOf(twitterSession.getUserId());
        String name = twitterSession.getUserName();
        // The avatar URL is derived from the user name, not from the numeric id.
        String image = "https://twitter.com/" + name + "/profile_image?size=original";

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", id);
            jsonObject.put("nome", name);
            jsonObject.put("img_perfil", image);
            // Twitter is the only provider here that passes a secret; the Facebook and Google
            // paths pass null as the third parameter.
            new SocialLoginTask().execute(TWITTER_LOGIN, twitterSession.getAuthToken().token, twitterSession.getAuthToken().secret);
        } catch (JSONException je) {
            Log.e(TAG, " ============= JSONException: " + je.getMessage());
        }
    }

    /**
     *
     * GOOGLE
     *
     */
    private void loginGoogle() {
        _currentLoginAttempt = GOOGLE_LOGIN;

        if (_googleApiClient == null) {
            // Default sign-in plus the email scope, so that getEmail in getGoogleUser can return
            // the address.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();

            // enableAutoManage ties the client to the hosting FragmentActivity and reports
            // connection failures to onConnectionFailed in this fragment. The client is built once
            // and reused on later clicks.
            _googleApiClient = new GoogleApiClient.Builder(getActivity())
                    .enableAutoManage(getActivity() /* FragmentActivity */, this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
        }

        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(_googleApiClient);
        // Launched from the fragment rather than from the activity, so the result arrives in this
        // fragment's onActivityResult with RC_SIGN_IN.
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Application.showToast(R.string.google_account_fail);
    }

    private void getGoogleUser(GoogleSignInResult result) {
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            try {
                String id = acct.getId();
                String name = acct.getDisplayName();
                String email = acct.getEmail();
                // The photo URL may be absent; in that case img_perfil is left out.
                String image = acct.getPhotoUrl() != null ? acct.getPhotoUrl().toString() : null;

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", id);
                jsonObject.put("nome", name);
                jsonObject.put("email", email);
                if (image != null) {
                    jsonObject.put("img_perfil", image);
                }
                // Signs in with the account's id token and no secret.
                new SocialLoginTask().execute(GOOGLE_LOGIN, acct.getIdToken(), null);

            } catch (Exception e) {
                // Any exception while reading the account or building the JSON ends in a generic
                // login-failed toast instead of a sign-in.
                e.printStackTrace();
                Application.showToast(R.string.login_failed_try_again_later);
            }
        } else {
            // Any unsuccessful sign-in result shows the account-failure toast.
            Application.showToast(R.string.google_account_fail);

        }


    }

    /**
     * Signs in through the API with the provider's token (params: type, token, secret). Result
     * true means the user was authenticated and stored in Application. An exception cancels the
     * task, so onCancelled runs instead of onPostExecute.
     */
    private class SocialLoginTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            // Stays false when socialLogin returns null, which leads onPostExecute to post
            // authenticateFail.
            Boolean result = false;
            try {
                UserModel user = UserModel.socialLogin(params[0], params[1], params[2]);
                if (user != null) {
                    // The user is stored before any event is posted, so listeners of the "login"
                    // event can read it from Application.
                    Application.getInstance().setUser(user);
                    result = true;
                }
            } catch (Exception e) {
                // The false returned afterwards is never delivered, because the cancelled task
                // reports only through onCancelled.
                cancel(true);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean isUserLogged) {
            // socialLogin posts no event on a rejected token, so the failure is posted here.
            if (isUserLogged) {
                BusProvider.getInstance().post(new UserEvent("login"));
            } else {
                Map<String, String> data = new HashMap<>();
                data.put("message", Application.getInstance().getString(R.string.login_failed_try_again_later));
                BusProvider.getInstance().post(new UserEvent("authenticateFail", data));
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation is reported as a connection error with its own "error" event, separate
            // from the authenticateFail posted for a rejected token.
            Map<String, String> data = new HashMap<>();
            data.put("message", Application.getInstance().getString(R.string.connection_error));
            BusProvider.getInstance().post(new UserEvent("error", data));
        }
    }
}
