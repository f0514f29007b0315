/*
 * Hosts the Capacitor web app, registers UsbCcidPlugin before the bridge starts, then paints the
 * status and navigation bars dark and hides the navigation bar. The bar is hidden again each time
 * the window regains focus.
 */
package com.fennevia.app;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Register UsbCcidPlugin before super.onCreate() initializes the bridge.
        // This ensures the plugin is available when the WebView loads.
        Log.i("MainActivity", "Registering UsbCcidPlugin...");
        registerPlugin(UsbCcidPlugin.class);
        Log.i("MainActivity", "UsbCcidPlugin registered, calling super.onCreate()");
        
        // Everything that touches the window comes after this call, which builds the bridge and
        // its WebView.
        super.onCreate(savedInstanceState);
        
        // Keep content laid out inside the system bars
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        
        // Dark status and navigation bars
        getWindow().setStatusBarColor(Color.parseColor("#0a0a1e"));
        getWindow().setNavigationBarColor(Color.parseColor("#0a0a1e"));
        
        // Immersive mode - hides navigation bar
        hideNavigationBar();
        
        Log.i("MainActivity", "onCreate complete, bridge=" + (getBridge() != null));
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Nothing happens on focus loss, because the system may be showing a dialog or another
        // window. When focus comes back, the navigation bar is hidden again.
        if (hasFocus) {
            hideNavigationBar();
        }
    }
    
    /**
     * Hides only the navigation bar; the status bar stays visible. With the swipe behaviour, an
     * edge swipe shows the bar only briefly. The legacy fallback replaces the decor view's whole
     * system UI flag set with these two flags.
     */
    private void hideNavigationBar() {
        try {
            WindowInsetsControllerCompat insetsController = 
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
            // When no controller is returned, the bar is left as it is and no fallback runs.
            if (insetsController != null) {
                insetsController.hide(WindowInsetsCompat.Type.navigationBars());
                insetsController.setSystemBarsBehavior(
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } catch (Exception e) {
            // Fallback to legacy system UI flags
            Log.w("MainActivity", "WindowInsetsController failed, using legacy", e);
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | 
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
}
