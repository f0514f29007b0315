/*
 * Bridges a USB smart card reader to the app's JavaScript layer as a Capacitor plugin, speaking
 * the CCID bulk message protocol over Android USB Host. listDevices and isAvailable only inspect
 * attached devices. connect finds a device and, if Android has not yet granted access, parks the
 * call until the permission broadcast reaches the receiver. connectToDevice then opens the device
 * and claims its CCID interface and bulk endpoints. powerOn stores the card's ATR and sets
 * cardPoweredOn, which sendApdu requires before it wraps an APDU in an XfrBlock, reads the reply
 * through readCcidResponse and splits off the status word. The connection, endpoints, sequence
 * counter and card flags are shared by every method, so the calls must run in the order connect,
 * powerOn, sendApdu, then powerOff and disconnect; disconnectInternal resets all of them.
 */
package com.fennevia.app;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.HashMap;
import java.util.Map;

/**
 * Native Capacitor USB CCID plugin for smart card readers, using Android USB Host access.
 * 
 * Implements CCID protocol (Smart Card Interface Devices, USB class 0x0B):
 * - PC_to_RDR_IccPowerOn (0x62) — activate smart card
 * - PC_to_RDR_IccPowerOff (0x63) — deactivate smart card
 * - PC_to_RDR_XfrBlock   (0x6F) — send APDU
 * - RDR_to_PC_DataBlock  (0x80) — card response (ATR or APDU response)
 * - RDR_to_PC_SlotStatus (0x81) — card presence status
 */
@CapacitorPlugin(name = "UsbCcid")
public class UsbCcidPlugin extends Plugin {

    private static final String TAG = "UsbCcidPlugin";
    /**
     * The PendingIntent built in connect and the receiver's IntentFilter both use this action, so
     * the two must stay equal or permission results are never delivered.
     */
    private static final String ACTION_USB_PERMISSION = "com.fennevia.app.USB_PERMISSION";
    
    // CCID protocol constants
    private static final int USB_CLASS_CCID = 0x0B;
    /**
     * Used for the single-transfer exchanges: power-on, power-off and slot status, both sending
     * and reading.
     */
    private static final int USB_TIMEOUT_MS = 5000;
    /**
     * Used only when sending an APDU; the APDU reply is read by readCcidResponse with its own 200
     * ms per-attempt timeout.
     */
    private static final int APDU_TIMEOUT_MS = 10000;
    
    // CCID message types (PC → Reader)
    private static final byte PC_TO_RDR_ICC_POWER_ON  = 0x62;
    private static final byte PC_TO_RDR_ICC_POWER_OFF = 0x63;
    private static final byte PC_TO_RDR_XFR_BLOCK     = 0x6F;
    
    // CCID message types (Reader → PC)
    private static final byte RDR_TO_PC_DATA_BLOCK   = (byte) 0x80;
    private static final byte RDR_TO_PC_SLOT_STATUS   = (byte) 0x81;
    
    /**
     * Assigned in load and checked for null by listDevices, findFirstCcidDevice and findDevice
     * before each device lookup.
     */
    private UsbManager usbManager;
    /**
     * Set after a successful interface claim and cleared by disconnectInternal.
     */
    private UsbDevice connectedDevice;
    /**
     * Non-null only while a device is open with its CCID interface claimed; most methods use it as
     * the test for "connected".
     */
    private UsbDeviceConnection connection;
    /**
     * The claimed interface, kept so disconnectInternal can release it before closing the
     * connection.
     */
    private UsbInterface ccidInterface;
    /**
     * Bulk IN endpoint the reader's replies are read from; powerOn and getSlotStatus refuse to run
     * while it or endpointOut is null.
     */
    private UsbEndpoint endpointIn;
    private UsbEndpoint endpointOut;
    
    /**
     * Next bSeq value to place in a command header, kept in 0..255 by getNextSeq and reset to 0 on
     * every connect and disconnect.
     */
    private int ccidSeq = 0;
    /**
     * ATR bytes from the last successful powerOn; cleared by powerOff, disconnect and each new
     * connection.
     */
    private byte[] lastAtr = null;
    /**
     * Gate for sendApdu: it becomes true only after powerOn has parsed a valid ATR, and every
     * power-off, disconnect or new connection sets it back to false.
     */
    private boolean cardPoweredOn = false;
    
    // Pending call for USB permission flow
    private PluginCall pendingPermissionCall = null;
    
