package es.calmerix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// Launches MainActivity as Android does and talks to it as the web reading screen does.
final class ReadingPage {
    /**
     * Capacitor delivers each answer as a script of this prefix, one JSON object and a closing
     * ")".
     */
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    private final ArrayList<JSONObject> received = new ArrayList<>();
    private final WebView webView;
    private String lastScript;
    private int callbacks;

    ReadingPage() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        // Set before setup() so the bridge finds a WebView package and version while it starts.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        settle();
    }

    // Sends a call to the ReadingSpeech plugin and returns its callback id.
    String send(String method, String options) {
        // Ids count from 1 for each page, so answer() and data() can match messages by id.
        String callbackId = String.valueOf(++callbacks);
        // The call goes in as the web side sends it. Options are pasted in as raw JSON text and
        // the method name is not escaped.
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"" + callbackId
            + "\",\"pluginId\":\"ReadingSpeech\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        // Settled before returning, so an answer that needs no user step is already in received.
        settle();
        return callbackId;
    }

    // The answer given to a call, or null while it waits.
    JSONObject answer(String callbackId) {
        // The first match only; a listener id gets many messages, read through data().
        for (JSONObject message : received) {
            if (message.optString("callbackId").equals(callbackId)) return message;
        }
        return null;
    }

    // Everything the plugin sent to a callback (a listener gets one message an event).
    ArrayList<JSONObject> data(String callbackId) {
        ArrayList<JSONObject> data = new ArrayList<>();
        for (JSONObject message : received) {
            if (message.optString("callbackId").equals(callbackId)) data.add(message.optJSONObject("data"));
        }
        return data;
    }

    // Waits for the plugin thread, then runs what is due on the main thread, one task at a time,
    // keeping every script evaluated in the WebView.
    void settle() {
        // A task queued on the bridge's thread runs after the plugin work queued before it. A
        // timeout of 5 s goes on without failing.
        CountDownLatch done = new CountDownLatch(1);
        activity.getBridge().execute(done::countDown);
        try {
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException error) {
            throw new AssertionError(error);
        }
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // One task at a time, because the shadow keeps only the last evaluated script; running
        // them together would lose all but the last answer.
        while (!main.isIdle()) {
            main.runOneTask();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            // A reference comparison: the same String object means the task evaluated no new
            // script, while a new script with equal text still counts.
            if (script == lastScript || script == null || !script.startsWith(FROM_NATIVE)) continue;
            lastScript = script;
            try {
                received.add(new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1)));
            } catch (JSONException error) {
                throw new AssertionError(error);
            }
        }
    }
}
