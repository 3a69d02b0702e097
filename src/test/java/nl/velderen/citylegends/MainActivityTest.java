/*
 * Builds MainActivity through Robolectric's full setup and checks its starting state. The WebView
 * must be fully transparent with JavaScript on, and the object registered as "Android" must be a
 * WebAppInterface. The page address must resolve to the local address the test build uses.
 */
package nl.velderen.citylegends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void appStartsWithHiddenWebViewBridgeAndAddress() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView webView = shadowOf(activity.webView);

        // A delta of zero demands an alpha of exactly 0.
        assertEquals(0f, activity.webView.getAlpha(), 0f);
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getJavascriptInterface("Android") instanceof WebAppInterface);
        assertEquals("http://localhost:8080/", webView.getLastLoadedUrl());
    }
}
