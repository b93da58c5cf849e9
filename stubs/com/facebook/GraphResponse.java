// Stand-in for the Facebook SDK's GraphResponse: the Graph API belongs to the Facebook sign-in
// service, which cannot be reached from a JVM test run. The app only receives it.
package com.facebook;

public class GraphResponse {

    GraphResponse() {
    }
}
