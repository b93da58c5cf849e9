// Stand-in for Firebase Instance ID: a real token is issued by Google's servers, which cannot be
// reached here, so the token is a random string made once per process.
package com.google.firebase.iid;

import java.security.SecureRandom;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token;

    private FirebaseInstanceId() {
        String chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-_";
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 64; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        token = sb.toString();
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The same token for the whole process. */
    public String getToken() {
        return token;
    }
}
