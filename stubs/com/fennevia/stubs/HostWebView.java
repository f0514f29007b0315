package com.fennevia.stubs;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's WebView provider, which Robolectric lacks: it names an installed
 * WebView package and keeps every script the app hands to the page, in order.
 */
@Implements(WebView.class)
public class HostWebView extends ShadowWebView {
    public final List<String> scripts = new ArrayList<>();

    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.android.webview";
        info.versionName = "120.0.6099.230";
        return info;
    }

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
    }

    /** Stand-in for the provider's service-worker controller; no service worker runs here. */
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        private static final ServiceWorkerController CONTROLLER = new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
            }
        };

        @Implementation
        protected static ServiceWorkerController getInstance() {
            return CONTROLLER;
        }
    }
}
