/*
 * Calls WebAppInterface the way the page would, through the object a freshly set-up MainActivity
 * registered as "Android". Effects are read back through Robolectric shadows: evaluated scripts,
 * toasts, vibrations, started intents, permission requests and location requests. Scripts reach
 * the WebView through a posted task, so lastScript runs the main looper before reading. The
 * permission tests index three parallel tables by a code 0, 1 or 2, for camera, storage and
 * location.
 */
package nl.velderen.citylegends;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WebAppInterfaceTest {
    /**
     * The index is also the request code MainActivity matches, so reordering this array or
     * HANDLERS breaks the permission loops.
     */
    private static final String[] PERMISSIONS = {
        Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * A denial is reported to the same handler name with "Denied" appended.
     */
    private static final String[] HANDLERS = {"handleCameraAuthorization", "handleStorageAuthorization", "handleLocationAuthorization"};

    /**
     * Kept so the location test can drive the activity through pause, stop and destroy.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebAppInterface bridge;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The cast holds because the registered object is the same WebAppInterface the page would
        // call.
        bridge = (WebAppInterface) shadowOf(activity.webView).getJavascriptInterface("Android");
    }

    private String lastScript() {
        // Idling runs the task that webappEvaluate posts; without it the script read would be the
        // previous one.
        shadowOf(getMainLooper()).idle();
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    private static String call(String function, String arguments) {
        // Rebuilds the guarded call the activity emits, so expected scripts can be compared whole.
        return "if(window.citylegends && window.citylegends." + function + "){window.citylegends." + function + "(" + arguments + ")}";
    }

    private Intent started() {
        // Each call consumes the oldest started intent, so repeated calls in one test see
        // successive starts.
        return shadowOf(activity).getNextStartedActivity();
    }

    private Intent chooserOf(Intent chooser, String title) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(title, chooser.getStringExtra(Intent.EXTRA_TITLE));
        // Unwraps the intent the chooser carries, after checking the chooser's action and title.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    @Test
    public void showAppFadesInOver500ms() {
        bridge.showApp();
        // animate() hands back the view's animator, so the duration showApp set is visible here.
        assertEquals(500, activity.webView.animate().getDuration());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1f, activity.webView.getAlpha(), 0f);
    }

    @Test
    public void playAndPauseVideoKeepTheIdOneQuotedString() {
        // The id contains a double quote, which must arrive escaped in the JavaScript literal.
        bridge.playVideoById("a\"b");
        String play = lastScript();
        // In JavaScript this reads var id = "a\"b"; which keeps the id one quoted string.
        assertTrue(play.startsWith("var id = \"a\\\"b\"; "));
        assertTrue(play.contains("document.querySelectorAll(query)[0].play()"));

        bridge.pauseVideoById("v1");
        String pause = lastScript();
        assertTrue(pause.startsWith("var id = \"v1\"; "));
        assertTrue(pause.contains("document.querySelectorAll(query)[0].pause()"));
    }

    @Test
    public void createToastShowsLongToast() {
        bridge.createToast("Hello");
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void openShareSheetSharesPlainText() {
        bridge.openShareSheet("Look");
        Intent share = chooserOf(started(), "Share using...");
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Look", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void hapticFeedbackAndVibrateRunTheVibrator() {
        bridge.hapticFeedback();
        // hapticFeedback always uses 50 ms, while vibrate passes its millisecond argument through,
        // here 300.
        assertEquals(50, shadowOf(activity.vibe).getMilliseconds());
        bridge.vibrate(300);
        assertEquals(300, shadowOf(activity.vibe).getMilliseconds());
    }

    @Test
    public void sendMailAddressesTheMail() {
        bridge.sendMail("a@b.nl");
        Intent mail = chooserOf(started(), "Send mail...");
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The data is a bare mailto: and the recipient travels in EXTRA_EMAIL as a one-element
        // array.
        assertEquals(Uri.parse("mailto:"), mail.getData());
        assertArrayEquals(new String[]{"a@b.nl"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void openBrowserViewsTheAddress() {
        bridge.openBrowser("https://example.org/");
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/"), view.getData());
    }

    @Test
    public void openMapUsesGoogleMapsOnlyWhenInstalled() {
        Uri search = Uri.parse("https://www.google.com/maps/search/?api=1&query=Utrecht");
        bridge.openMap("Utrecht");
        Intent any = started();
        assertEquals(search, any.getData());
        // With no Maps app resolvable, the intent names no package, so any app may handle it.
        assertNull(any.getPackage());

        Intent maps = new Intent(Intent.ACTION_VIEW, search).setPackage("com.google.android.apps.maps");
        // Registering an activity for exactly the package-pinned search intent makes it
        // resolvable, so the second openMap call pins that package.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(maps,
            ShadowResolveInfo.newResolveInfo("Maps", "com.google.android.apps.maps", "Maps"));
        bridge.openMap("Utrecht");
        assertEquals("com.google.android.apps.maps", started().getPackage());
    }

    @Test
    public void openAppSettingsShowsThisAppsDetails() {
        bridge.openAppSettings();
        Intent settings = started();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:nl.velderen.citylegends"), settings.getData());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
        // Masking with the three flags checks that each is set and ignores any others.
        assertEquals(flags, settings.getFlags() & flags);
    }

    @Test
    public void getDeviceInfoInvokesThePageWithGrantedPermissions() throws Exception {
        // Values go into Robolectric's settings store, where DeviceInfo.getId and getDeviceName
        // read them back.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "id-1");
        Settings.Global.putString(activity.getContentResolver(), Settings.Global.DEVICE_NAME, "Phone");
        // Only the camera is granted, so fine location is expected to be absent from the list.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        bridge.getDeviceInfo();

        String prefix = "if(window.citylegends && window.citylegends.invoke){window.citylegends.invoke(\"DEVICE_INFO\", ";
        String script = lastScript();
        assertTrue(script.startsWith(prefix) && script.endsWith(")}"));
        // Dropping the known prefix and the closing ")}", two characters, leaves just the JSON
        // argument.
        JSONObject info = new JSONObject(script.substring(prefix.length(), script.length() - 2));
        assertEquals(android.os.Build.VERSION.RELEASE, info.getString("osVersion"));
        assertEquals("id-1", info.getString("deviceId"));
        assertEquals("Phone", info.getString("deviceName"));
        assertEquals(android.os.Build.MODEL, info.getString("deviceModel"));
        assertEquals("", info.getString("deviceToken"));
        // The expected version matches BuildConfig.VERSION_NAME.
        assertEquals("1.0", info.getString("appVersion"));
        // The array is searched as text, so this checks for the permission names and not their
        // order.
        String granted = info.getJSONArray("appGrantedPermissions").toString();
        assertTrue(granted.contains(Manifest.permission.CAMERA));
        assertFalse(granted.contains(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    private void check(int code) {
        // Picks the check method by code, in the order of PERMISSIONS.
        new Runnable[]{bridge::checkCameraPermission, bridge::checkStoragePermission, bridge::checkLocationPermission}[code].run();
    }

    private void request(int code) {
        new Runnable[]{bridge::requestCameraPermission, bridge::requestStoragePermission, bridge::requestLocationPermission}[code].run();
    }

    private void grant(int code) {
        // Grants through the application shadow, whose state checkSelfPermission reports.
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS[code]);
    }

    @Test
    public void checkReportsTheStateWithoutPrompting() {
        for (int code = 0; code < 3; code++) {
            check(code);
            // Before the grant each check reports the denied handler; after it, the plain one.
            assertEquals(call(HANDLERS[code] + "Denied", ""), lastScript());
            grant(code);
            check(code);
            assertEquals(call(HANDLERS[code], ""), lastScript());
        }
        // Null means no permission request was ever made to the system, so checking never prompts.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void requestWhenGrantedAuthorizesAtOnce() {
        for (int code = 0; code < 3; code++) {
            grant(code);
            request(code);
            // An already-held permission is answered at once, and the assertion below shows no
            // prompt was made.
            assertEquals(call(HANDLERS[code], ""), lastScript());
        }
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void requestAsksTheSystemAndTheAnswerReachesItsManager() {
        for (int code = 0; code < 3; code++) {
            request(code);
            PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            // The system sees the loop index as the request code, which ties PERMISSIONS to the
            // ResultCode order.
            assertEquals(code, asked.requestCode);
            assertArrayEquals(new String[]{PERMISSIONS[code]}, asked.requestedPermissions);

            // Results are fed straight into the activity; a grant reaches the plain handler, and a
            // later denial on the same manager reaches the Denied one.
            activity.onRequestPermissionsResult(code, asked.requestedPermissions, new int[]{PERMISSION_GRANTED});
            assertEquals(call(HANDLERS[code], ""), lastScript());
            activity.onRequestPermissionsResult(code, asked.requestedPermissions, new int[]{PERMISSION_DENIED});
            assertEquals(call(HANDLERS[code] + "Denied", ""), lastScript());
        }
    }

    @Test
    public void deniedWithRationaleIsCheckedAgainAndEmptyIsDenied() {
        String[] camera = {Manifest.permission.CAMERA};
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        grant(0);
        // A denied result while the rationale flag is set and the permission is in fact held still
        // ends in authorization. So in this case the manager looks at the current state, not only
        // at grantResults.
        activity.onRequestPermissionsResult(0, camera, new int[]{PERMISSION_DENIED});
        assertEquals(call("handleCameraAuthorization", ""), lastScript());

        // An empty result array, as for a cancelled request, counts as a denial.
        activity.onRequestPermissionsResult(0, camera, new int[0]);
        assertEquals(call("handleCameraAuthorizationDenied", ""), lastScript());
    }

    @Test
    public void locationFixesReachThePageAfterAuthorizationUntilDestroy() {
        grant(2);
        // With the permission held, requesting authorizes at once, and the fixes below show
        // updates have started.
        bridge.requestLocationPermission();
        assertEquals(call("handleLocationAuthorization", ""), lastScript());

        LocationManager platform = activity.getSystemService(LocationManager.class);
        for (double[] fix : new double[][]{{52.37, 4.89}, {51.92, 4.48}}) {
            // Each fix is stamped with the current elapsed time after the clock moves on five
            // seconds, so each is newer than the last.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(fix[0]);
            location.setLongitude(fix[1]);
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(platform).simulateLocation(location);
            // The page gets latitude then longitude as Java prints the doubles, for example
            // 52.37,4.89 for the first fix.
            assertEquals(call("handleLocationUpdate", fix[0] + "," + fix[1]), lastScript());
        }

        controller.pause().stop().destroy();
        // An empty request list for GPS shows the activity's destroy removed its location
        // listener.
        assertTrue(shadowOf(platform).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }
}
