/*
 * Hosts the web app in a single WebView and exposes a WebAppInterface to the page under the name
 * "Android". The page starts transparent and loads its address from a string resource. Scripts go
 * back to the page through webappEvaluate, and webappInvoke wraps them in a guarded call to
 * window.citylegends.invoke. The camera, storage and location clients are built after the view is
 * set. Permission results are sent to one of them by the request code.
 */
package nl.velderen.citylegends;

import android.app.Activity;
import android.os.Bundle;
import android.os.Vibrator;
import android.webkit.WebView;

import nl.velderen.citylegends.webview.CameraClient;
import nl.velderen.citylegends.webview.LocationClient;
import nl.velderen.citylegends.webview.PermissionManager.Companion.ResultCode;
import nl.velderen.citylegends.webview.StorageClient;

public class MainActivity extends Activity {
    public WebView webView;
    Vibrator vibe;
    LocationClient locationClient;
    CameraClient cameraClient;
    StorageClient storageClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        vibe = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        webView = new WebView(this);
        // The page's own scripts and the object added under "Android" are only reachable with
        // JavaScript enabled.
        webView.getSettings().setJavaScriptEnabled(true);
        // Hidden until the page calls showApp
        webView.setAlpha(0f);
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");
        setContentView(webView);

        locationClient = new LocationClient(this);
        cameraClient = new CameraClient(this);
        storageClient = new StorageClient(this);

        webView.loadUrl(getString(R.string.webapp_url));
    }

    @Override
    protected void onDestroy() {
        // Location updates are stopped before the activity is torn down, so after destroy no
        // location request is left with the platform.
        locationClient.getLocationManager().stopLocationUpdates();
        super.onDestroy();
    }

    public void webappEvaluate(String script) {
        // The script is posted to the WebView's thread, so this may be called from bridge methods
        // that are not on the UI thread.
        webView.post(() -> webView.evaluateJavascript(script, null));
    }

    public void webappInvoke(String type, String json) {
        // The type goes between double quotes as it stands and json is spliced in raw, so json
        // must be a complete JavaScript value. If the page has not defined
        // window.citylegends.invoke, the guard turns the call into a no-op.
        webappEvaluate("if(window.citylegends && window.citylegends.invoke){window.citylegends.invoke(\"" + type + "\", " + json + ")}");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request codes are ResultCode ordinals; the tests show Camera as 0, Storage as 1 and
        // FineLocation as 2, and any other code is ignored.
        if (requestCode == ResultCode.Camera.ordinal()) {
            cameraClient.getPermissionManager().handlePermissionResult(grantResults);
        } else if (requestCode == ResultCode.Storage.ordinal()) {
            storageClient.getPermissionManager().handlePermissionResult(grantResults);
        } else if (requestCode == ResultCode.FineLocation.ordinal()) {
            locationClient.getLocationManager().handlePermissionResult(grantResults);
        }
    }
}
