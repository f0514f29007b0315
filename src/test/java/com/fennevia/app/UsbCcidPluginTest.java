/*
 * Tests the UsbCcid plugin through Page against CcidReader devices attached to UsbBus, with a
 * fresh activity built before each test. Tests attach one or more readers, insert SmartCard
 * samples, then go through connect (which opens the permission dialog), powerOn and sendApdu with
 * commands given as hex strings, checking the data and refusals the page gets at each step. Other
 * cases cover which devices count as CCID and how readers are named, slot status, time extension
 * for a slow card, how loosely the hex is written, claims on the interface, and the USB intents
 * and release on destroy.
 */
package com.fennevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.fennevia.stubs.CcidReader;
import com.fennevia.stubs.SmartCard;
import com.fennevia.stubs.UsbBus;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UsbCcidPluginTest {
    /**
     * 72 ASCII bytes; the test takes them as the sample card's file, and with the status word they
     * make an 84-byte DataBlock, read as packets of 64 and 20 bytes.
     */
    private static final String SAMPLE_FILE = "Fennevia sample card - application data, long enough for two USB packets";
    /**
     * SELECT by name with Lc 06, followed by the sample card's AID in hex.
     */
    private static final String SELECT_SAMPLE = "{\"command\": \"00A4040006" + SmartCard.SAMPLE_AID + "\"}";
    /**
     * Built from the action alone, so hasReceiverForIntent can check whether the plugin's
     * permission receiver is registered.
     */
    private static final Intent PERMISSION = new Intent("com.fennevia.app.USB_PERMISSION");
    /**
     * READ BINARY from offset 0 with Le 00, asking for as much as the card gives.
     */
    private static final String READ_BINARY = "{\"command\": \"00B0000000\"}";

    private ActivityController<MainActivity> app;
    private Page page;

    @Before
    public void start() {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        page = new Page(app.get());
    }

    /**
     * Product and serial include productId in decimal, so 0x8900 gives "Reader 35072" and
     * "SN35072"; only the bus attach is done, and no attach intent is sent.
     */
    private CcidReader attachReader(int vendorId, int productId) {
        CcidReader reader = new CcidReader(vendorId, productId, "Reader " + productId, "Maker", "SN" + productId);
        UsbBus.attach(reader.device);
        return reader;
    }

    private JSONObject ok(String method, String options) throws Exception {
        return page.ok("UsbCcid", method, options);
    }

    private String refusal(String method, String options) throws Exception {
        return page.refusal("UsbCcid", method, options);
    }

    /** A reader with the sample card, connected (the dialog granted) and powered on. */
    private CcidReader poweredReader() throws Exception {
        // The plain connect picks the first reader found, which is the only one attached here.
        CcidReader reader = attachReader(0x072F, 0x8900);
        reader.insert(SmartCard.sample());
        ok("connect", "{}");
        ok("powerOn", "{}");
        return reader;
    }

    @Test
    public void isAvailableReportsTheFirstReaderAndTheConnection() throws Exception {
        attachReader(0x072F, 0x8900);

        JSONObject data = ok("isAvailable", "{}");

        assertTrue(data.getBoolean("readerConnected"));
        // 0x8900 is 35072, hence "Reader 35072".
        assertEquals("Reader 35072", data.getString("readerName"));
        assertEquals(0x072F, data.getInt("vendorId"));
        // Permission comes only with connect, so the reader is seen without it before.
        assertFalse(data.getBoolean("hasPermission"));
        assertFalse(data.getBoolean("deviceConnected"));
        ok("connect", "{}");
        // After connect, isAvailable also reports the open connection.
        assertTrue(ok("isAvailable", "{}").getBoolean("deviceConnected"));
    }

    @Test
    public void listDevicesListsOnlyCcidDevicesWithTheirReaderType() throws Exception {
        attachReader(0x072F, 0x8900);
        attachReader(0x072F, 0x1234);
        attachReader(0x08E6, 0x3437);
        // Only a HID interface, so this keyboard is not a reader.
        UsbBus.attach(UsbBus.keyboard(0x046D, 0xC31C, "Keyboard", "Maker", "K1"));
        // A composite device whose second interface is CCID counts as a reader, so the interface
        // class decides, not the first interface alone.
        UsbBus.attach(UsbBus.device(0x1234, 0x0001, "Keyboard with reader", "Maker", "C1",
            UsbBus.usbInterface(0, UsbConstants.USB_CLASS_HID), UsbBus.usbInterface(1, UsbConstants.USB_CLASS_CSCID)));

        JSONObject data = ok("listDevices", "{}");

        // Three readers and the composite device make 4; the keyboard is left out.
        assertEquals(4, data.getInt("count"));
        Map<Integer, JSONObject> byProduct = new HashMap<>();
        JSONArray devices = data.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            byProduct.put(devices.getJSONObject(i).getInt("productId"), devices.getJSONObject(i));
        }
        // Reader type follows the ids: vendor 0x072F with product 0x8900 is ACR39U-NF, other
        // 0x072F products are ACS-Unknown, vendor 0x08E6 is Gemalto, any other is Generic-CCID.
        assertEquals("ACR39U-NF", byProduct.get(0x8900).getString("readerType"));
        assertEquals("ACS-Unknown", byProduct.get(0x1234).getString("readerType"));
        assertEquals("Gemalto", byProduct.get(0x3437).getString("readerType"));
        assertEquals("Generic-CCID", byProduct.get(0x0001).getString("readerType"));
        assertEquals("SN35072", byProduct.get(0x8900).getString("serialNumber"));
        assertEquals("Maker", byProduct.get(0x8900).getString("manufacturerName"));
        assertFalse(byProduct.get(0x8900).getBoolean("hasPermission"));
    }

    @Test
    public void connectAsksThePermissionDialogAndConnectsWhenGranted() throws Exception {
        attachReader(0x08E6, 0x3437);
        CcidReader reader = attachReader(0x072F, 0x8900);

        // 1839 is 0x072F and 35072 is 0x8900, so the ids pick the second reader, not the Gemalto
        // attached first.
        JSONObject data = ok("connect", "{\"vendorId\": 1839, \"productId\": 35072}");

        assertEquals("ACR39U-NF", data.getString("readerType"));
        assertEquals("SN35072", data.getString("serialNumber"));
        // Granting the dialog leaves the app with lasting permission for that device in
        // UsbManager.
        assertTrue(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class).hasPermission(reader.device));
    }

    @Test
    public void connectingAgainReleasesTheEarlierConnection() throws Exception {
        CcidReader reader = attachReader(0x072F, 0x8900);
        ok("connect", "{}");

        ok("connect", "{}");

        // Connecting again releases the earlier claim before claiming anew, so one claim is held
        // rather than two.
        assertEquals(1, reader.claims());
        ok("disconnect", "{}");
        // disconnect releases the last claim.
        assertEquals(0, reader.claims());
    }

    @Test
    public void connectIsRefusedWithoutReaderForUnknownIdsAndWhenPermissionIsDenied() throws Exception {
        // The first refusal comes while no reader is attached at all.
        assertEquals("Geen USB smart card reader gevonden. Sluit de ACR39U-NF aan.", refusal("connect", "{}"));
        attachReader(0x072F, 0x8900);
        // Ids 4660 and 22136 are 0x1234 and 0x5678, which the message gives in hex.
        assertEquals("USB apparaat niet gevonden (VID=0x1234 PID=0x5678)",
            refusal("connect", "{\"vendorId\": 4660, \"productId\": 22136}"));
        // Denies only the next dialog, which the connect below opens.
        UsbBus.answerNextDialog(false);
        assertEquals("USB permission denied", refusal("connect", "{}"));
        // A denied connect leaves no connection behind.
        assertFalse(ok("isAvailable", "{}").getBoolean("deviceConnected"));
    }

    @Test
    public void powerOnGivesTheAtrAndSlotStatusFollowsTheCard() throws Exception {
        CcidReader reader = attachReader(0x072F, 0x8900);
        // powerOn needs an open connection first.
        assertEquals("Geen USB verbinding actief", refusal("powerOn", "{}"));
        ok("connect", "{}");
        // bmICCStatus 2 means no card in the slot.
        assertEquals(2, ok("getSlotStatus", "{}").getInt("status"));
        assertEquals("Geen kaart in de reader. Steek de kentekenkaart in de reader.", refusal("powerOn", "{}"));
        reader.insert(SmartCard.mute());
        // A mute card stays present but inactive (bmICCStatus 1), so powerOn is refused.
        assertEquals("Kaart niet actief (slot status=1)", refusal("powerOn", "{}"));
        // Inserting a card always leaves it inactive until powerOn.
        reader.insert(SmartCard.sample());
        JSONObject present = ok("getSlotStatus", "{}");
        assertTrue(present.getBoolean("cardPresent"));
        assertFalse(present.getBoolean("cardActive"));

        JSONObject atr = ok("powerOn", "{}");

        assertEquals("3B0A46454E4E455649413031", atr.getString("atr"));
        // 24 hex digits make 12 bytes.
        assertEquals(12, atr.getInt("atrLength"));
        // powerOn makes the card active, and both getSlotStatus and isAvailable reflect it.
        assertTrue(ok("getSlotStatus", "{}").getBoolean("cardActive"));
        assertTrue(ok("isAvailable", "{}").getBoolean("cardPowered"));
    }

    @Test
    public void sendApduSelectsAndReadsTheFileOverSeveralPackets() throws Exception {
        poweredReader();
        assertEquals("9000", ok("sendApdu", SELECT_SAMPLE).getString("response"));

        JSONObject read = ok("sendApdu", READ_BINARY);

        // The 84-byte reply spans two packets; the data only matches if the plugin joins both
        // before splitting off the status word.
        assertEquals(hex(SAMPLE_FILE), read.getString("data"));
        assertEquals(0x90, read.getInt("sw1"));
        assertEquals(0x00, read.getInt("sw2"));
        assertTrue(read.getBoolean("success"));
        assertEquals(hex(SAMPLE_FILE) + "9000", read.getString("response"));
        // SELECT of a two-byte AID the card lacks answers 6A82, which gives success false.
        JSONObject missing = ok("sendApdu", "{\"command\": \"00A40400020102\"}");
        assertFalse(missing.getBoolean("success"));
        assertEquals("6A82", missing.getString("response"));
    }

    @Test
    public void sendApduWaitsThroughTimeExtensionForASlowCard() throws Exception {
        // Inserting the slow card replaces the powered one and leaves it inactive, hence the
        // second powerOn below.
        poweredReader().insert(SmartCard.sample().slow(700));
        ok("powerOn", "{}");

        // The slow card answers an XfrBlock first with a time extension, and reads before its 700
        // ms are up give -1, so the plugin must keep reading until the real DataBlock comes.
        assertEquals("9000", ok("sendApdu", SELECT_SAMPLE).getString("response"));
    }

    @Test
    public void sendApduTakesHexWithSpacesHyphensAndOddLength() throws Exception {
        poweredReader();
        // Spaces and hyphens are dropped before parsing, giving 00A4000002 2F01, a SELECT with a
        // two-byte file id.
        assertEquals("9000", ok("sendApdu", "{\"command\": \"00 A4 00-00 02 2F-01\"}").getString("response"));
        // Nine digits; the expected data is that of the file selected on the line above, which
        // fits the string being taken as 00B0000000, the same command as READ_BINARY.
        assertEquals(hex("0001"), ok("sendApdu", "{\"command\": \"0B0000000\"}").getString("data"));
    }

    @Test
    public void sendApduIsRefusedWhenEmptyOrBeforePowerOn() throws Exception {
        attachReader(0x072F, 0x8900).insert(SmartCard.sample());
        ok("connect", "{}");
        // An empty command is refused before the card state is checked.
        assertEquals("Geen APDU command opgegeven", refusal("sendApdu", "{\"command\": \"\"}"));
        // Connected with a card inserted but not powered on, so there is no active card to send
        // to.
        assertEquals("Geen actieve kaart verbinding", refusal("sendApdu", SELECT_SAMPLE));
    }

    @Test
    public void powerOffAndDisconnectEndTheSession() throws Exception {
        poweredReader();

        assertTrue(ok("powerOff", "{}").getBoolean("success"));
        // After powerOff the card is present but inactive, bmICCStatus 1.
        assertEquals(1, ok("getSlotStatus", "{}").getInt("status"));
        assertEquals("Geen actieve kaart verbinding", refusal("sendApdu", SELECT_SAMPLE));
        assertTrue(ok("disconnect", "{}").getBoolean("success"));
        assertFalse(ok("isAvailable", "{}").getBoolean("deviceConnected"));
        // After disconnect even slot status is refused, since no USB connection remains.
        assertEquals("Geen USB verbinding actief", refusal("getSlotStatus", "{}"));
    }

    @Test
    public void usbIntentsReachThePluginAndDestroyReleasesIt() throws Exception {
        UsbDevice device = poweredReader().device;
        // The permission receiver is registered while the plugin is alive.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(PERMISSION));
        app.newIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        app.newIntent(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        // The plugin logs each USB intent that onNewIntent hands to it.
        assertTrue(logged("handleOnNewIntent absorbed USB intent: " + UsbManager.ACTION_USB_DEVICE_ATTACHED));
        assertTrue(logged("handleOnNewIntent absorbed USB intent: " + UsbManager.ACTION_USB_DEVICE_DETACHED));

        // Destroy must both disconnect the reader and unregister the permission receiver, as the
        // two asserts below check.
        app.pause().stop().destroy();

        assertTrue(logged("Disconnected from USB reader"));
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(PERMISSION));
    }

    /**
     * Matches a whole message exactly, among the logs under the plugin's tag.
     */
    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UsbCcidPlugin")) {
            if (item.msg.equals(message)) return true;
        }
        return false;
    }

    /**
     * Upper-case hex, two digits per byte, the same form the plugin uses for data and response.
     */
    private static String hex(String text) {
        StringBuilder sb = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.US_ASCII)) sb.append(String.format("%02X", b));
        return sb.toString();
    }
}
