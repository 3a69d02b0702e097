/* Stand-in for Google Play services' com.google.android.gms.location: only the members this app calls. */
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
