/*
 * Checks CustomerDisplay against Robolectric's display manager. With no second display nothing is
 * shown; with one added, the plugin opens a Presentation holding a WebView that loads the display
 * route and receives payloads as JavaScript. Also checks that the SUNMI LCD calls reject when no
 * SUNMI service is bound.
 */
package id.brivito.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

/** CustomerDisplay's second screen, and its LCD calls on a device without the SUNMI service. */
@RunWith(RobolectricTestRunner.class)
public class CustomerDisplayPluginTest {
    private Bridge bridge;

    @Before
    public void startApp() {
        bridge = new Bridge();
    }

    /**
     * Depth-first search of the view tree; returns the first WebView it meets, or null when there
     * is none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void withoutSecondScreenNothingIsShown() throws Exception {
        JSONObject available = bridge.resolved("CustomerDisplay", "isAvailable", "{}");
        assertFalse(available.getBoolean("available"));
        assertEquals(0, available.getInt("count"));
        assertFalse(bridge.resolved("CustomerDisplay", "show", "{}").getBoolean("shown"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void showsThePageOnTheSecondScreenAndPushesPayloads() throws Exception {
        // Adds a second display whose qualifiers give it a 480x272 dp size. Its id is expected as
        // the first entry of displays.
        int displayId = ShadowDisplayManager.addDisplay("w480dp-h272dp");
        JSONObject available = bridge.resolved("CustomerDisplay", "isAvailable", "{}");
        assertTrue(available.getBoolean("available"));
        assertEquals(displayId, available.getJSONArray("displays").getJSONObject(0).getInt("id"));

        // The options hold payload as a string, so the plugin receives the JSON text {"total":1}
        // and passes it on as text, not as an object.
        assertTrue(bridge.resolved("CustomerDisplay", "show", "{\"payload\":\"{\\\"total\\\":1}\"}")
            .getBoolean("shown"));
        Dialog presentation = ShadowDialog.getLatestDialog();
        assertTrue(presentation.isShowing());
        assertEquals(displayId, ((android.app.Presentation) presentation).getDisplay().getDisplayId());
        WebView page = findWebView(presentation.getWindow().getDecorView());
        assertEquals("http://localhost/#/display", shadowOf(page).getLastLoadedUrl());

        // The payload waits for the page, then each update is pushed at once.
        shadowOf(page).getWebViewClient().onPageFinished(page, "http://localhost/#/display");
        // Robolectric never loads the page, so onPageFinished is invoked by hand. The waiting
        // payload is then expected inside a guarded call, escaped as a JS string literal, so a
        // page without the setter, or a setter that throws, does nothing.
        assertEquals("try{window.__setCustomerDisplayPayload&&window.__setCustomerDisplayPayload(\"{\\\"total\\\":1}\");}catch(e){}",
            shadowOf(page).getLastEvaluatedJavascript());
        bridge.resolved("CustomerDisplay", "update", "{\"payload\":\"{\\\"total\\\":2}\"}");
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("{\\\"total\\\":2}"));

        // After hide, an update must neither fail nor open a new dialog: the latest dialog is
        // still the hidden one.
        bridge.resolved("CustomerDisplay", "hide", "{}");
        assertFalse(presentation.isShowing());
        bridge.resolved("CustomerDisplay", "update", "{\"payload\":\"{\\\"total\\\":3}\"}");
        assertEquals(presentation, ShadowDialog.getLatestDialog());
    }

    @Test
    public void sunmiLcdCallsFailWithoutTheService() throws Exception {
        assertFalse(bridge.resolved("CustomerDisplay", "isSunmiLcdAvailable", "{}").getBoolean("available"));
        String missing = "Layanan customer display SUNMI LCD belum terhubung.";
        assertEquals(missing, bridge.rejected("CustomerDisplay", "sendSunmiLcdCommand", "{\"flag\":2}"));
        assertEquals(missing, bridge.rejected("CustomerDisplay", "updateSunmiLcd", "{\"top\":\"Total\"}"));
        assertEquals(missing, bridge.rejected("CustomerDisplay", "hideSunmiLcd", "{}"));
        // A bad bitmap is rejected with the Base64 decoder's message rather than the
        // missing-service one, so decoding comes before the service check.
        assertEquals("bad base-64", bridge.rejected("CustomerDisplay", "updateSunmiLcd", "{\"bitmapBase64\":\"=\"}"));
    }
}
