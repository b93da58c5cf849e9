// Stand-in for Google Play services' Api: Play services is a device service that cannot be reached
// from a JVM test run. An Api only names what a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api<O> {

    private final String _name;

    public Api(String name) {
        _name = name;
    }

    @Override
    public String toString() {
        return _name;
    }
}
