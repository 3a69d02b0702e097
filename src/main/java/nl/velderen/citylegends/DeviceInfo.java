/*
 * Collects device and app facts for the page as plain values: the OS release, the secure Android
 * ID, the global device name, the model, the app's version string, and the requested permissions
 * that are currently granted. Every method is static and reads fresh each call, through the given
 * Context's content resolver or package manager where it needs one.
 */
package nl.velderen.citylegends;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

public class DeviceInfo {

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceName(Context context) {
        // Settings.Global.getString gives null when no device name is stored.
        return Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getAppVersion() {
        return BuildConfig.VERSION_NAME;
    }

    /** The manifest's permissions that are granted now */
    public static List<String> getGrantedPermissions(Context context) {
        List<String> granted = new ArrayList<>();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            for (String permission : info.requestedPermissions) {
                // Each permission declared in the manifest is checked at runtime, so one the user
                // denied or never granted is left out.
                if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                    granted.add(permission);
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) { }
        // When the package lookup throws, the exception is swallowed and the empty list is
        // returned.
        return granted;
    }
}
