/*
 * Bridges the external-storage write permission to the web page: a PermissionManager for
 * WRITE_EXTERNAL_STORAGE, keyed by the Storage result code, reports a grant or denial by calling
 * handleStorageAuthorization or handleStorageAuthorizationDenied on the page bridge.
 */
package nl.velderen.citylegends.webview

import android.Manifest
import nl.velderen.citylegends.MainActivity

class StorageClient(activity: MainActivity) {

    val permissionManager = PermissionManager(
        activity,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        PermissionManager.Companion.ResultCode.Storage.ordinal,
        onAuthorization = this::onAuthorization,
        onAuthorizationDenied = this::onAuthorizationDenied,
        debugName = "StoragePermission"
    )

    private fun onAuthorization() {
        permissionManager.evaluateJavascript("handleStorageAuthorization")
    }

    private fun onAuthorizationDenied() {
        permissionManager.evaluateJavascript("handleStorageAuthorizationDenied")
    }
}
