/*
 * Drives MainActivity under Robolectric from a script of JSON lines, one call per line, and prints
 * every line it reads with a leading ">" and every answer the page gets with "<". A line with a
 * "host" key changes the simulated world through host(): it plugs USB devices in or out, moves
 * cards or answers the permission dialog, and the answers printed for it are the events that act
 * caused. Any other line is posted to the bridge as a plugin call through Page. The devices and
 * readers maps carry attached hardware from one line to the next, keyed by their ids.
 */
package com.fennevia.app;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.fennevia.stubs.CcidReader;
import com.fennevia.stubs.NfcField;
import com.fennevia.stubs.SmartCard;
import com.fennevia.stubs.UsbBus;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start (see README): runs MainActivity under Robolectric, then plays the page's part with the
 * calls in the file named by -Dcalls, one JSON object a line. {"host": ...} lines are the user's
 * physical acts on the stand-in devices.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * UID given to the sample card by the holdCard act.
     */
    private static final byte[] CARD_UID = {0x04, (byte) 0xA2, 0x5B, 0x1C, 0x7D, 0x3E, (byte) 0x80};
    /**
     * UID given to the plain NFC-A tag by the holdTag act; it has no ISO-DEP.
     */
    private static final byte[] NFC_A_TAG_UID = {0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66};

    /**
     * Every attached USB device, readers and keyboards alike, keyed "vendorId:productId" in
     * decimal, for example "1839:35072".
     */
    private final Map<String, UsbDevice> devices = new HashMap<>();
    /**
     * Only the devices that are CCID readers, under the same keys as devices; a key present here
     * marks the device as one that gets USB intents.
     */
    private final Map<String, CcidReader> readers = new HashMap<>();
    /**
     * Kept so that usbIntent can deliver intents to the running activity and the run can tear it
     * down at the end.
     */
    private ActivityController<MainActivity> app;

    @Test
    public void run() throws Exception {
        // The file path comes from a system property, so the run fails at once without it.
        String calls = System.getProperty("calls");
        if (calls == null) throw new IllegalArgumentException("name the calls file: -Dcalls=<file>");
        // NFC hardware is installed before the activity is built, as NfcIso7816PluginTest.start
        // also does.
        NfcField.install();
        app = Robolectric.buildActivity(MainActivity.class).setup();
        Page page = new Page(app.get());
        // Prints false when the activity came up without a Capacitor bridge, so every later call
        // has nowhere to go.
        System.out.println("started MainActivity, bridge " + (app.get().getBridge() != null));
        // The whole script is read before the first call runs, so changing the file mid-run has no
        // effect.
        for (String line : Files.readAllLines(Paths.get(calls))) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            JSONObject input = new JSONObject(line);
            List<JSONObject> answers;
            // A host act has no callback of its own; the answers collected are only the events it
            // set off.
            if (input.has("host")) {
                host(input);
                answers = page.answers();
            } else {
                // A call line without "options" is sent with an empty object rather than without
                // the key.
                JSONObject options = input.optJSONObject("options");
                answers = page.post(input.getString("pluginId"), input.getString("methodName"),
                    options != null ? options : new JSONObject());
            }
            for (JSONObject answer : answers) System.out.println("< " + answer);
        }
        // Walks the activity through the rest of its lifecycle; in UsbCcidPluginTest destroy is
        // what makes the plugin disconnect its reader.
        app.pause().stop().destroy();
    }

    /**
     * With vendorId or productId missing, optInt gives 0, so every act that omits them shares the
     * key "0:0".
     */
    private void host(JSONObject input) throws Exception {
        String key = input.optInt("vendorId") + ":" + input.optInt("productId");
        switch (input.getString("host")) {
            case "attach":
                UsbDevice device;
                // A device is a CCID reader unless the line says "reader": false, in which case it
                // is attached as a keyboard.
                if (input.optBoolean("reader", true)) {
                    CcidReader reader = new CcidReader(input.getInt("vendorId"), input.getInt("productId"),
                        input.optString("product"), input.optString("manufacturer"), input.optString("serial"));
                    readers.put(key, reader);
                    device = reader.device;
                } else {
                    device = UsbBus.keyboard(input.getInt("vendorId"), input.getInt("productId"),
                        input.optString("product"), input.optString("manufacturer"), input.optString("serial"));
                }
                devices.put(key, device);
                UsbBus.attach(device);
                // Only readers get the attach intent, so a keyboard reaches the bus but the
                // activity is never told about it.
                if (readers.containsKey(key)) usbIntent(UsbManager.ACTION_USB_DEVICE_ATTACHED, device);
                break;
            case "detach":
                // The device is removed from the bus before the detach intent is sent, so the
                // plugin sees it already gone.
                UsbDevice unplugged = devices.remove(key);
                UsbBus.detach(unplugged);
                if (readers.remove(key) != null) usbIntent(UsbManager.ACTION_USB_DEVICE_DETACHED, unplugged);
                break;
            // Needs a reader attached earlier under the same ids; "mute" inserts a card that gives
            // no answer to reset, otherwise the sample card is inserted, slowed by slowMillis (0
            // when absent).
            case "insertCard":
                readers.get(key).insert(input.optBoolean("mute") ? SmartCard.mute()
                    : SmartCard.sample().slow(input.optInt("slowMillis")));
                break;
            case "removeCard":
                readers.get(key).remove();
                break;
            case "permission":
                // Sets the answer for the next USB permission dialog the app opens, not for one
                // already showing.
                UsbBus.answerNextDialog(input.getBoolean("grant"));
                break;
            case "nfc":
                NfcField.setEnabled(input.getBoolean("enabled"));
                break;
            case "holdCard":
                NfcField.hold(SmartCard.sample(), CARD_UID);
                break;
            case "holdTag":
                NfcField.holdNfcATag(NFC_A_TAG_UID);
                break;
            case "takeAway":
                NfcField.takeAway();
                break;
            default:
                throw new IllegalArgumentException("unknown host act: " + input);
        }
    }

    /** Android hands the manifest's USB intents to the running (singleTask) activity. */
    private void usbIntent(String action, UsbDevice device) {
        // newIntent runs the activity's onNewIntent with this intent, as Android does for a
        // singleTask activity.
        app.newIntent(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
    }
}
