/*
 * Wraps one Android runtime permission for a WebView activity. requestPermission either reports an
 * existing grant straight away or asks the system with the given result code. The caller must pass
 * the system's grant results back into handlePermissionResult, which then invokes onAuthorization
 * or onAuthorizationDenied. evaluateJavascript lets these callbacks call a function on the page
 * bridge, and showAppSettings opens the app's system settings page.
 */
package nl.velderen.citylegends.webview

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import nl.velderen.citylegends.MainActivity

/**
 * Handles permissions
 */
open class PermissionManager(
    private val activity: MainActivity,
    private val permission: String,
    private val resultCode: Int,
    var onAuthorization: (() -> Unit)? = null,
    var onAuthorizationDenied: (() -> Unit)? = null,
    private val debugName: String = "PermissionManager"
) {
    private fun getPermission(): Int {
        return ContextCompat.checkSelfPermission(activity, permission)
    }

    companion object {
        /**
         * Result codes are the ordinals (Camera 0, Storage 1, FineLocation 2), so reordering the
         * entries changes the codes passed to requestPermissions.
         */
        enum class ResultCode {
            Camera,
            Storage,
            FineLocation
        }
    }

    /**
     * Reports the current state without prompting: a grant calls onAuthorization and a denial
     * calls onAuthorizationDenied.
     */
    fun checkPermission() {
        Log.d(debugName,"check permission")
        when (getPermission()) {
            PackageManager.PERMISSION_GRANTED -> this.onAuthorization?.invoke()
            PackageManager.PERMISSION_DENIED -> this.onAuthorizationDenied?.invoke()
        }
    }

    fun requestPermission() {
        Log.d(debugName,"request permission")
        if (PackageManager.PERMISSION_GRANTED == getPermission()) {
            Log.d(debugName,"permission granted")
            this.onAuthorization?.invoke()
        } else {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(permission),
                resultCode
            )
        }
    }

    /**
     * An empty array is treated as a denial. Otherwise a single PERMISSION_GRANTED entry counts as
     * a grant, since requestPermission asks for only one permission.
     */
    fun handlePermissionResult(grantResults: IntArray) {
        if (grantResults.isEmpty()) {
            this.onAuthorizationDenied?.invoke()
        } else {
            val check =
                if (grantResults.contains(PackageManager.PERMISSION_GRANTED)) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            // The rationale flag is read before branching; when it is true after a denial,
            // checkPermission rereads the live state and dispatches from that.
            val shouldShowRequestPermissionRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
            if (check == PackageManager.PERMISSION_GRANTED) {
                this.onAuthorization?.invoke()

                // when permission is denied previously while asking for, check it again after pick from settings
            } else if (shouldShowRequestPermissionRationale) {
                Log.d(debugName, "permission denied previously")
                this.checkPermission()

                // when permission denied all the time
            } else {
                this.onAuthorizationDenied?.invoke()
            }
        }
    }

    fun evaluateJavascript(
        function: String,
        arguments: String = "",
        bridgeInterface: String = "window.citylegends"
    ) {
        // For function "handleStorageAuthorization" and no arguments the script is
        // "if(window.citylegends &&
        // window.citylegends.handleStorageAuthorization){window.citylegends.handleStorageAuthorization()}".
        val functionToCall = arrayOf(bridgeInterface, function).joinToString(separator = ".")
        // With arguments "52.37,4.89" the invoker is
        // window.citylegends.handleLocationUpdate(52.37,4.89); arguments are inserted verbatim, so
        // string values must already be quoted by the caller.
        val invoker = arrayOf(functionToCall, "($arguments)").joinToString(separator = "")
        // The guard skips the call when the bridge object or the function is absent, so the page
        // raises no error for it.
        val script =
            arrayOf("if($bridgeInterface && $functionToCall){", invoker, "}").joinToString(separator = "")

        Log.d("evaluateJavascript","function to call $functionToCall")
        Log.d("evaluateJavascript","invoker $invoker")
        Log.d("evaluateJavascript","script $script")
        // WebView methods must be called on its UI thread, so the script is posted to the view
        // rather than run on the caller's thread, such as from a permission or location callback.
        activity.webView.post {
            activity.webView.evaluateJavascript(script, null)
        }
    }

    // go to settings page if permission is denied all the time
    fun showAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.data = Uri.parse("package:" + activity.applicationContext.packageName)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        activity.startActivity(intent)
    }

}
