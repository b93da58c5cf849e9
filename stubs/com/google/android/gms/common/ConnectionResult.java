// Stand-in for Google Play services' ConnectionResult: Play services is a device service (and
// Google Sign-In a sign-in service) that cannot be reached from a JVM test run. The stand-in
// client never fails to connect, so the app only names this type.
package com.google.android.gms.common;

public class ConnectionResult {
}
