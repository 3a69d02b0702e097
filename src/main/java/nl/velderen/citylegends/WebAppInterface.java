/*
 * Exposes native Android actions to JavaScript running in the activity's WebView: each annotated
 * public method is callable from the page and delegates to the activity's fields and helpers,
 * system intents or script evaluated back into the page. Methods that need to return data, such as
 * getDeviceInfo, return nothing and instead push their result back into the page through the
 * activity's webappInvoke. All calls depend on the MainActivity passed in at construction, which
 * is held for the object's whole life.
 */
package nl.velderen.citylegends;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAppInterface {
    private MainActivity mContext;

    /** Instantiate the interface and set the context */
    WebAppInterface(MainActivity context) {
        mContext = context;
    }

    @JavascriptInterface
    public void openAppSettings() {
        mContext.locationClient.getLocationManager().showAppSettings();
    }

    @JavascriptInterface
    public void showApp() {
        // Fades the WebView to full opacity over 500 ms. Passing a null listener clears any
        // listener left on the view's animator by an earlier animation.
        mContext.webView
            .animate()
            .alpha(1f)
            .setDuration(500)
            .setListener(null);
    }

    @JavascriptInterface
    public void playVideoById(String id) {
        // JSONObject.quote turns the id into a JavaScript string literal, so quotes in it cannot
        // end the script. The replace call then backslash-escapes double quotes and backslashes so
        // the id fits inside the attribute selector. Only the first matching element is played;
        // the try/catch ignores the case where none matches.
        String script = String.format("var id = %s; var query = '[data-video-id=\"' + id.replace(/[\"\\\\]/g, '\\\\$&') + '\"]'; console.log('play video (native)', query); try { document.querySelectorAll(query)[0].play() } catch (e) { }", JSONObject.quote(id));
        Log.d(id, "play video in web app " + script);
        mContext.webappEvaluate(script);
    }

    @JavascriptInterface
    public void pauseVideoById(String id) {
        // Same quoting and selector building as playVideoById, calling pause instead of play.
        String script = String.format("var id = %s; var query = '[data-video-id=\"' + id.replace(/[\"\\\\]/g, '\\\\$&') + '\"]'; console.log('pause video (native)', query); try { document.querySelectorAll(query)[0].pause() } catch (e) { }", JSONObject.quote(id));
        Log.d(id, "pause video in web app " + script);
        mContext.webappEvaluate(script);
    }

    @JavascriptInterface
    public void createToast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
    }

    @JavascriptInterface
    public void openShareSheet(String msg) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
        shareIntent.setType("text/plain");
        mContext.startActivity(Intent.createChooser(shareIntent, "Share using..."));
    }

    @JavascriptInterface
    public void hapticFeedback() {
        // Uses a fixed value of 50, where vibrate lets the page choose the duration.
        mContext.vibe.vibrate(50);
    }

    @JavascriptInterface
    public void vibrate(long duration) {
        mContext.vibe.vibrate(duration);
    }

    @JavascriptInterface
    public void sendMail(String to) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // A bare mailto: URI with ACTION_SENDTO limits the chooser to mail apps, while the
        // recipient travels separately as a one-element EXTRA_EMAIL array.
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        mContext.startActivity(Intent.createChooser(intent, "Send mail..."));
    }

    @JavascriptInterface
    public void openBrowser(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        mContext.startActivity(browserIntent);
    }

    @JavascriptInterface
    public void openMap(String query) {
        // The query is URL-encoded, so "Oude Markt 1" becomes query=Oude%20Markt%201.
        String url = "https://www.google.com/maps/search/?api=1&query=" + Uri.encode(query);
        Uri mapIntentUrl = Uri.parse(url);

        Intent googleMapsIntent = new Intent(Intent.ACTION_VIEW, mapIntentUrl);
        googleMapsIntent.setPackage("com.google.android.apps.maps");

        // Targets the Maps app only if it is installed. Otherwise the same URL is opened by any
        // app that handles it, such as a browser.
        if (googleMapsIntent.resolveActivity(mContext.getPackageManager()) != null) {
            mContext.startActivity(googleMapsIntent);
        } else {
            // Starting the fallback intent can still throw, for example when no app can view the
            // URL, so the failure is swallowed rather than allowed to crash the activity.
            try {
                Intent browserMapsIntent = new Intent(Intent.ACTION_VIEW, mapIntentUrl);
                mContext.startActivity(browserMapsIntent);
            } catch (Exception ignored) {
                // Don't. Crash.
            }
        }
    }

    @JavascriptInterface
    public void requestLocationPermission() {
        Log.d("JS", "request location permission");
        // These permission methods only delegate to the matching client's manager, so how and when
        // the page learns the outcome is up to those managers.
        mContext.locationClient.getLocationManager().requestPermission();
    }

    @JavascriptInterface
    public void checkLocationPermission() {
        Log.d("JS", "check location permission");
        mContext.locationClient.getLocationManager().checkPermission();
    }

    @JavascriptInterface
    public void requestCameraPermission() {
        Log.d("JS", "request camera permission");
        mContext.cameraClient.getPermissionManager().requestPermission();
    }

    @JavascriptInterface
    public void checkCameraPermission() {
        Log.d("JS", "check camera permission");
        mContext.cameraClient.getPermissionManager().checkPermission();
    }


    @JavascriptInterface
    public void requestStoragePermission() {
        Log.d("JS", "request storage permission");
        mContext.storageClient.getPermissionManager().requestPermission();
    }

    @JavascriptInterface
    public void checkStoragePermission() {
        Log.d("JS", "check storage permission");
        mContext.storageClient.getPermissionManager().checkPermission();
    }

    @JavascriptInterface
    public void getDeviceInfo() {
        SharedPreferences settings = mContext.getSharedPreferences("nl.velderen.citylegends.device", Context.MODE_PRIVATE);
        JSONObject response = new JSONObject();
        try {
            response.put("osVersion", DeviceInfo.getOsVersion());
            response.put("deviceId", DeviceInfo.getId(mContext));
            response.put("deviceName", DeviceInfo.getDeviceName(mContext));
            response.put("deviceModel", DeviceInfo.getDeviceModel());
            // Falls back to an empty string when no token has been stored yet.
            response.put("deviceToken", settings.getString("token", ""));
            response.put("appVersion", DeviceInfo.getAppVersion());
            response.put("appGrantedPermissions", new JSONArray(DeviceInfo.getGrantedPermissions(mContext)));
        } catch (JSONException exception) { }
        // Right double quotation marks in the serialized JSON are turned into plain double quotes
        // before the result is handed to webappInvoke under the DEVICE_INFO key.
        mContext.webappInvoke("DEVICE_INFO", response.toString().replace('\u201d', '"'));
    }

}
