// Stand-in for Google Play services' FusedLocationProviderApi: the fused location provider is a
// device service that cannot be reached from a JVM test run. The implementation is
// LocationServices.FusedLocationApi.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {

    Location getLastLocation(GoogleApiClient client);
}
