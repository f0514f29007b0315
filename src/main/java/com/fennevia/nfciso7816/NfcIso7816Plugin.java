/*
 * Gives JavaScript access to ISO-DEP (ISO 14443-4) smart cards over NFC, one card at a time. The
 * usual order of calls is startScanning, then a "tagDiscovered" event, then connect, any number of
 * transceive calls, and finally disconnect. Reader mode stores each discovered tag in currentTag.
 * connect opens an IsoDep channel on that tag and keeps it in isoDep, and transceive and
 * getTagInfo read both fields. Byte arrays cross the bridge as JSON arrays of ints from 0 to 255.
 * APDU replies are split into data and the SW1/SW2 status word.
 */
package com.fennevia.nfciso7816;

import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONException;

/**
 * NFC ISO-DEP Capacitor Plugin
 *
 * Provides NFC reader mode functionality for ISO 14443-4 (ISO-DEP) cards.
 * Implements APDU-level communication with ISO-DEP compliant tags.
 */
@CapacitorPlugin(name = "NfcIso7816")
public class NfcIso7816Plugin extends Plugin {

    /**
     * Stays null when the device has no NFC hardware or no activity existed at load. Every method
     * checks it before using it.
     */
    private NfcAdapter nfcAdapter;
    /**
     * Holds the most recent tag from reader mode, and each new discovery replaces it. Only
     * disconnect clears it.
     */
    private Tag currentTag;
    private IsoDep isoDep;
    private boolean isScanning = false;
    /**
     * Timeout in milliseconds used by connect when the call gives no "timeout" option.
     */
    private int defaultTimeout = 5000;

    @Override
    public void load() {
        super.load();
        AppCompatActivity activity = getActivity();
        if (activity != null) {
            nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        }
    }

