// Stand-in for Google Sign-In's Auth entry point: Google Sign-In is a sign-in service whose
// account picker cannot be had on a JVM. The sign-in intent already carries one fixed stand-in
// account in its extras, so when it is fed back to onActivityResult as the result data,
// getSignInResultFromIntent decodes that account (data without it is a failed sign-in).
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Auth {

    public static final String STANDIN_ID = "google-standin-id";
    public static final String STANDIN_NAME = "Google Stand-in";
    public static final String STANDIN_EMAIL = "google-standin@example.com";
    public static final String STANDIN_ID_TOKEN = "google-standin-id-token";

    private static final String ACTION_SIGN_IN = "standin.google.SIGN_IN";
    private static final String EXTRA_ID = "standin.google.id";
    private static final String EXTRA_NAME = "standin.google.name";
    private static final String EXTRA_EMAIL = "standin.google.email";
    private static final String EXTRA_ID_TOKEN = "standin.google.idToken";

    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            Intent intent = new Intent(ACTION_SIGN_IN);
            intent.putExtra(EXTRA_ID, STANDIN_ID);
            intent.putExtra(EXTRA_NAME, STANDIN_NAME);
            intent.putExtra(EXTRA_EMAIL, STANDIN_EMAIL);
            intent.putExtra(EXTRA_ID_TOKEN, STANDIN_ID_TOKEN);
            return intent;
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null || !data.hasExtra(EXTRA_ID_TOKEN)) {
                return new GoogleSignInResult(null);
            }
            return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra(EXTRA_ID),
                    data.getStringExtra(EXTRA_NAME), data.getStringExtra(EXTRA_EMAIL), null,
                    data.getStringExtra(EXTRA_ID_TOKEN)));
        }
    };

    private Auth() {
    }
}
