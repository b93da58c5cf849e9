// Stand-in for Google Sign-In's GoogleSignInResult: Google Sign-In is a sign-in service that
// cannot be reached from a JVM test run. A result without an account is a failed sign-in.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInResult {

    private final GoogleSignInAccount _signInAccount;

    public GoogleSignInResult(GoogleSignInAccount signInAccount) {
        _signInAccount = signInAccount;
    }

    public boolean isSuccess() {
        return _signInAccount != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return _signInAccount;
    }
}
