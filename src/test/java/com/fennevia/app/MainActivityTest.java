/*
 * Checks that MainActivity starts with a Capacitor bridge holding both the UsbCcid and NfcIso7816
 * plugins and with its system bars set up: status bars shown, navigation bars hidden until swiped
 * in, and both bars in one dark colour. A second test posts one call through Page and reads back
 * the UsbCcid availability data, which proves that the page-to-plugin path answers.
 */
package com.fennevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithBridgeBothPluginsAndImmersiveDarkBars() {
        // setup() runs create, start and resume, so the bridge and its plugins are loaded before
        // the asserts.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNotNull(activity.getBridge());
        // The plugins are looked up by the names the page uses as pluginId.
        assertNotNull(activity.getBridge().getPlugin("UsbCcid"));
        assertNotNull(activity.getBridge().getPlugin("NfcIso7816"));
        Window window = activity.getWindow();
        WindowInsetsControllerCompat insets = WindowCompat.getInsetsController(window, window.getDecorView());
        assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, insets.getSystemBarsBehavior());
        // Navigation bars must be absent from the requested visible types, that is, hidden.
        assertEquals(0, window.getInsetsController().getRequestedVisibleTypes()
            & WindowInsetsCompat.Type.navigationBars());
        // Status bars must stay among the requested visible types.
        assertTrue((window.getInsetsController().getRequestedVisibleTypes()
            & WindowInsetsCompat.Type.statusBars()) != 0);
        assertEquals(Color.parseColor("#0a0a1e"), window.getStatusBarColor());
        assertEquals(Color.parseColor("#0a0a1e"), window.getNavigationBarColor());
    }

    @Test
    public void answersACallThroughTheBridge() throws Exception {
        Page page = new Page(Robolectric.buildActivity(MainActivity.class).setup().get());

        // isAvailable needs no options, so the call carries an empty object.
        JSONObject answer = page.call("UsbCcid", "isAvailable", "{}");

        assertTrue(answer.getBoolean("success"));
        JSONObject data = answer.getJSONObject("data");
        // The USB host feature reports as present under Robolectric, while no reader is attached
        // and nothing is connected.
        assertTrue(data.getBoolean("usbHostAvailable"));
        assertFalse(data.getBoolean("readerConnected"));
        assertFalse(data.getBoolean("deviceConnected"));
    }
}