    /**
     * Finishes the connect call that is waiting on the Android permission dialog: on a grant it
     * connects and resolves the call, otherwise it rejects it. Only one pending call is held, so a
     * second connect that also needs permission replaces the first one's reference.
     */
    private final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                // Locks the receiver object itself, not the plugin, so plugin methods running at
                // the same time are not excluded by this lock.
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    
                    // All three must hold to connect; a grant for a null device, or one arriving
                    // with no pending call, never opens a connection.
                    if (granted && device != null && pendingPermissionCall != null) {
                        Log.i(TAG, "USB permission granted for: " + device.getDeviceName());
                        try {
                            JSObject result = connectToDevice(device);
                            pendingPermissionCall.resolve(result);
                        } catch (Exception e) {
                            pendingPermissionCall.reject("Connection failed: " + e.getMessage());
                        }
                    } else if (pendingPermissionCall != null) {
                        pendingPermissionCall.reject("USB permission denied");
                    }
                    // Cleared on every path, so a later permission broadcast cannot settle a call
                    // that has already been resolved or rejected.
                    pendingPermissionCall = null;
                }
            }
        }
    };

    @Override
    public void load() {
        usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
        
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // The flag overload of registerReceiver exists from API 33. RECEIVER_NOT_EXPORTED shuts
        // out broadcasts from other apps, while the permission PendingIntent is still delivered
        // because it is sent under this app's identity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(usbPermissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(usbPermissionReceiver, filter);
        }
        
        Log.i(TAG, "UsbCcidPlugin loaded");
    }
    
    /**
     * Absorb USB attach/detach intents and log them.
     */
    @Override
    protected void handleOnNewIntent(Intent intent) {
        // The super call keeps Capacitor's own new-intent handling; this override only adds a log
        // line for USB attach and detach actions.
        super.handleOnNewIntent(intent);
        if (intent != null) {
            try {
                String action = intent.getAction();
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action) || 
                        UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    Log.i(TAG, "handleOnNewIntent absorbed USB intent: " + action);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error handling USB intent in onNewIntent", e);
            }
        }
    }

    // ─── Plugin Methods ─────────────────────────────────────────────

    /**
     * List all connected USB CCID devices.
     * Returns array of objects with vendorId, productId, productName, deviceName.
     */
    @PluginMethod
    public void listDevices(PluginCall call) {
        if (usbManager == null) {
            call.reject("USB Manager niet beschikbaar");
            return;
        }
        
        // The map holds every attached USB device; only those with at least one CCID-class
        // interface make it into the result.
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        JSArray devices = new JSArray();
        
        for (Map.Entry<String, UsbDevice> entry : deviceList.entrySet()) {
            UsbDevice device = entry.getValue();
            if (hasCcidInterface(device)) {
                try {
                    JSObject obj = new JSObject();
                    obj.put("deviceName", device.getDeviceName());
                    obj.put("vendorId", device.getVendorId());
                    obj.put("productId", device.getProductId());
                    String manufacturer = "";
                    String product = "";
                    String serial = "";
                    // Without USB permission these getters can throw SecurityException. Each is
                    // caught on its own so one failure does not lose the others, and a null or
                    // failed value is reported as an empty string.
                    try { manufacturer = device.getManufacturerName(); } catch (SecurityException e) { Log.w(TAG, "No permission for manufacturer name"); }
                    try { product = device.getProductName(); } catch (SecurityException e) { Log.w(TAG, "No permission for product name"); }
                    try { serial = device.getSerialNumber(); } catch (SecurityException e) { Log.w(TAG, "No permission for serial number"); }
                    obj.put("manufacturerName", manufacturer != null ? manufacturer : "");
                    obj.put("productName", product != null ? product : "");
                    obj.put("serialNumber", serial != null ? serial : "");
                    obj.put("deviceId", device.getDeviceId());
                    // Lets the caller know in advance whether connect will have to show the system
                    // permission dialog for this device.
                    obj.put("hasPermission", usbManager.hasPermission(device));
                    obj.put("readerType", identifyReader(device.getVendorId(), device.getProductId()));
                    devices.put(obj);
                    Log.i(TAG, "Found CCID device: " + (product != null ? product : "Unknown") + 
                        " (VID=" + String.format("0x%04X", device.getVendorId()) + 
                        " PID=" + String.format("0x%04X", device.getProductId()) + ")");
                } catch (Exception e) {
                    // Any other failure while reading one device drops only that device from the
                    // list; the loop continues with the rest.
                    Log.e(TAG, "Error reading USB device info: " + e.getMessage(), e);
                }
            }
        }
        
        JSObject result = new JSObject();
        result.put("devices", devices);
        // The count is the number of devices that were actually added, so devices skipped by the
        // catch above are not counted.
        result.put("count", devices.length());
        call.resolve(result);
    }

    /**
     * Connect to a smart card reader by VID/PID.
     * If VID=0 and PID=0, auto-detects the first CCID device.
     */
    @PluginMethod
    public void connect(PluginCall call) {
        // Both IDs default to 0; the zero pair is the signal to auto-detect a reader instead of
        // matching a given one.
        int vendorId = call.getInt("vendorId", 0);
        int productId = call.getInt("productId", 0);
        
        UsbDevice device = null;
        
        // Example: connect with no IDs picks the first CCID device the manager lists and copies
        // its VID/PID, so the lookup below runs on that pair.
        if (vendorId == 0 && productId == 0) {
            // Auto-detect first CCID device
            device = findFirstCcidDevice();
            if (device == null) {
                call.reject("Geen USB smart card reader gevonden. Sluit de ACR39U-NF aan.");
                return;
            }
            vendorId = device.getVendorId();
            productId = device.getProductId();
        }
        // Both paths end in this lookup by VID/PID, which returns the first device with that pair
        // whether or not it has a CCID interface; connectToDevice checks for the interface and
        // throws if there is none.
        device = findDevice(vendorId, productId);
        
        if (device == null) {
            call.reject("USB apparaat niet gevonden (VID=" + String.format("0x%04X", vendorId) + 
                " PID=" + String.format("0x%04X", productId) + ")");
            return;
        }
        
        // Permission path: the call is stored, the system dialog is shown, and the receiver later
        // resolves or rejects the call.
        if (!usbManager.hasPermission(device)) {
            // Request permission via Android dialog
            Log.i(TAG, "Requesting USB permission for: " + device.getDeviceName());
            pendingPermissionCall = call;
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent each time.
            // FLAG_MUTABLE lets the system fill in EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED,
            // which the receiver reads.
            PendingIntent permissionIntent = PendingIntent.getBroadcast(
                getContext(), 0, new Intent(ACTION_USB_PERMISSION),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
            );
            usbManager.requestPermission(device, permissionIntent);
            // The call is neither resolved nor rejected here; it stays open until the permission
            // broadcast arrives.
            return; // Will resolve when permission is granted
        }
        
        try {
            JSObject result = connectToDevice(device);
            call.resolve(result);
        } catch (Exception e) {
            call.reject("Verbinding mislukt: " + e.getMessage());
        }
    }

    /**
     * Power on the smart card → returns ATR.
     */
    @PluginMethod
    public void powerOn(PluginCall call) {
        // Needs an open connection with both endpoints; the card itself does not have to be
        // present yet, since the reply reports that.
        if (connection == null || endpointOut == null || endpointIn == null) {
            call.reject("Geen USB verbinding actief");
            return;
        }
        
        try {
            // Send PC_to_RDR_IccPowerOn
            byte[] cmd = buildCcidIccPowerOn();
            // Building the command takes the next sequence number, so each power-on attempt
            // advances ccidSeq even if the transfer fails.
            int sent = connection.bulkTransfer(endpointOut, cmd, cmd.length, USB_TIMEOUT_MS);
            if (sent < 0) {
                call.reject("Kan power-on command niet versturen");
                return;
            }
            
            // Read RDR_to_PC_DataBlock response (ATR)
            byte[] response = new byte[512];
            // The power-on reply is taken from this one transfer into a 512-byte buffer; unlike
            // sendApdu, nothing further is read.
            int received = connection.bulkTransfer(endpointIn, response, response.length, USB_TIMEOUT_MS);
            if (received < 0) {
                call.reject("Geen antwoord op power-on");
                return;
            }
            
            // Parse CCID response
            byte msgType = response[0];
            if (msgType == RDR_TO_PC_DATA_BLOCK) {
                // Extract ATR from the response
                int dataLength = (response[1] & 0xFF) | ((response[2] & 0xFF) << 8) |
                                ((response[3] & 0xFF) << 16) | ((response[4] & 0xFF) << 24);
                
                // The ATR has to fit in what arrived after the 10-byte header: with 29 bytes
                // received, a dwLength of 19 is accepted but 20 is rejected. A zero length is
                // rejected too.
                if (dataLength > 0 && dataLength <= received - 10) {
                    lastAtr = new byte[dataLength];
                    System.arraycopy(response, 10, lastAtr, 0, dataLength);
                    // Only this path opens the gate that sendApdu checks.
                    cardPoweredOn = true;
                    
                    JSObject result = new JSObject();
                    result.put("success", true);
                    result.put("atr", bytesToHex(lastAtr));
                    result.put("atrLength", dataLength);
                    
                    Log.i(TAG, "Card powered on, ATR: " + bytesToHex(lastAtr));
                    call.resolve(result);
                } else {
                    call.reject("Geen geldige ATR ontvangen");
                }
            } else if (msgType == RDR_TO_PC_SLOT_STATUS) {
                // Check if card is present
                int iccStatus = response[7] & 0x03;
                if (iccStatus == 2) {
                    call.reject("Geen kaart in de reader. Steek de kentekenkaart in de reader.");
                } else {
                    call.reject("Kaart niet actief (slot status=" + iccStatus + ")");
                }
            } else {
                // Any other message type is rejected and reported with its hex value.
                call.reject("Onverwacht CCID response type: 0x" + String.format("%02X", response[0]));
            }
        } catch (Exception e) {
            Log.e(TAG, "Power on error", e);
            call.reject("Power on fout: " + e.getMessage());
        }
    }

    /**
     * Send an APDU command to the smart card.
     */
    @PluginMethod
    public void sendApdu(PluginCall call) {
        // A missing or empty command is rejected before the connection is even checked.
        String commandHex = call.getString("command", "");
        if (commandHex.isEmpty()) {
            call.reject("Geen APDU command opgegeven");
            return;
        }
        
        // Requires a prior successful powerOn; the endpoints are not checked separately because
        // connectToDevice sets them together with connection.
        if (connection == null || !cardPoweredOn) {
            call.reject("Geen actieve kaart verbinding");
            return;
        }
        
        try {
            // Whitespace and dashes are allowed in the input: "00 A4-04 00" becomes 00A40400,
            // which is 4 bytes.
            byte[] apdu = hexToBytes(commandHex);
            
            // Build CCID XfrBlock message
            byte[] ccidMsg = buildCcidXfrBlock(apdu, 0);
            
            Log.d(TAG, "→ APDU: " + commandHex);
            int sent = connection.bulkTransfer(endpointOut, ccidMsg, ccidMsg.length, APDU_TIMEOUT_MS);
            if (sent < 0) {
                call.reject("Kan APDU niet versturen");
                return;
            }
            
            // Read response — may need multiple reads for larger responses
            byte[] fullResponse = readCcidResponse();
            if (fullResponse == null) {
                call.reject("Geen CCID response ontvangen");
                return;
            }
            
            // Parse CCID response
            if (fullResponse[0] == RDR_TO_PC_DATA_BLOCK) {
                int dataLength = (fullResponse[1] & 0xFF) | ((fullResponse[2] & 0xFF) << 8) |
                                ((fullResponse[3] & 0xFF) << 16) | ((fullResponse[4] & 0xFF) << 24);
                
                // Under 2 bytes of data there is no SW1 SW2 status word to split off.
                if (dataLength < 2) {
                    call.reject("APDU response te kort");
                    return;
                }
                
                // Extract APDU response data (starts at offset 10)
                byte[] apduResponse = new byte[dataLength];
                System.arraycopy(fullResponse, 10, apduResponse, 0, dataLength);
                
                // Last 2 bytes are SW1 SW2
                int sw1 = apduResponse[dataLength - 2] & 0xFF;
                int sw2 = apduResponse[dataLength - 1] & 0xFF;
                
                // Data without SW1SW2
                byte[] responseData = new byte[dataLength - 2];
                if (dataLength > 2) {
                    System.arraycopy(apduResponse, 0, responseData, 0, dataLength - 2);
                }
                
                String fullResponseHex = bytesToHex(apduResponse);
                String dataHex = bytesToHex(responseData);
                String statusStr = String.format("%02X%02X", sw1, sw2);
                
                Log.d(TAG, "← APDU: " + fullResponseHex + " [SW=" + statusStr + "]");
                
                JSObject result = new JSObject();
                // success is true only for status 9000, yet other status words still resolve the
                // call, so the caller must inspect sw1 and sw2 itself.
                result.put("success", sw1 == 0x90 && sw2 == 0x00);
                result.put("sw1", sw1);
                result.put("sw2", sw2);
                result.put("data", dataHex);
                result.put("response", fullResponseHex);
                
                call.resolve(result);
            } else {
                // For a reply that is not a DataBlock, byte 8 of the reply header is reported as
                // the CCID error code.
                call.reject("CCID fout: type=0x" + String.format("%02X", fullResponse[0]) +
                    " error=0x" + String.format("%02X", fullResponse[8] & 0xFF));
            }
        } catch (Exception e) {
            Log.e(TAG, "APDU error", e);
            call.reject("APDU fout: " + e.getMessage());
        }
    }

    /**
     * Power off the smart card.
     */
    @PluginMethod
    public void powerOff(PluginCall call) {
        // With no connection there is nothing to power off, so the call simply reports success.
        if (connection == null) {
            call.resolve(new JSObject().put("success", true));
            return;
        }
        
        try {
            byte[] cmd = buildCcidIccPowerOff();
            // Neither transfer's result is checked; the card state is cleared and success reported
            // whether or not the reader answered.
            connection.bulkTransfer(endpointOut, cmd, cmd.length, USB_TIMEOUT_MS);
            
            // Read response (result ignored)
            byte[] response = new byte[64];
            // Reading the reply here takes the reader's answer to power-off off the IN endpoint.
            connection.bulkTransfer(endpointIn, response, response.length, USB_TIMEOUT_MS);
            
            cardPoweredOn = false;
            lastAtr = null;
            
            JSObject result = new JSObject();
            result.put("success", true);
            call.resolve(result);
        } catch (Exception e) {
            // Card might already be off
            cardPoweredOn = false;
            lastAtr = null;
            // Errors take the same path as success: card state cleared and success resolved.
            call.resolve(new JSObject().put("success", true));
        }
    }

    /**
     * Disconnect from the smart card reader.
     */
    @PluginMethod
    public void disconnect(PluginCall call) {
        try {
            // disconnectInternal also works with no connection open, so disconnect can be called
            // at any time and reports success.
            disconnectInternal();
            JSObject result = new JSObject();
            result.put("success", true);
            call.resolve(result);
        } catch (Exception e) {
            call.resolve(new JSObject().put("success", true));
        }
    }
    
    /**
     * Get slot status — check if card is present.
     */
    @PluginMethod
    public void getSlotStatus(PluginCall call) {
        if (connection == null || endpointOut == null || endpointIn == null) {
            call.reject("Geen USB verbinding actief");
            return;
        }
        
        try {
            // GetSlotStatus is built inline with the same 10-byte header layout as the builders,
            // and it also takes a sequence number.
            byte seq = getNextSeq();
            byte[] cmd = new byte[10]; // Header only, no data
            cmd[0] = 0x65; // PC_to_RDR_GetSlotStatus
            cmd[1] = cmd[2] = cmd[3] = cmd[4] = 0; // dwLength = 0
            cmd[5] = 0; // bSlot
            cmd[6] = seq;
            cmd[7] = cmd[8] = cmd[9] = 0; // Reserved
            
            // The send result is not checked; a failed send shows up as a failed or mismatched
            // read below.
            connection.bulkTransfer(endpointOut, cmd, cmd.length, USB_TIMEOUT_MS);
            
            byte[] response = new byte[64];
            int received = connection.bulkTransfer(endpointIn, response, response.length, USB_TIMEOUT_MS);
            
            // A full 10-byte header of type SlotStatus is needed; anything else, including a
            // DataBlock, is rejected.
            if (received >= 10 && response[0] == RDR_TO_PC_SLOT_STATUS) {
                int iccStatus = response[7] & 0x03;
                JSObject result = new JSObject();
                // cardPresent is true for any status except 2, and cardActive only for 0; for
                // example status 1 gives present but not active.
                result.put("cardPresent", iccStatus != 2);
                result.put("cardActive", iccStatus == 0);
                result.put("status", iccStatus);
                call.resolve(result);
            } else {
                call.reject("Kan slot status niet lezen");
            }
        } catch (Exception e) {
            call.reject("Slot status fout: " + e.getMessage());
        }
    }
    
    /**
     * Check which USB devices are accessible.
     */
    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject result = new JSObject();
        // Reports without needing a connection and never rejects.
        result.put("usbHostAvailable", usbManager != null);
        
        // This is the first CCID device in the manager's list, which need not be the device
        // currently connected.
        UsbDevice ccidDevice = findFirstCcidDevice();
        result.put("readerConnected", ccidDevice != null);
        
        if (ccidDevice != null) {
            String pName = "";
            try { pName = ccidDevice.getProductName(); } catch (SecurityException e) { Log.w(TAG, "isAvailable: no permission for product name"); }
            result.put("readerName", pName != null ? pName : "");
            result.put("vendorId", ccidDevice.getVendorId());
            result.put("productId", ccidDevice.getProductId());
            try {
                result.put("hasPermission", usbManager.hasPermission(ccidDevice));
            } catch (Exception permErr) {
                result.put("hasPermission", false);
            }
        }
        
        // Reflects the plugin's open connection, separately from readerConnected, which only means
        // a reader is attached.
        result.put("deviceConnected", connection != null);
        result.put("cardPowered", cardPoweredOn);
        
        call.resolve(result);
    }

    // ─── Internal Helpers ───────────────────────────────────────────

    private JSObject connectToDevice(UsbDevice device) throws Exception {
        // A connection still open from an earlier connect is released and closed first.
        if (connection != null) {
            // Closing the old connection first also resets the sequence number and card state
            // before the new device is set up.
            disconnectInternal();
        }
        // Find CCID interface
        ccidInterface = null;
        endpointIn = null;
        endpointOut = null;
        
        // Takes the first interface of class 0x0B and stops there. Within it, the last bulk IN and
        // the last bulk OUT endpoint listed are the ones kept.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);
            if (iface.getInterfaceClass() == USB_CLASS_CCID) {
                ccidInterface = iface;
                for (int j = 0; j < iface.getEndpointCount(); j++) {
                    UsbEndpoint ep = iface.getEndpoint(j);
                    if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                            endpointIn = ep;
                        } else {
                            endpointOut = ep;
                        }
                    }
                }
                break;
            }
        }
        
        // Both checks run before openDevice, so a device without a usable interface never leaves a
        // connection open.
        if (ccidInterface == null) {
            throw new Exception("Geen CCID interface gevonden op dit apparaat");
        }
        if (endpointIn == null || endpointOut == null) {
            throw new Exception("Geen bulk endpoints gevonden op CCID interface");
        }
        
        // Open device connection
        connection = usbManager.openDevice(device);
        if (connection == null) {
            throw new Exception("Kan USB verbinding niet openen");
        }
        
        // Claim the CCID interface
        if (!connection.claimInterface(ccidInterface, true)) {
            connection.close();
            connection = null;
            throw new Exception("Kan CCID interface niet claimen");
        }
        
        // The state is reset only after a successful claim, so every new connection starts at
        // sequence 0 with the card unpowered.
        connectedDevice = device;
        ccidSeq = 0;
        cardPoweredOn = false;
        lastAtr = null;
        
        // Read device names with SecurityException protection
        String prodName = "";
        String mfrName = "";
        String serialNum = "";
        try { prodName = device.getProductName(); } catch (SecurityException e) { Log.w(TAG, "No permission for product name"); }
        try { mfrName = device.getManufacturerName(); } catch (SecurityException e) { Log.w(TAG, "No permission for manufacturer name"); }
        try { serialNum = device.getSerialNumber(); } catch (SecurityException e) { Log.w(TAG, "No permission for serial number"); }
        
        Log.i(TAG, "Connected to " + (prodName != null ? prodName : "unknown") + 
            " (" + String.format("0x%04X:0x%04X", device.getVendorId(), device.getProductId()) + ")");
        
        JSObject result = new JSObject();
        result.put("success", true);
        result.put("deviceName", prodName != null ? prodName : "");
        result.put("manufacturerName", mfrName != null ? mfrName : "");
        result.put("vendorId", device.getVendorId());
        result.put("productId", device.getProductId());
        result.put("serialNumber", serialNum != null ? serialNum : "");
        result.put("readerType", identifyReader(device.getVendorId(), device.getProductId()));
        
        return result;
    }
    
    private void disconnectInternal() {
        // Card state is cleared first. Then the interface is released before the connection is
        // closed, and both steps are skipped when nothing is open.
        cardPoweredOn = false;
        lastAtr = null;
        
        if (connection != null) {
            if (ccidInterface != null) {
                connection.releaseInterface(ccidInterface);
            }
            connection.close();
            connection = null;
        }
        connectedDevice = null;
        ccidInterface = null;
        endpointIn = null;
        endpointOut = null;
        // Resetting the sequence here matches connectToDevice, so the next session numbers its
        // commands from 0 again.
        ccidSeq = 0;
        
        Log.i(TAG, "Disconnected from USB reader");
    }
    
    /**
     * Read full CCID response, handling multi-packet responses.
     */
    private byte[] readCcidResponse() {
        // Reads are appended at offset totalRead, so a reply split across several USB packets is
        // rebuilt in order in this one buffer.
        byte[] buffer = new byte[65536]; // Large buffer for all responses
        int totalRead = 0;
        int expectedLength = -1;
        // Each empty attempt waits up to 200 ms in the transfer plus a 200 ms sleep, so a silent
        // reader is given between about 10 and 20 seconds.
        int maxRetries = 50; // Maximum number of empty reads before giving up
        int retries = 0;
        
        // Reads that return nothing count toward the 50 retries, each followed by a 200 ms sleep:
        // zero bytes, or a negative result, which is also what an attempt that times out gives.
        // Reads that return data never use up a retry.
        while (retries < maxRetries) {
            // This overload writes into buffer starting at totalRead and never past the buffer's
            // end.
            int received = connection.bulkTransfer(endpointIn, buffer, 
                totalRead, buffer.length - totalRead, 200); // 200ms per attempt
            
            if (received > 0) {
                totalRead += received;
                
                // After first packet, we know the expected length
                if (expectedLength < 0 && totalRead >= 10) {
                    expectedLength = (buffer[1] & 0xFF) | ((buffer[2] & 0xFF) << 8) |
                                    ((buffer[3] & 0xFF) << 16) | ((buffer[4] & 0xFF) << 24);
                }
                
                // A DataBlock with bmCommandStatus 2 (top bits of bStatus, byte 7) is a time
                // extension: the card is still working, so the real reply is read next.
                if (expectedLength >= 0 && buffer[0] == RDR_TO_PC_DATA_BLOCK && (buffer[7] & 0xC0) == 0x80) {
                    totalRead = 0;
                    expectedLength = -1;
                    continue;
                }
                
                // Check if we have the full response
                if (expectedLength >= 0 && totalRead >= expectedLength + 10) {
                    byte[] result = new byte[totalRead];
                    System.arraycopy(buffer, 0, result, 0, totalRead);
                    return result;
                }
            } else {
                // No data yet, wait a bit more
                retries++;
                try { Thread.sleep(200); } catch (InterruptedException ignored) {}
            }
        }
        
        // Retries used up: a partial reply is returned as is, so the caller still sees it. Null
        // means nothing was read at all.
        if (totalRead > 0) {
            byte[] result = new byte[totalRead];
            System.arraycopy(buffer, 0, result, 0, totalRead);
            return result;
        }
        return null;
    }
    
    /**
     * Build CCID IccPowerOn (PC_to_RDR_IccPowerOn = 0x62).
     * 
     * Header (10 bytes):
     *   [0]    bMessageType = 0x62
     *   [1-4]  dwLength = 0x00000000 (no data)
     *   [5]    bSlot = 0x00
     *   [6]    bSeq = sequence number
     *   [7]    bPowerSelect = 0x00 (auto)
     *   [8-9]  abRFU = 0x0000
     */
    private byte[] buildCcidIccPowerOn() {
        // The sequence number is taken when the message is built, so every call consumes one value
        // even if the transfer later fails.
        byte seq = getNextSeq();
        byte[] msg = new byte[10];
        msg[0] = PC_TO_RDR_ICC_POWER_ON;
        msg[1] = 0; msg[2] = 0; msg[3] = 0; msg[4] = 0; // dwLength = 0
        msg[5] = 0; // bSlot
        msg[6] = seq; // bSeq
        msg[7] = 0; // bPowerSelect: auto
        msg[8] = 0; msg[9] = 0; // abRFU
        return msg;
    }
    
    /**
     * Build CCID IccPowerOff (PC_to_RDR_IccPowerOff = 0x63).
     */
    private byte[] buildCcidIccPowerOff() {
        // Same 10-byte layout as power-on; bytes 7 to 9 are all zero.
        byte seq = getNextSeq();
        byte[] msg = new byte[10];
        msg[0] = PC_TO_RDR_ICC_POWER_OFF;
        msg[1] = 0; msg[2] = 0; msg[3] = 0; msg[4] = 0;
        msg[5] = 0; // bSlot
        msg[6] = seq;
        msg[7] = 0; msg[8] = 0; msg[9] = 0;
        return msg;
    }
    
    /**
     * Build CCID XfrBlock (PC_to_RDR_XfrBlock = 0x6F).
     * 
     * Header (10 bytes) + APDU data:
     *   [0]    bMessageType = 0x6F
     *   [1-4]  dwLength = APDU length
     *   [5]    bSlot = slot
     *   [6]    bSeq
     *   [7]    bBWI = 0x00 (Block Waiting Timeout)
     *   [8-9]  wLevelParameter = 0x0000
     */
    private byte[] buildCcidXfrBlock(byte[] apdu, int slot) {
        byte seq = getNextSeq();
        // Example: a 4-byte APDU yields a 14-byte message with dwLength bytes 04 00 00 00.
        byte[] msg = new byte[10 + apdu.length];
        msg[0] = PC_TO_RDR_XFR_BLOCK;
        msg[1] = (byte) (apdu.length & 0xFF);
        msg[2] = (byte) ((apdu.length >> 8) & 0xFF);
        msg[3] = (byte) ((apdu.length >> 16) & 0xFF);
        msg[4] = (byte) ((apdu.length >> 24) & 0xFF);
        msg[5] = (byte) slot; // bSlot
        msg[6] = seq;
        msg[7] = 0; // bBWI
        msg[8] = 0; msg[9] = 0; // wLevelParameter
        System.arraycopy(apdu, 0, msg, 10, apdu.length);
        return msg;
    }
    
    private byte getNextSeq() {
        // Returns the current value, then advances and wraps: 255 goes out as byte 0xFF and the
        // next call returns 0.
        byte seq = (byte) (ccidSeq & 0xFF);
        ccidSeq++;
        if (ccidSeq > 255) ccidSeq = 0;
        return seq;
    }

    private boolean hasCcidInterface(UsbDevice device) {
        // A device counts as a reader if any one of its interfaces has the CCID class.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == USB_CLASS_CCID) {
                return true;
            }
        }
        return false;
    }

    private UsbDevice findFirstCcidDevice() {
        if (usbManager == null) return null;
        // "First" means first in the HashMap's iteration order, not the order in which devices
        // were attached.
        HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
        for (UsbDevice device : devices.values()) {
            if (hasCcidInterface(device)) return device;
        }
        return null;
    }

    private UsbDevice findDevice(int vendorId, int productId) {
        if (usbManager == null) return null;
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == vendorId && device.getProductId() == productId) {
                return device;
            }
        }
        return null;
    }

    private String identifyReader(int vendorId, int productId) {
        // Known vendor IDs map to fixed label strings, and one vendor's product IDs are split
        // further; any other pair gets "Generic-CCID".
        if (vendorId == 0x072F) {
            switch (productId) {
                case 0x2100: return "ACR1281U";
                case 0x2200: return "ACR122U";
                case 0x8201: return "ACR1251";
                case 0x8900: return "ACR39U-NF";
                case 0x9000: return "ACR39U";
                case 0x90CC: return "ACR39U-U1";
                default: return "ACS-Unknown";
            }
        } else if (vendorId == 0x08E6) {
            return "Gemalto";
        } else if (vendorId == 0x04E6) {
            return "SCM";
        } else if (vendorId == 0x076B) {
            return "Omnikey";
        } else if (vendorId == 0x046A) {
            return "Cherry";
        }
        return "Generic-CCID";
    }

    private String bytesToHex(byte[] bytes) {
        // Uppercase, two digits per byte; null or empty input gives "".
        if (bytes == null || bytes.length == 0) return "";
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    private byte[] hexToBytes(String hex) {
        // Spaces and dashes are stripped, and an odd length gets a leading zero: "ABC" becomes
        // "0ABC", which gives bytes 0A BC.
        hex = hex.replaceAll("[\\s-]", "");
        int len = hex.length();
        if (len % 2 != 0) {
            hex = "0" + hex;
            len++;
        }
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // The first digit of each pair becomes the high nibble and the second the low one.
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                                 + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }

    @Override
    protected void handleOnDestroy() {
        try {
            // Unregistering a receiver that is not registered throws; that case is ignored so
            // teardown continues.
            getContext().unregisterReceiver(usbPermissionReceiver);
        } catch (Exception e) {
            // Already unregistered
        }
        // The USB interface and connection are released before Capacitor's own destroy handling
        // runs.
        disconnectInternal();
        super.handleOnDestroy();
    }
}
