/*
 * Extends PermissionManager with fused location tracking for ACCESS_FINE_LOCATION.
 * startLocationUpdates is meant to run after permission is granted. It creates the fused client,
 * asks once for the last known location and registers periodic high-accuracy updates. Fixes from
 * both paths go through handleLocationUpdate, which drops null and invokes onLocationUpdate, and
 * stopLocationUpdates unregisters the callback.
 */
package nl.velderen.citylegends.webview

import android.Manifest
import android.location.Location
import android.os.Looper
import android.util.Log
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import nl.velderen.citylegends.MainActivity

class LocationManager(
    private val activity: MainActivity,
    onAuthorization: (() -> Unit)? = null,
    onAuthorizationDenied: (() -> Unit)? = null,
    private var onLocationUpdate: ((location: Location) -> Unit)? = null
) : PermissionManager(
    activity,
    Manifest.permission.ACCESS_FINE_LOCATION,
    PermissionManager.Companion.ResultCode.FineLocation.ordinal,
    onAuthorization,
    onAuthorizationDenied,
    "LocationPermission"
) {

    /**
     * Set by startLocationUpdates; it guards stopLocationUpdates, so removal is skipped while the
     * lateinit client may still be unassigned.
     */
    private var isRequesting: Boolean = false
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private var locationRequest: LocationRequest? = null

    private val locationCallback = object: LocationCallback() {
        override fun onLocationResult(result: LocationResult?) {
            Log.d("LocationManager","handle location result $result")
            // A null result carries no fix, so nothing is forwarded.
            result ?: return
            handleLocationUpdate(result.lastLocation)
        }
    }

    // Returns a new location request
    private fun createLocationRequest(intervalMillis: Long = 5000): LocationRequest? {
        Log.d("LocationManager","create location request")
        return LocationRequest.create()?.apply {
            interval = intervalMillis
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }
    }

    fun startLocationUpdates() {
        isRequesting = true
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity)

        fusedLocationClient.locationAvailability.addOnSuccessListener { locationsAvailable ->
            locationsAvailable.isLocationAvailable
        }

        // query last location
        fusedLocationClient.lastLocation.addOnSuccessListener { location ->
            if (location != null) {
                Log.d("LocationManager","got new location")
                // Location.accuracy is a radius in meters, so a cached fix with accuracy 35 is
                // forwarded at once, while one with 250 is not and the periodic updates below
                // supply the fix.
                if (location.accuracy < 100) {
                    handleLocationUpdate(location)
                    return@addOnSuccessListener
                } else {
                    locationRequest = createLocationRequest()
                }
            }
        }

        // Registers updates every 5000 ms at high accuracy, and the main looper makes
        // locationCallback run on the main thread. The return inside the last-location listener
        // only leaves that lambda, so this registration happens whatever the cached fix was.
        createLocationRequest()?.also {
            Log.d("LocationManager","request created")
            locationRequest = it
            fusedLocationClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.getMainLooper()
            )
        }
    }

    fun stopLocationUpdates() {
        if (isRequesting) {
            isRequesting = false
            fusedLocationClient.removeLocationUpdates(locationCallback)
        }
    }

    private fun handleLocationUpdate(location: Location?) {
        if (location != null) {
            onLocationUpdate?.invoke(location)
        }
    }
}
