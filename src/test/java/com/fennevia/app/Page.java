package com.fennevia.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.fennevia.stubs.HostWebView;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The web page's side of Capacitor: posts plugin calls through the {@code androidBridge}
 * interface as the page's runtime does, and reads what the app sends back to the page.
 */
final class Page {
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    private final MessageHandler androidBridge;
    private final HostWebView webView;
    private int callbackId = 0;
    private int read = 0;

    Page(MainActivity activity) {
        WebView view = activity.getBridge().getWebView();
        webView = (HostWebView) shadowOf(view);
        androidBridge = (MessageHandler) webView.getJavascriptInterface("androidBridge");
    }

    /** Posts a call and waits for its answer; returns every answer that came meanwhile, events too. */
    List<JSONObject> post(String pluginId, String methodName, JSONObject options) throws Exception {
        String id = String.valueOf(++callbackId);
        JSONObject message = new JSONObject()
            .put("type", "message")
            .put("callbackId", id)
            .put("pluginId", pluginId)
            .put("methodName", methodName)
            .put("options", options);
        androidBridge.postMessage(message.toString());
        // addListener is answered only by the events that come later.
        if ("addListener".equals(methodName)) return answers();
        // Plugin methods run on the bridge's own thread: look every 5 ms, for up to 5 s.
        List<JSONObject> answers = new ArrayList<>();
        for (int tries = 0; tries < 1000; tries++) {
            answers.addAll(answers());
            for (JSONObject answer : answers) {
                if (id.equals(answer.optString("callbackId"))) return answers;
            }
            Thread.sleep(5);
        }
        return answers;
    }

    /** Posts a call and returns its own answer. */
    JSONObject call(String pluginId, String methodName, String options) throws Exception {
        List<JSONObject> answers = post(pluginId, methodName, new JSONObject(options));
        for (JSONObject answer : answers) {
            if (String.valueOf(callbackId).equals(answer.optString("callbackId"))) return answer;
        }
        throw new AssertionError(pluginId + "." + methodName + " did not answer");
    }

    /** The data of a call that must succeed. */
    JSONObject ok(String pluginId, String methodName, String options) throws Exception {
        JSONObject answer = call(pluginId, methodName, options);
        if (!answer.getBoolean("success")) throw new AssertionError("refused: " + answer);
        return answer.optJSONObject("data");
    }

    /** The message of a call that must be refused. */
    String refusal(String pluginId, String methodName, String options) throws Exception {
        JSONObject answer = call(pluginId, methodName, options);
        if (answer.getBoolean("success")) throw new AssertionError("not refused: " + answer);
        return answer.getJSONObject("error").getString("message");
    }

    /** The answers that reached the page since the last look, in order. */
    List<JSONObject> answers() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> answers = new ArrayList<>();
        for (; read < webView.scripts.size(); read++) {
            String script = webView.scripts.get(read);
            if (script.startsWith(FROM_NATIVE)) {
                answers.add(new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1)));
            }
        }
        return answers;
    }
}
