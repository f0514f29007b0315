/*
 * Tests the NfcIso7816 plugin through Page, with NfcField standing for the phone's NFC adapter and
 * the cards held to it. Each test builds a fresh activity through start(), choosing whether NFC
 * hardware exists and whether it is switched on; connectedTo() adds the usual path of
 * startScanning, holding a card, then connect. The cases cover availability, reader mode, the
 * tagDiscovered event, connect and its timeout, transceive of APDUs given as number arrays, and
 * how status words are split from the answer, down to disconnect and stopScanning.
 */
package com.fennevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.nfc.NfcAdapter;

import com.fennevia.stubs.NfcField;
import com.fennevia.stubs.SmartCard;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NfcIso7816PluginTest {
    private static final byte[] UID = {0x04, (byte) 0xA2, 0x5B, 0x1C, 0x7D, 0x3E, (byte) 0x80};
    /**
     * SELECT by name: CLA 0, INS 164 (0xA4), P1 4, P2 0, then Lc 6 and six bytes of AID.
     */
    private static final String SELECT_SAMPLE = "{\"command\": [0, 164, 4, 0, 6, 240, 1, 2, 3, 4, 5]}";

    private Page page;

    /**
     * Hardware must be installed before the activity and its plugins are built, while NFC is
     * switched on only afterwards.
     */
    private void start(boolean nfcHardware, boolean nfcOn) {
        if (nfcHardware) NfcField.install();
        page = new Page(Robolectric.buildActivity(MainActivity.class).setup().get());
        if (nfcOn) NfcField.setEnabled(true);
    }

    /**
     * Both helpers fix the pluginId to NfcIso7816; ok fails the test on a refusal and refusal
     * fails it on success.
     */
    private JSONObject ok(String method, String options) throws Exception {
        return page.ok("NfcIso7816", method, options);
    }

    private String refusal(String method, String options) throws Exception {
        return page.refusal("NfcIso7816", method, options);
    }

    /** Scanning, with the card held to the phone and connected. */
    private void connectedTo(SmartCard card) throws Exception {
        // Every step must come in this order: connect is refused until a tag has been discovered
        // while scanning.
        start(true, true);
        ok("startScanning", "{}");
        NfcField.hold(card, UID);
        ok("connect", "{}");
    }

    @Test
    public void withoutNfcHardwareNothingIsAvailable() throws Exception {
        start(false, false);
        assertFalse(ok("isAvailable", "{}").getBoolean("available"));
        assertFalse(ok("isEnabled", "{}").getBoolean("enabled"));
        // Without hardware, scanning is refused rather than answered with available false.
        assertEquals("NFC not available on this device", refusal("startScanning", "{}"));
    }

    @Test
    public void withNfcOffIsEnabledPointsToSettingsAndScanningIsRefused() throws Exception {
        start(true, false);
        assertTrue(ok("isAvailable", "{}").getBoolean("available"));
        JSONObject enabled = ok("isEnabled", "{}");
        assertFalse(enabled.getBoolean("enabled"));
        // While NFC is off, isEnabled also gives the settings action the page can open.
        assertEquals("android.settings.NFC_SETTINGS", enabled.getString("settingsAction"));
        assertEquals("NFC is disabled - enable NFC in settings", refusal("startScanning", "{}"));

        NfcField.setEnabled(true);

        enabled = ok("isEnabled", "{}");
        assertTrue(enabled.getBoolean("enabled"));
        // Once NFC is on, the settings action is left out entirely, not sent as empty.
        assertFalse(enabled.has("settingsAction"));
    }

    @Test
    public void startScanningEntersReaderModeWithThePagesTimeout() throws Exception {
        start(true, true);

        // readerModeFlags is passed along, but only the timeout is checked, among the reader-mode
        // extras.
        ok("startScanning", "{\"timeout\": 30000, \"readerModeFlags\": 1}");

        NfcAdapter adapter = NfcField.adapter();
        assertTrue(shadowOf(adapter).isInReaderMode());
        assertEquals(30000, shadowOf(adapter).getReaderModeExtras().getInt("timeout"));
        // The presence check delay is set by the plugin itself, since the page sent none.
        assertEquals(250, shadowOf(adapter).getReaderModeExtras().getInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY));
    }

    @Test
    public void aCardInTheFieldReachesTheListeners() throws Exception {
        start(true, true);
        // post is used here because addListener gets no answer of its own until an event arrives.
        page.post("NfcIso7816", "addListener", new JSONObject().put("eventName", "tagDiscovered"));
        ok("startScanning", "{}");

        NfcField.hold(SmartCard.sample(), UID);

        List<JSONObject> answers = page.answers();
        // Exactly one answer: the event, since ok had already consumed startScanning's answer.
        assertEquals(1, answers.size());
        JSONObject event = answers.get(0).getJSONObject("data");
        JSONObject tag = event.getJSONObject("tag");
        assertEquals(new JSONArray("[4, 162, 91, 28, 125, 62, 128]").toString(), tag.getJSONArray("id").toString());
        assertEquals("ISO_DEP", tag.getString("type"));
        // A discovered tag is reported before connect, so connected is false.
        assertFalse(tag.getBoolean("connected"));
        assertTrue(event.getLong("timestamp") > 0);
    }

    @Test
    public void connectGivesTheTagInfoWithTheDefaultOrGivenTimeout() throws Exception {
        connectedTo(SmartCard.sample());

        JSONObject info = ok("getTagInfo", "{}");

        assertTrue(info.getBoolean("connected"));
        // connect was sent without a timeout, so the plugin's default of 5000 ms applies.
        assertEquals(5000, info.getInt("timeout"));
        assertEquals("[70,69,78,78,69,86,73,65,48,49]", info.getJSONArray("historicalBytes").toString());
        // A second connect with a timeout reports that value, here 1500.
        assertEquals(1500, ok("connect", "{\"timeout\": 1500}").getInt("timeout"));
    }

    @Test
    public void connectIsRefusedBeforeATagAndForATagWithoutIsoDep() throws Exception {
        start(true, true);
        ok("startScanning", "{}");
        // No tag has entered the field yet, so connect has nothing to open.
        assertEquals("No tag discovered - call startScanning first", refusal("connect", "{}"));

        NfcField.holdNfcATag(UID);

        // A plain NFC-A tag is discovered but lacks ISO-DEP, so connect is refused with a
        // different message.
        assertEquals("Tag does not support ISO-DEP (ISO 14443-4)", refusal("connect", "{}"));
    }

    @Test
    public void transceiveSelectsAndReadsTheFile() throws Exception {
        connectedTo(SmartCard.sample());
        // The file must be selected first; the read below depends on it.
        assertTrue(ok("transceive", SELECT_SAMPLE).getBoolean("success"));

        // READ BINARY (INS 176, 0xB0) from offset 0 asking for 4 bytes.
        JSONObject read = ok("transceive", "{\"command\": [0, 176, 0, 0, 4]}");

        // data holds the answer without its two status bytes; response below holds all six.
        assertEquals("[70,101,110,110]", read.getJSONArray("data").toString());
        assertEquals(144, read.getInt("sw1"));
        assertEquals(0, read.getInt("sw2"));
        assertTrue(read.getBoolean("success"));
        assertEquals("[70,101,110,110,144,0]", read.getJSONArray("response").toString());
    }

    @Test
    public void transceiveIsRefusedWithoutCommandOrConnection() throws Exception {
        connectedTo(SmartCard.sample());
        // With a connection open, a missing command is the reason for refusal.
        assertEquals("Missing 'command' parameter", refusal("transceive", "{}"));

        ok("disconnect", "{}");

        // After disconnect the same valid command is refused for want of a connection.
        assertEquals("Not connected to tag - call connect() first", refusal("transceive", SELECT_SAMPLE));
    }

    @Test
    public void statusWordsAndCommandBytesAreReadAsTheCardSends() throws Exception {
        // This card sends back each APDU unchanged, so the command's own bytes become the answer
        // to be split.
        connectedTo(new SmartCard("ECHO") {
            @Override
            public byte[] transmit(byte[] apdu) {
                return apdu;
            }
        });

        // The answer [1, 97, 16] splits into data [1], sw1 97 (0x61) and sw2 16; the test expects
        // success even though sw1 is not 144.
        JSONObject more = ok("transceive", "{\"command\": [1, 97, 16]}");
        assertTrue(more.getBoolean("success"));
        assertEquals(97, more.getInt("sw1"));
        assertEquals("[1]", more.getJSONArray("data").toString());
        // The answer [106, 130] is status 0x6A82, which gives success false.
        assertFalse(ok("transceive", "{\"command\": [106, 130]}").getBoolean("success"));
        // An answer of one byte is too short for two status bytes, so both are reported as 0 and
        // success is false.
        JSONObject shortAnswer = ok("transceive", "{\"command\": [144]}");
        assertFalse(shortAnswer.getBoolean("success"));
        assertEquals(0, shortAnswer.getInt("sw1"));
        assertEquals(0, shortAnswer.getInt("sw2"));
        // Each number is cut to a byte and read back unsigned: 256 becomes 0 and -1 becomes 255.
        assertEquals("[255,0,255]", ok("transceive", "{\"command\": [255, 256, -1]}").getJSONArray("response").toString());
    }

    @Test
    public void disconnectAndStopScanningEndTheSession() throws Exception {
        connectedTo(SmartCard.sample());

        ok("disconnect", "{}");

        // After disconnect there is no tag info, though scanning still runs.
        assertEquals("No tag connected", refusal("getTagInfo", "{}"));
        ok("stopScanning", "{}");
        // stopScanning takes the adapter out of reader mode.
        assertFalse(shadowOf(NfcField.adapter()).isInReaderMode());
    }
}
