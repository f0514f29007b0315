package com.fennevia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;

/**
 * Stand-in for the phone's NFC hardware and field: Robolectric's NfcAdapter with the hardware
 * present, on or off as the user sets it. Holding a card to the phone hands a new {@link Tag} to
 * the reader-mode callback, as Android does; {@link CardIsoDep} lets IsoDep talk to the card in
 * the field.
 */
public final class NfcField {
    private static final int NFC_A = 1;
    private static final int ISO_DEP = 3;

    private static Tag tagInField;
    private static SmartCard cardInField;

    private NfcField() {
    }

    /** Puts NFC hardware in the phone (the system feature NfcAdapter asks for); before the app starts. */
    public static void install() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    public static NfcAdapter adapter() {
        return NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
    }

    public static void setEnabled(boolean enabled) {
        shadowOf(adapter()).setEnabled(enabled);
    }

    /** Holds an ISO-DEP card (NFC-A with ISO 14443-4) with this UID to the phone. */
    public static Tag hold(SmartCard card, byte[] uid) {
        Bundle isoDep = new Bundle();
        isoDep.putByteArray(IsoDep.EXTRA_HIST_BYTES, card.getHistoricalBytes());
        card.reset();
        return hold(Tag.createMockTag(uid, new int[] {NFC_A, ISO_DEP}, new Bundle[] {nfcA(0x20), isoDep}, 0), card);
    }

    /** Holds a tag that speaks NFC-A only (no ISO-DEP) to the phone. */
    public static Tag holdNfcATag(byte[] uid) {
        return hold(Tag.createMockTag(uid, new int[] {NFC_A}, new Bundle[] {nfcA(0x00)}, 0), null);
    }

    public static synchronized void takeAway() {
        tagInField = null;
        cardInField = null;
    }

    private static Bundle nfcA(int sak) {
        Bundle extras = new Bundle();
        extras.putShort(NfcA.EXTRA_SAK, (short) sak);
        extras.putByteArray(NfcA.EXTRA_ATQA, new byte[] {0x44, 0x00});
        return extras;
    }

    private static Tag hold(Tag tag, SmartCard card) {
        synchronized (NfcField.class) {
            tagInField = tag;
            cardInField = card;
        }
        NfcAdapter adapter = adapter();
        if (adapter != null && adapter.isEnabled()) shadowOf(adapter).dispatchTagDiscovered(tag);
        return tag;
    }

    private static synchronized SmartCard cardOf(Tag tag) {
        return tag == tagInField ? cardInField : null;
    }

    /** IsoDep on a tag in the field: the card computes the answer to each command. */
    @Implements(IsoDep.class)
    public static class CardIsoDep extends ShadowBasicTagTechnology {
        @RealObject
        private IsoDep realIsoDep;
        private int timeout;

        @Override
        @Implementation
        protected void connect() throws IOException {
            if (cardOf(realIsoDep.getTag()) == null) throw new TagLostException("Tag was lost.");
            super.connect();
        }

        @Override
        @Implementation
        protected boolean isConnected() {
            return super.isConnected() && cardOf(realIsoDep.getTag()) != null;
        }

        @Implementation
        protected byte[] transceive(byte[] data) throws IOException {
            SmartCard card = cardOf(realIsoDep.getTag());
            if (card == null) throw new TagLostException("Tag was lost.");
            if (!super.isConnected()) throw new IllegalStateException("Call connect() first!");
            return card.transmit(data);
        }

        @Implementation
        protected void setTimeout(int timeout) {
            this.timeout = timeout;
        }

        @Implementation
        protected int getTimeout() {
            return timeout;
        }

        @Implementation
        protected int getMaxTransceiveLength() {
            return 261;
        }
    }
}
