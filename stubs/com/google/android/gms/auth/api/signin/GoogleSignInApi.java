// Stand-in for Google Sign-In's GoogleSignInApi: Google Sign-In is a sign-in service that cannot
// be reached from a JVM test run. The implementation is Auth.GoogleSignInApi.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public interface GoogleSignInApi {

    Intent getSignInIntent(GoogleApiClient client);

    GoogleSignInResult getSignInResultFromIntent(Intent data);
}
