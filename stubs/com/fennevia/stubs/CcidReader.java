package com.fennevia.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for a USB CCID smart-card reader with one slot: a device with a class-0x0B interface
 * and bulk IN and OUT endpoints. It answers each CCID message from its content: IccPowerOn with
 * a DataBlock holding the card's ATR (a SlotStatus when the slot is empty or the card mute), XfrBlock with a
 * DataBlock holding the card's answer, IccPowerOff and GetSlotStatus with a SlotStatus; every
 * reply echoes bSlot and bSeq. A reply is read one packet (64 bytes) at a time. For a slow card
 * the reader first sends a time extension (an empty DataBlock with bmCommandStatus 2), and a read
 * before the card has answered waits out its timeout and gives -1, as Android does.
 */
public class CcidReader {
    private static final int PACKET_SIZE = 64;
    private static final Map<UsbEndpoint, CcidReader> BY_ENDPOINT = new WeakHashMap<>();

    public final UsbDevice device;
    private SmartCard card;
    private boolean cardActive;
    private byte[] reply = new byte[0];
    private int replyRead;
    private byte[] answer;
    private long answerDue;
    private int claims;

    public CcidReader(int vendorId, int productId, String product, String manufacturer, String serial) {
        UsbEndpoint in = new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET_SIZE, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET_SIZE, 0);
        UsbEndpoint interrupt = new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 16);
        device = UsbBus.device(vendorId, productId, product, manufacturer, serial,
            UsbBus.usbInterface(0, UsbConstants.USB_CLASS_CSCID, out, in, interrupt));
        synchronized (BY_ENDPOINT) {
            BY_ENDPOINT.put(in, this);
            BY_ENDPOINT.put(out, this);
        }
    }

    public synchronized void insert(SmartCard card) {
        this.card = card;
        cardActive = false;
    }

    public synchronized void remove() {
        card = null;
        cardActive = false;
    }

    /** How many claims on the reader's interface are held now. */
    public synchronized int claims() {
        return claims;
    }

    /** bmICCStatus: 0 present and active, 1 present and inactive, 2 no card. */
    private int iccStatus() {
        return card == null ? 2 : cardActive ? 0 : 1;
    }

    /** Host to reader: one whole CCID message. */
    synchronized int write(byte[] buffer, int offset, int length) {
        if (length < 10) return -1;
        byte[] message = Arrays.copyOfRange(buffer, offset, offset + length);
        int dataLength = (message[1] & 0xFF) | (message[2] & 0xFF) << 8 | (message[3] & 0xFF) << 16
            | (message[4] & 0xFF) << 24;
        byte[] data = Arrays.copyOfRange(message, 10, 10 + Math.min(dataLength, length - 10));
        answer = null;
        switch (message[0]) {
            case 0x62: // PC_to_RDR_IccPowerOn
                if (card == null || !card.answersReset()) {
                    reply = slotStatus(message, 1, 0xFE); // ICC_MUTE
                } else {
                    card.reset();
                    cardActive = true;
                    reply = dataBlock(message, 0, 0, card.getAtr());
                }
                break;
            case 0x63: // PC_to_RDR_IccPowerOff
                cardActive = false;
                reply = slotStatus(message, 0, 0);
                break;
            case 0x65: // PC_to_RDR_GetSlotStatus
                reply = slotStatus(message, 0, 0);
                break;
            case 0x6F: // PC_to_RDR_XfrBlock
                if (!cardActive) {
                    reply = dataBlock(message, 1, 0xFE, new byte[0]);
                } else if (card.workMillis() > 0) {
                    reply = dataBlock(message, 2, 1, new byte[0]); // time extension
                    answer = dataBlock(message, 0, 0, card.transmit(data));
                    answerDue = System.currentTimeMillis() + card.workMillis();
                } else {
                    reply = dataBlock(message, 0, 0, card.transmit(data));
                }
                break;
            default:
                reply = slotStatus(message, 1, 0x00); // command not supported
        }
        replyRead = 0;
        return length;
    }

    /** Reader to host: the next packet of the pending reply; -1 (timeout) when none is pending. */
    synchronized int read(byte[] buffer, int offset, int length, int timeout) {
        if (replyRead == reply.length && answer != null) {
            long wait = answerDue - System.currentTimeMillis();
            pause(Math.min(wait, timeout));
            if (wait > timeout) return -1;
            reply = answer;
            replyRead = 0;
            answer = null;
        }
        int count = Math.min(Math.min(length, PACKET_SIZE), reply.length - replyRead);
        if (count <= 0) return -1;
        System.arraycopy(reply, replyRead, buffer, offset, count);
        replyRead += count;
        return count;
    }

    private static void pause(long millis) {
        try {
            if (millis > 0) Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private byte[] dataBlock(byte[] request, int commandStatus, int error, byte[] data) {
        byte[] message = header(0x80, request, data.length, commandStatus, error);
        byte[] full = Arrays.copyOf(message, 10 + data.length);
        System.arraycopy(data, 0, full, 10, data.length);
        return full;
    }

    private byte[] slotStatus(byte[] request, int commandStatus, int error) {
        return header(0x81, request, 0, commandStatus, error);
    }

    private byte[] header(int type, byte[] request, int dataLength, int commandStatus, int error) {
        return new byte[] {(byte) type, (byte) dataLength, (byte) (dataLength >> 8), (byte) (dataLength >> 16),
            (byte) (dataLength >> 24), request[5], request[6], (byte) (iccStatus() | commandStatus << 6),
            (byte) error, 0};
    }

    /**
     * Joins the reader into the {@link UsbDeviceConnection} that {@code UsbManager.openDevice}
     * gives: bulk transfers on its endpoints go to the reader.
     */
    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        @Override
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }

        @Override
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            CcidReader reader = readerOf(endpoint);
            if (reader == null || !UsbBus.isAttached(reader.device)) {
                return -1;
            }
            return endpoint.getDirection() == UsbConstants.USB_DIR_IN
                ? reader.read(buffer, offset, length, timeout) : reader.write(buffer, offset, length);
        }

        @Override
        @Implementation
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            return claim(usbInterface, 1);
        }

        @Override
        @Implementation
        protected boolean releaseInterface(UsbInterface usbInterface) {
            return claim(usbInterface, -1);
        }

        private static boolean claim(UsbInterface usbInterface, int change) {
            CcidReader reader = readerOf(usbInterface.getEndpoint(0));
            if (reader != null) {
                synchronized (reader) {
                    reader.claims += change;
                }
            }
            return true;
        }

        private static CcidReader readerOf(UsbEndpoint endpoint) {
            synchronized (BY_ENDPOINT) {
                return BY_ENDPOINT.get(endpoint);
            }
        }
    }
}
