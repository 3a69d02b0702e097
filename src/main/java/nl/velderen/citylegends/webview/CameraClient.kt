/*
 * Bridges the camera permission to the web page: a PermissionManager for CAMERA, keyed by the
 * Camera result code, reports a grant or denial by calling handleCameraAuthorization or
 * handleCameraAuthorizationDenied on the page bridge.
 */
package nl.velderen.citylegends.webview

import android.Manifest
import nl.velderen.citylegends.MainActivity

class CameraClient(activity: MainActivity) {

    val permissionManager = PermissionManager(
        activity,
        Manifest.permission.CAMERA,
        PermissionManager.Companion.ResultCode.Camera.ordinal,
        onAuthorization = this::onAuthorization,
        onAuthorizationDenied = this::onAuthorizationDenied,
        debugName = "CameraPermission"
    )

    private fun onAuthorization() {
        permissionManager.evaluateJavascript("handleCameraAuthorization")
    }

    private fun onAuthorizationDenied() {
        permissionManager.evaluateJavascript("handleCameraAuthorizationDenied")
    }
}
