package id.brivito.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app and calls plugin methods through Capacitor's message handler, as the web layer does. */
final class Bridge {
    final MainActivity activity;
    private final WebView webView;
    private final MessageHandler handler;
    private int nextId;

    Bridge() {
        // The device's system WebView, whose version Capacitor checks at start.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
        handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    }

    /** Posts {callbackId, pluginId, methodName, options} and returns the callbackId. */
    String post(String pluginId, String methodName, String options) throws Exception {
        String callbackId = String.valueOf(++nextId);
        JSONObject message = new JSONObject()
            .put("callbackId", callbackId)
            .put("pluginId", pluginId)
            .put("methodName", methodName)
            .put("options", new JSONObject(options));
        handler.postMessage(message.toString());
        return callbackId;
    }

    /** Runs the main looper until the bridge hands the answer for callbackId to fromNative. */
    JSONObject await(String callbackId) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.startsWith("window.Capacitor.fromNative(")) {
                JSONObject answer = new JSONObject(js.substring(28, js.length() - 1));
                if (callbackId.equals(answer.optString("callbackId"))) {
                    return answer;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to call " + callbackId);
    }

    JSONObject call(String pluginId, String methodName, String options) throws Exception {
        return await(post(pluginId, methodName, options));
    }

    /** The data of a resolved call; fails with the error when it was rejected. */
    JSONObject resolved(String pluginId, String methodName, String options) throws Exception {
        JSONObject answer = call(pluginId, methodName, options);
        if (!answer.getBoolean("success")) {
            throw new AssertionError(answer.toString());
        }
        return answer.optJSONObject("data");
    }

    /** The message of a rejected call; fails when it resolved. */
    String rejected(String pluginId, String methodName, String options) throws Exception {
        JSONObject answer = call(pluginId, methodName, options);
        if (answer.getBoolean("success")) {
            throw new AssertionError(answer.toString());
        }
        return answer.getJSONObject("error").getString("message");
    }
}
