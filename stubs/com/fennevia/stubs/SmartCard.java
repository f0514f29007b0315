package com.fennevia.stubs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a smart card: a small ISO 7816-4 card that computes each answer from the command.
 * SELECT (by name or by file id) and READ BINARY of the selected file; any other instruction is
 * not supported. The same card is read by the USB reader stand-in and over NFC.
 */
public class SmartCard {
    /** The sample card's application (proprietary AID) and its elementary file. */
    public static final String SAMPLE_AID = "F00102030405";
    public static final String SAMPLE_FILE_ID = "2F01";

    private final byte[] historicalBytes;
    private final Map<String, byte[]> files = new HashMap<>();
    private byte[] selected;
    private boolean answersReset = true;
    private int workMillis;

    public SmartCard(String historicalBytes) {
        this.historicalBytes = historicalBytes.getBytes(StandardCharsets.US_ASCII);
    }

    public static SmartCard sample() {
        return new SmartCard("FENNEVIA01")
            .withFile(SAMPLE_AID, "Fennevia sample card - application data, long enough for two USB packets")
            .withFile(SAMPLE_FILE_ID, "0001");
    }

    /** A card that stays silent at reset, as one with worn contacts does. */
    public static SmartCard mute() {
        SmartCard card = new SmartCard("");
        card.answersReset = false;
        return card;
    }

    /** A card that works this long on each command before it answers. */
    public SmartCard slow(int millis) {
        workMillis = millis;
        return this;
    }

    public int workMillis() {
        return workMillis;
    }

    public boolean answersReset() {
        return answersReset;
    }

    /** Adds a file (or application) under its AID or file id, in hex. */
    public SmartCard withFile(String idHex, String content) {
        files.put(idHex.toUpperCase(), content.getBytes(StandardCharsets.US_ASCII));
        return this;
    }

    public byte[] getHistoricalBytes() {
        return historicalBytes.clone();
    }

    /** ATR of a T=0 card: TS 3B, T0 giving the number of historical bytes, then those bytes. */
    public byte[] getAtr() {
        ByteArrayOutputStream atr = new ByteArrayOutputStream();
        atr.write(0x3B);
        atr.write(historicalBytes.length);
        atr.write(historicalBytes, 0, historicalBytes.length);
        return atr.toByteArray();
    }

    /** A reset (power off, tag out of the field) forgets the selection. */
    public void reset() {
        selected = null;
    }

    /** The card's answer to one command APDU: response data followed by SW1 SW2. */
    public byte[] transmit(byte[] apdu) {
        if (apdu.length < 4) return status(0x6700);
        int ins = apdu[1] & 0xFF;
        if (ins == 0xA4) return select(apdu);
        if (ins == 0xB0) return readBinary(apdu);
        return status(0x6D00);
    }

    private byte[] select(byte[] apdu) {
        if (apdu.length < 5 || apdu.length < 5 + (apdu[4] & 0xFF)) return status(0x6700);
        byte[] id = Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF));
        byte[] file = files.get(hex(id));
        if (file == null) return status(0x6A82);
        selected = file;
        return status(0x9000);
    }

    private byte[] readBinary(byte[] apdu) {
        if (selected == null) return status(0x6986);
        int offset = ((apdu[2] & 0x7F) << 8) | (apdu[3] & 0xFF);
        if (offset >= selected.length) return status(0x6B00);
        int le = apdu.length > 4 && apdu[4] != 0 ? apdu[4] & 0xFF : 256;
        byte[] data = Arrays.copyOfRange(selected, offset, Math.min(selected.length, offset + le));
        byte[] response = Arrays.copyOf(data, data.length + 2);
        response[data.length] = (byte) 0x90;
        return response;
    }

    private static byte[] status(int sw) {
        return new byte[] {(byte) (sw >> 8), (byte) sw};
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02X", b & 0xFF));
        return sb.toString();
    }
}
