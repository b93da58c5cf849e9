// Stand-in for Google Sign-In's GoogleSignInAccount: Google Sign-In is a sign-in service that
// cannot be reached from a JVM test run.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {

    private final String _id;
    private final String _displayName;
    private final String _email;
    private final Uri _photoUrl;
    private final String _idToken;

    public GoogleSignInAccount(String id, String displayName, String email, Uri photoUrl, String idToken) {
        _id = id;
        _displayName = displayName;
        _email = email;
        _photoUrl = photoUrl;
        _idToken = idToken;
    }

    public String getId() {
        return _id;
    }

    public String getDisplayName() {
        return _displayName;
    }

    public String getEmail() {
        return _email;
    }

    public Uri getPhotoUrl() {
        return _photoUrl;
    }

    public String getIdToken() {
        return _idToken;
    }
}
