/*
 * Connects fine-location permission and location fixes to the web page. Its LocationManager calls
 * back on grant, on denial and on each fix. A grant first starts location updates and then
 * notifies the page.
 */
package nl.velderen.citylegends.webview

import android.location.Location
import android.util.Log
import nl.velderen.citylegends.MainActivity

class LocationClient(activity: MainActivity) {

    val locationManager = LocationManager(
        activity,
        onAuthorization = this::handleLocationAuthorization,
        onAuthorizationDenied = this::handleLocationAuthorizationDenied,
        onLocationUpdate = this::handleLocationUpdate
    )


    private fun handleLocationAuthorization() {
        Log.d("WebClient", "location permission!")
        locationManager.startLocationUpdates()
        locationManager.evaluateJavascript("handleLocationAuthorization")
    }

    private fun handleLocationAuthorizationDenied() {
        Log.d("WebClient", "location denied...")
        locationManager.evaluateJavascript("handleLocationAuthorizationDenied")
    }

    private fun handleLocationUpdate(location: Location) {
        Log.d("WebClient", "location update ${location.latitude}, ${location.longitude}")
        // Latitude 52.37 and longitude 4.89 give "52.37,4.89", which is inserted unquoted into the
        // call, so the page function receives two numeric arguments.
        val latlng = "${location.latitude},${location.longitude}"
        locationManager.evaluateJavascript("handleLocationUpdate", latlng)
    }

}
