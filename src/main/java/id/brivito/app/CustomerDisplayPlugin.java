/*
 * Exposes a Capacitor plugin that drives a customer-facing screen in two ways: an Android
 * Presentation hosting a WebView on a secondary display, and an LCD panel reached through
 * SunmiHardwareManager. For the display path, show records the URL and payload and registers a
 * display listener, then posts showInternal to the main thread, which finds a non-default display
 * and creates a CustomerPresentation. When that page finishes loading, onPageFinished sets
 * pageReady and pushPayloadToWebView injects the buffered payload through evaluateJavascript;
 * update refreshes the buffer and pushes it or re-shows the page. Presentation creation, dismissal
 * and WebView access are posted to the main thread, while LCD calls are serialized on one
 * background thread.
 */
package id.brivito.app;

import android.app.Presentation;
import android.content.Context;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.media.MediaRouter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@CapacitorPlugin(name = "CustomerDisplay")
public class CustomerDisplayPlugin extends Plugin {

    /**
     * Null when nothing is shown; replaced by showInternal and cleared by dismissInternal, and
     * read by the display listener to decide whether to restore or dismiss.
     */
    private CustomerPresentation presentation;
    /**
     * Created lazily on the first show and unregistered in handleOnDestroy; null means no listener
     * is registered.
     */
    private DisplayManager.DisplayListener displayListener;
    /**
     * Every Presentation and WebView operation is posted here because both must run on the UI
     * thread; display listener callbacks are delivered here too.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Single-thread executor keeps Sunmi LCD calls off the main thread and serialized.
    private final ExecutorService sunmiPool = Executors.newSingleThreadExecutor();

    // Latest payload pushed to the customer window. Buffered here so __setCustomerDisplayPayload
    // can be invoked again whenever:
    //   1. The Presentation WebView finishes loading
    //   2. A secondary display is re-added after being unplugged
    // Buffered as a JSON string so it can be quoted directly into the injected JS.
    private String lastPayloadJson = "";
    // Last URL we were asked to display — used to auto-restore if the secondary
    // display is re-attached after being unplugged.
    private String lastUrl = "";
    // True once the customer page has finished loading and is ready to receive
    // payload pushes via evaluateJavascript.
    private boolean pageReady = false;

    @Override
    public void load() {
        super.load();
        // Initialize the hardware bridges up front.
        SunmiHardwareManager.getInstance().init(getContext());
        IminHardwareManager.getInstance().init(getContext());
    }

    /**
     * Searches presentation-category displays first, then all displays, then the selected
     * live-video MediaRouter route, skipping the built-in default display at every step so the
     * cashier screen is never picked. Returns the first match, or null when the context is null or
     * nothing qualifies.
     */
    private Display findSecondaryDisplay() {
        Context ctx = getContext();
        if (ctx == null) return null;
        DisplayManager dm = (DisplayManager) ctx.getSystemService(Context.DISPLAY_SERVICE);
        if (dm != null) {
            // Prefer displays in the presentation category.
            Display[] presentations = dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
            if (presentations != null) {
                for (Display d : presentations) {
                    if (d != null && d.getDisplayId() != Display.DEFAULT_DISPLAY) return d;
                }
            }
            // Accepts secondary panels that are not flagged in the presentation category.
            Display[] all = dm.getDisplays();
            if (all != null) {
                for (Display d : all) {
                    if (d != null && d.getDisplayId() != Display.DEFAULT_DISPLAY) return d;
                }
            }
        }
        // Fallback: the presentation display of the selected live-video MediaRouter route.
        try {
            MediaRouter mr = (MediaRouter) ctx.getSystemService(Context.MEDIA_ROUTER_SERVICE);
            if (mr != null) {
                MediaRouter.RouteInfo route = mr.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
                if (route != null) {
                    Display d = route.getPresentationDisplay();
                    if (d != null && d.getDisplayId() != Display.DEFAULT_DISPLAY) return d;
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Idempotent; without a context nothing is registered, and the next show tries again.
     */
    private void ensureDisplayListener() {
        if (displayListener != null || getContext() == null) return;
        DisplayManager dm = (DisplayManager) getContext().getSystemService(Context.DISPLAY_SERVICE);
        if (dm == null) return;
        displayListener = new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {
                // If a presentation was requested before the secondary display was attached,
                // auto-restore.
                if (!lastUrl.isEmpty() && (presentation == null || !presentation.isShowing())) {
                    // lastUrl is non-empty only while show has been called without a later hide.
                    // showInternal repeats the display search, so the restore works even if the
                    // re-added display has a new id.
                    mainHandler.post(() -> showInternal(lastUrl));
                }
            }

            @Override
            public void onDisplayRemoved(int displayId) {
                // Only reacts when the removed display is the one hosting our window. Passing
                // false keeps the buffered payload, and lastUrl is untouched, so onDisplayAdded
                // can restore the same content later.
                if (presentation != null && presentation.getDisplay().getDisplayId() == displayId) {
                    mainHandler.post(() -> dismissInternal(false));
                }
            }

            @Override
            public void onDisplayChanged(int displayId) {}
        };
        // Callbacks run on mainHandler's thread, the same thread as showInternal and
        // dismissInternal, so presentation is not touched concurrently.
        dm.registerDisplayListener(displayListener, mainHandler);
    }

    @Override
    protected void handleOnDestroy() {
        if (displayListener != null && getContext() != null) {
            DisplayManager dm = (DisplayManager) getContext().getSystemService(Context.DISPLAY_SERVICE);
            if (dm != null) dm.unregisterDisplayListener(displayListener);
            displayListener = null;
        }
        // Posted so the teardown happens on the main thread; it also drops the buffered payload,
        // and with the listener gone no restore can follow.
        mainHandler.post(() -> dismissInternal(true));
        sunmiPool.shutdown();
        super.handleOnDestroy();
    }

    /**
     * Builds one entry with id, name and rotation, plus real pixel width and height; if
     * getRealMetrics throws, the size keys are simply left out.
     */
    private JSObject describeDisplay(Display d, String fallbackName) {
        JSObject item = new JSObject();
        item.put("id", d.getDisplayId());
        item.put("name", d.getName() != null ? d.getName() : fallbackName);
        item.put("rotation", d.getRotation());
        try {
            DisplayMetrics dm = new DisplayMetrics();
            d.getRealMetrics(dm);
            item.put("width", dm.widthPixels);
            item.put("height", dm.heightPixels);
        } catch (Throwable ignored) {}
        return item;
    }

    @PluginMethod
    public void isAvailable(PluginCall call) {
        Context ctx = getContext();
        DisplayManager dm = ctx != null ? (DisplayManager) ctx.getSystemService(Context.DISPLAY_SERVICE) : null;
        JSArray arr = new JSArray();
        if (dm != null) {
            // Every non-default display is listed.
            Display[] all = dm.getDisplays();
            for (Display d : all) {
                if (d == null || d.getDisplayId() == Display.DEFAULT_DISPLAY) continue;
                arr.put(describeDisplay(d, "Layar Sekunder"));
            }
        }
        // Used when DisplayManager is unavailable or lists no secondary display, giving the
        // MediaRouter route a chance to supply one.
        if (arr.length() == 0) {
            // Nothing listed by DisplayManager: try the presentation-category and MediaRouter lookup.
            Display fallback = findSecondaryDisplay();
            if (fallback != null) {
                arr.put(describeDisplay(fallback, "Layar Sekunder POS"));
            }
        }
        JSObject ret = new JSObject();
        // available is true exactly when at least one entry was added, and count equals the number
        // of entries.
        ret.put("available", arr.length() > 0);
        ret.put("count", arr.length());
        // For example, MANUFACTURER "Maker" and MODEL "X1" give "Maker X1"; a null manufacturer
        // leaves just the model.
        ret.put("deviceModel", (Build.MANUFACTURER != null ? Build.MANUFACTURER + " " : "")
            + (Build.MODEL != null ? Build.MODEL : ""));
        ret.put("displays", arr);
        call.resolve(ret);
    }

    @PluginMethod
    public void show(PluginCall call) {
        String url = call.getString("url", "");
        String payload = call.getString("payload", "");
        // An empty or absent payload keeps the previously buffered one, so calling show without a
        // payload redisplays the last content.
        if (payload != null && !payload.isEmpty()) lastPayloadJson = payload;
        // Default: the /display route of the bundled web app.
        if (url == null || url.isEmpty()) {
            String localUrl = bridge != null ? bridge.getLocalUrl() : "https://localhost";
            url = localUrl + "/#/display";
        }
        // Stored before the post so the display listener can restore later even if no display is
        // attached now and this call resolves with shown false.
        lastUrl = url;
        ensureDisplayListener();
        final String targetUrl = url;
        mainHandler.post(() -> {
            // shown is false when no secondary display is found, the activity is missing or
            // finishing, or creating the Presentation throws.
            boolean shown = showInternal(targetUrl);
            JSObject ret = new JSObject();
            ret.put("shown", shown);
            call.resolve(ret);
        });
    }

    @PluginMethod
    public void update(PluginCall call) {
        String payload = call.getString("payload", "");
        if (payload != null && !payload.isEmpty()) lastPayloadJson = payload;
        mainHandler.post(() -> {
            // If the window is showing but its page is still loading, the push is skipped and
            // onPageFinished replays the buffered payload, so the update is not lost.
            if (presentation != null && presentation.isShowing()) {
                pushPayloadToWebView();
            } else if (!lastUrl.isEmpty()) {
                // Presentation is gone but a URL is still known — re-show it.
                showInternal(lastUrl);
            }
            // Resolves whether or not anything could be displayed.
            call.resolve();
        });
    }

    @PluginMethod
    public void hide(PluginCall call) {
        // Cleared before the post so neither onDisplayAdded nor update can bring the window back,
        // and so a later show without a payload does not replay old content, while a show with
        // a payload that follows before the teardown runs keeps its payload.
        lastUrl = "";
        lastPayloadJson = "";
        mainHandler.post(() -> {
            dismissInternal(false);
            call.resolve();
        });
    }

    // ── Sunmi LCD ─────────────────────────────────────────────────────────────
    //
    // All LCD calls run on `sunmiPool`, off the main thread.

    @PluginMethod
    public void isSunmiLcdAvailable(PluginCall call) {
        sunmiPool.execute(() -> {
            JSObject ret = SunmiHardwareManager.getInstance().getStatusInfo();
            call.resolve(ret);
        });
    }

    @PluginMethod
    public void sendSunmiLcdCommand(PluginCall call) {
        // Defaults to 1 when absent; the value is passed through to the manager unchanged.
        int flag = call.getInt("flag", 1);
        sunmiPool.execute(() -> {
            try {
                SunmiHardwareManager.getInstance().sendLcdCommand(flag);
                call.resolve();
            } catch (Exception e) {
                // Falls back to toString when the exception carries no message.
                call.reject(e.getMessage() != null ? e.getMessage() : e.toString(), e);
            }
        });
    }

    @PluginMethod
    public void updateSunmiLcd(PluginCall call) {
        String bitmapBase64 = call.getString("bitmapBase64", "");
        String top = call.getString("top", "");
        String bottom = call.getString("bottom", "");
        JSArray linesArr = call.getArray("multiLines");
        JSArray alignArr = call.getArray("align");
        sunmiPool.execute(() -> {
            try {
                // A non-empty bitmap takes precedence; the text fields are then ignored.
                if (bitmapBase64 != null && !bitmapBase64.isEmpty()) {
                    // Malformed Base64 throws IllegalArgumentException, which the catch below
                    // turns into a rejection.
                    byte[] bytes = Base64.decode(bitmapBase64, Base64.DEFAULT);
                    SunmiHardwareManager.getInstance().sendLcdBitmap(bytes);
                } else {
                    String[] multiLines = null;
                    int[] aligns = null;
                    // multiLines stays null when the array is absent or empty. aligns is built
                    // only when its length matches, so 3 lines with 2 alignments leaves aligns
                    // null; missing alignment entries default to 1 and missing lines become "".
                    if (linesArr != null && linesArr.length() > 0) {
                        multiLines = new String[linesArr.length()];
                        for (int i = 0; i < linesArr.length(); i++) {
                            multiLines[i] = linesArr.optString(i, "");
                        }
                        if (alignArr != null && alignArr.length() == multiLines.length) {
                            aligns = new int[alignArr.length()];
                            for (int i = 0; i < alignArr.length(); i++) {
                                aligns[i] = alignArr.optInt(i, 1);
                            }
                        }
                    }
                    SunmiHardwareManager.getInstance().sendLcdText(top, bottom, multiLines, aligns);
                }
                call.resolve();
            } catch (Exception e) {
                call.reject(e.getMessage() != null ? e.getMessage() : e.toString(), e);
            }
        });
    }

    @PluginMethod
    public void hideSunmiLcd(PluginCall call) {
        // getBoolean may return null, and Boolean.TRUE.equals treats that as false.
        boolean sleep = Boolean.TRUE.equals(call.getBoolean("sleep", false));
        sunmiPool.execute(() -> {
            try {
                // Both commands run on the single LCD thread, so they reach the manager in this
                // order.
                SunmiHardwareManager.getInstance().sendLcdCommand(4);
                if (sleep) {
                    SunmiHardwareManager.getInstance().sendLcdCommand(3);
                }
                call.resolve();
            } catch (Exception e) {
                call.reject(e.getMessage() != null ? e.getMessage() : e.toString(), e);
            }
        });
    }

    /**
     * Must run on the main thread. Returns true when a window was created or was already showing
     * on the chosen display.
     */
    private boolean showInternal(String url) {
        Display secondary = findSecondaryDisplay();
        if (secondary == null || getActivity() == null || getActivity().isFinishing()) return false;
        // If a presentation is already tied to this display with the same URL, just push the
        // latest payload instead of recreating it.
        if (presentation != null && presentation.isShowing()
            && presentation.getDisplay().getDisplayId() == secondary.getDisplayId()
            && url.equals(presentation.initialUrl)) {
            // Reusing the window avoids reloading the page; the push itself still waits for
            // pageReady.
            pushPayloadToWebView();
            return true;
        }
        // A window that is not showing, sits on another display or shows another URL is torn down
        // first, keeping the buffered payload for the new page.
        dismissInternal(false);
        try {
            // Reset before the new page exists, so any push before its onPageFinished is skipped
            // instead of reaching an unloaded page.
            pageReady = false;
            presentation = new CustomerPresentation(getActivity(), secondary, url);
            // show() triggers onCreate, which builds the WebView and starts loading the URL.
            presentation.show();
            return true;
        } catch (Exception e) {
            // Creation failures, such as WindowManager.InvalidDisplayException when the display
            // has just vanished, leave no half-built window referenced.
            presentation = null;
            return false;
        }
    }

    private void dismissInternal(boolean clearPayload) {
        // Reset first so no push reaches the WebView once teardown begins.
        pageReady = false;
        if (clearPayload) lastPayloadJson = "";
        if (presentation != null) {
            try {
                // The WebView is destroyed before the window is dismissed; errors are ignored so
                // presentation is still cleared afterwards.
                presentation.destroyWebView();
                presentation.dismiss();
            } catch (Exception ignored) {}
            presentation = null;
        }
    }

    private void pushPayloadToWebView() {
        // If any guard fails this is a no-op and the payload stays buffered for the next attempt.
        if (presentation == null || !pageReady) return;
        if (lastPayloadJson == null || lastPayloadJson.isEmpty()) return;
        WebView wv = presentation.getWebView();
        if (wv == null) return;
        // JSONObject.quote escapes the payload as a JS string literal (e.g. "{\"x\":1}"),
        // which guarantees the JSON survives being embedded in another script regardless
        // of any quotes/newlines inside its content.
        String quoted = JSONObject.quote(lastPayloadJson);
        // The && check avoids an error when the page has not defined the function yet, the
        // try/catch swallows errors thrown inside it, and the null callback ignores the result.
        String js = "try{window.__setCustomerDisplayPayload&&window.__setCustomerDisplayPayload(" + quoted + ");}catch(e){}";
        wv.evaluateJavascript(js, null);
    }

    /**
     * An inner class so its WebView client can use the outer bridge, set pageReady and call
     * pushPayloadToWebView.
     */
    private class CustomerPresentation extends Presentation {

        /**
         * Loaded once, in onCreate.
         */
        private final String initialUrl;
        private WebView webView;

        CustomerPresentation(Context outerContext, Display display, String url) {
            super(outerContext, display);
            this.initialUrl = url;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Cancelling is disabled, so the window goes away only through dismissInternal.
            setCancelable(false);
            // Keep the secondary screen awake; the window takes no input focus.
            Window win = getWindow();
            if (win != null) {
                win.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }

            FrameLayout root = new FrameLayout(getContext());
            // The same dark color on the root and the WebView avoids a bright flash before the
            // page paints.
            root.setBackgroundColor(Color.parseColor("#0f172a"));
            root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

            webView = new WebView(getContext());

            webView.setBackgroundColor(Color.parseColor("#0f172a"));
            webView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setAllowFileAccess(true);
            // Lets media start without a tap.
            settings.setMediaPlaybackRequiresUserGesture(false);
            // Disable zoom on the customer screen.
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            settings.setSupportZoom(false);
            settings.setBuiltInZoomControls(false);
            settings.setDisplayZoomControls(false);
            // Pins text zoom at 100% so the system font-size setting does not rescale the page.
            settings.setTextZoom(100);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    // Route asset loads through the bridge's local server so https://localhost/assets/* resolves.
                    if (bridge != null && bridge.getLocalServer() != null) {
                        // The Capacitor local server serves the bundled assets, so the same local
                        // URLs as the main app resolve; without it, requests load normally.
                        return bridge.getLocalServer().shouldInterceptRequest(request);
                    }
                    return super.shouldInterceptRequest(view, request);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Each finished load marks the page ready and replays the latest buffered
                    // payload.
                    pageReady = true;
                    // Replay latest payload now that the page has loaded.
                    pushPayloadToWebView();
                }
            });
            root.addView(webView);
            setContentView(root);
            webView.loadUrl(initialUrl);
        }

        /**
         * Null before onCreate and after destroyWebView, which pushPayloadToWebView checks for.
         */
        WebView getWebView() { return webView; }

        /**
         * Loading is stopped before destroy, and the field is nulled so a second call does
         * nothing.
         */
        void destroyWebView() {
            if (webView != null) {
                try {
                    webView.stopLoading();
                    webView.destroy();
                } catch (Exception ignored) {}
                webView = null;
            }
        }
    }
}
