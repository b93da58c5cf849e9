// Stand-in for the Facebook SDK's FacebookException: Facebook Login is a sign-in service that
// cannot be reached from a JVM test run.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