    /**
     * Reports only whether NFC hardware exists, not whether the user has switched it on.
     */
    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("available", nfcAdapter != null);
        call.resolve(ret);
    }

    @PluginMethod
    public void isEnabled(PluginCall call) {
        JSObject ret = new JSObject();
        boolean enabled = nfcAdapter != null && nfcAdapter.isEnabled();
        ret.put("enabled", enabled);

        if (!enabled) {
            // This is the intent action for the NFC settings screen, so the web side can send the
            // user there.
            ret.put("settingsAction", "android.settings.NFC_SETTINGS");
        }

        call.resolve(ret);
    }

    @PluginMethod
    public void startScanning(PluginCall call) {
        if (nfcAdapter == null) {
            call.reject("NFC not available on this device");
            return;
        }

        if (!nfcAdapter.isEnabled()) {
            call.reject("NFC is disabled - enable NFC in settings");
            return;
        }

        // Get reader mode flags from options (default: NFC-A and NFC-B, no sounds, no NDEF check)
        Integer customFlags = call.getInt("readerModeFlags");
        // A supplied readerModeFlags value replaces the whole default set and is not merged with
        // it. The caller must therefore include the NFC-A/NFC-B technology flags itself.
        int flags = customFlags != null ? customFlags : 
            (NfcAdapter.FLAG_READER_NFC_A | 
             NfcAdapter.FLAG_READER_NFC_B | 
             NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS |
             NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK);

        // Create options bundle
        Bundle options = new Bundle();
        Integer timeout = call.getInt("timeout", 60000);
        // Sets how often, in milliseconds, the system checks that the tag is still in the field.
        options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250);
        options.putInt("timeout", timeout);

        // Enable reader mode
        NfcAdapter.ReaderCallback readerCallback = new NfcAdapter.ReaderCallback() {
            @Override
            public void onTagDiscovered(Tag tag) {
                handleTagDiscovered(tag);
            }
        };

        AppCompatActivity activity = getActivity();
        if (activity != null) {
            // Reader mode stays enabled on this activity until stopScanning calls
            // disableReaderMode.
            nfcAdapter.enableReaderMode(activity, readerCallback, flags, options);
        } else {
            call.reject("Activity not available");
            return;
        }

        isScanning = true;
        call.resolve();
    }

    @PluginMethod
    public void stopScanning(PluginCall call) {
        AppCompatActivity activity = getActivity();
        if (activity != null && nfcAdapter != null) {
            // Any open connection is closed, but currentTag is kept, so connect can still be
            // called on the last discovered tag.
            nfcAdapter.disableReaderMode(activity);
            isScanning = false;

            // Clean up connection if active
            if (isoDep != null && isoDep.isConnected()) {
                try {
                    isoDep.close();
                } catch (IOException e) {
                    // Ignore
                }
                isoDep = null;
            }

            call.resolve();
        } else {
            call.reject("NFC adapter not available");
        }
    }

    @PluginMethod
    public void connect(PluginCall call) {
        // currentTag is only set by a tagDiscovered event, so the card must have been seen before
        // this call.
        if (currentTag == null) {
            call.reject("No tag discovered - call startScanning first");
            return;
        }

        try {
            // An IsoDep still open from an earlier connect() is closed before it is replaced.
            if (isoDep != null && isoDep.isConnected()) {
                try {
                    isoDep.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
            // If the tag lacks ISO-DEP, get returns null. The field is then left null and the
            // earlier connection is already closed.
            isoDep = IsoDep.get(currentTag);
            if (isoDep == null) {
                call.reject("Tag does not support ISO-DEP (ISO 14443-4)");
                return;
            }

            // For example, {timeout: 2000} gives each exchange 2000 ms; with no option, the
            // default of 5000 ms applies.
            Integer timeout = call.getInt("timeout", defaultTimeout);
            isoDep.setTimeout(timeout);

            // Connect to the tag
            isoDep.connect();

            // Return tag info
            JSObject result = buildTagInfo(currentTag, isoDep);
            call.resolve(result);

        } catch (IOException e) {
            // After a failed connect, isoDep stays set but unconnected, so transceive rejects
            // until connect succeeds.
            call.reject("Failed to connect to tag: " + e.getMessage());
        }
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        if (isoDep != null) {
            try {
                if (isoDep.isConnected()) {
                    isoDep.close();
                }
                // Both fields are cleared only after close succeeds. If close throws, they keep
                // their values and the call is rejected.
                isoDep = null;
                currentTag = null;
                call.resolve();
            } catch (IOException e) {
                call.reject("Error disconnecting: " + e.getMessage());
            }
        } else {
            // With no connection this still resolves, and currentTag is not cleared.
            call.resolve();
        }
    }

    @PluginMethod
    public void transceive(PluginCall call) {
        if (isoDep == null || !isoDep.isConnected()) {
            call.reject("Not connected to tag - call connect() first");
            return;
        }

        try {
            // Get APDU command bytes
            JSArray commandArray = call.getArray("command");
            if (commandArray == null) {
                call.reject("Missing 'command' parameter");
                return;
            }

            // Each entry keeps only its low 8 bits, so 255 and -1 both become 0xFF and 256 becomes
            // 0x00.
            byte[] command = jsArrayToByteArray(commandArray);
            Integer timeout = call.getInt("timeout");

            if (timeout != null) {
                // This timeout stays on the connection for later transceive calls that give none.
                isoDep.setTimeout(timeout);
            }

            // Send APDU and get response
            byte[] response = isoDep.transceive(command);

            // Parse response
            JSObject result = parseAPDUResponse(response);
            call.resolve(result);

        } catch (IOException e) {
            call.reject("Transceive error: " + e.getMessage());
        } catch (JSONException e) {
            // This is raised when an entry of "command" cannot be read as an int.
            call.reject("Invalid command format: " + e.getMessage());
        }
    }

    @PluginMethod
    public void getTagInfo(PluginCall call) {
        // Works without connect. Connection details are added only while isoDep is set.
        if (currentTag == null) {
            call.reject("No tag connected");
            return;
        }

        JSObject result = buildTagInfo(currentTag, isoDep);
        call.resolve(result);
    }

    private void handleTagDiscovered(Tag tag) {
        currentTag = tag;

        JSObject data = new JSObject();
        // Passing null makes the event report connected as false, with no timeout or card bytes.
        JSObject tagInfo = buildTagInfo(tag, null); // Don't connect yet
        data.put("tag", tagInfo);
        data.put("timestamp", System.currentTimeMillis());

        notifyListeners("tagDiscovered", data);
    }

    private JSObject buildTagInfo(Tag tag, IsoDep isoDepInstance) {
        JSObject info = new JSObject();

        // Add tag ID
        info.put("id", byteArrayToJSArray(tag.getId()));

        // Derive tag type from tech list
        String[] techList = tag.getTechList();
        // The type is only "ISO_DEP" or "UNKNOWN", taken from whether the tech list names IsoDep.
        info.put("type", Arrays.asList(techList).contains("android.nfc.tech.IsoDep") ? "ISO_DEP" : "UNKNOWN");

        // Add connection info if connected
        if (isoDepInstance != null) {
            info.put("connected", isoDepInstance.isConnected());
            info.put("timeout", isoDepInstance.getTimeout());
            info.put("maxTransceiveLength", isoDepInstance.getMaxTransceiveLength());

            // Add historical bytes if available
            byte[] historicalBytes = isoDepInstance.getHistoricalBytes();
            if (historicalBytes != null) {
                info.put("historicalBytes", byteArrayToJSArray(historicalBytes));
            }

            // Add hi layer response if available
            byte[] hiLayerResponse = isoDepInstance.getHiLayerResponse();
            if (hiLayerResponse != null) {
                info.put("hiLayerResponse", byteArrayToJSArray(hiLayerResponse));
            }
        } else {
            info.put("connected", false);
        }

        return info;
    }

    private JSObject parseAPDUResponse(byte[] response) {
        JSObject result = new JSObject();

        // A reply of 0 or 1 bytes has no status word. It is reported as failed, with sw1 and sw2
        // set to 0 and the raw bytes kept in "response".
        if (response.length < 2) {
            // Invalid response - at least 2 status bytes required
            result.put("success", false);
            result.put("data", new JSArray());
            result.put("sw1", 0);
            result.put("sw2", 0);
            result.put("response", byteArrayToJSArray(response));
            return result;
        }

        // Extract status bytes (SW1 SW2)
        int sw1 = response[response.length - 2] & 0xFF;
        int sw2 = response[response.length - 1] & 0xFF;

        // Extract data (everything except last 2 bytes)
        byte[] data = Arrays.copyOfRange(response, 0, response.length - 2);

        // 90 00 means success, and any SW1 of 0x61 (for example 61 1C, more data waiting) also
        // counts as success. A reply such as 6A 82 gives false.
        boolean success = (sw1 == 0x90 && sw2 == 0x00) || sw1 == 0x61;

        result.put("success", success);
        result.put("sw1", sw1);
        result.put("sw2", sw2);
        result.put("data", byteArrayToJSArray(data));
        result.put("response", byteArrayToJSArray(response)); // Keep full response too

        return result;
    }

    // Helper to convert JSArray to byte array
    private byte[] jsArrayToByteArray(JSArray array) throws JSONException {
        byte[] bytes = new byte[array.length()];
        for (int i = 0; i < array.length(); i++) {
            bytes[i] = (byte) (array.getInt(i) & 0xFF);
        }
        return bytes;
    }

    // Helper to convert byte array to JSArray
    private JSArray byteArrayToJSArray(byte[] bytes) {
        JSArray array = new JSArray();
        for (byte b : bytes) {
            // The mask turns signed bytes into 0 to 255, so the byte -112 is sent as 144 (0x90).
            array.put(b & 0xFF);
        }
        return array;
    }
}
