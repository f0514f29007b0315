package com.fennevia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Stand-in for the phone's USB host port and the system's USB permission dialog. Devices are
 * built from Android's own UsbDevice classes and attached through Robolectric's UsbManager;
 * the dialog answers {@code requestPermission} as the user chose (grant unless told otherwise)
 * by sending the app's PendingIntent with EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED.
 */
@Implements(UsbManager.class)
public class UsbBus extends ShadowUsbManager {
    private static int nextAddress = 1;
    private static boolean grantNext = true;

    /** A device with one configuration holding the given interfaces. */
    public static UsbDevice device(int vendorId, int productId, String product, String manufacturer,
            String serial, UsbInterface... interfaces) {
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(interfaces);
        String name = String.format("/dev/bus/usb/001/%03d", nextAddress++);
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, manufacturer, product, "1.00",
                new UsbConfiguration[] {configuration}, serial, false, false, false, false, false)
            .build(new IUsbSerialReader.Stub() {
                @Override
                public String getSerial(String packageName) {
                    return serial;
                }
            });
    }

    public static UsbInterface usbInterface(int id, int interfaceClass, UsbEndpoint... endpoints) {
        UsbInterface usbInterface = new UsbInterface(id, 0, null, interfaceClass, 0, 0);
        usbInterface.setEndpoints(endpoints);
        return usbInterface;
    }

    /** A USB keyboard (HID, class 3) with one interrupt IN endpoint. */
    public static UsbDevice keyboard(int vendorId, int productId, String product, String manufacturer,
            String serial) {
        return device(vendorId, productId, product, manufacturer, serial, usbInterface(0,
            UsbConstants.USB_CLASS_HID, new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10)));
    }

    public static void attach(UsbDevice device) {
        shadowOf(manager()).addOrUpdateUsbDevice(device, false);
    }

    public static void detach(UsbDevice device) {
        shadowOf(manager()).removeUsbDevice(device);
    }

    public static boolean isAttached(UsbDevice device) {
        return manager().getDeviceList().containsValue(device);
    }

    /** How the user will answer the next permission dialog. */
    public static void answerNextDialog(boolean grant) {
        grantNext = grant;
    }

    private static UsbManager manager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
        boolean granted = grantNext;
        grantNext = true;
        if (granted) grantPermission(device);
        Intent answer = new Intent()
            .putExtra(UsbManager.EXTRA_DEVICE, device)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
        try {
            pendingIntent.send(RuntimeEnvironment.getApplication(), 0, answer);
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }
}
