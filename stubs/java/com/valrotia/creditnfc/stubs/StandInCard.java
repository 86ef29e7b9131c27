package com.valrotia.creditnfc.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;

/**
 * Stand-in for a contactless EMV card (the NFC card is a device, not rebuilt here). It takes its
 * data from a small card file (see stubs/cards) and answers each command APDU with TLV built from
 * that data: the PPSE, its one application, processing options naming one record, that record
 * (track 2 equivalent data and holder name) and GET DATA of the transaction counter and PIN tries.
 * Commands other than SELECT need the application selected; a reset (the link closed) drops it.
 */
public class StandInCard {

    private static final byte[] PPSE = "2PAY.SYS.DDF01".getBytes(StandardCharsets.US_ASCII);
    private static final int SFI = 1;
    private static final int RECORD = 1;
    /** Application interchange profile: no offline data authentication, no cardholder verification. */
    private static final byte[] AIP = {0x00, 0x00};

    private final Properties data;
    private boolean selected;

    public StandInCard(Properties data) {
        this.data = data;
    }

    /** Reads a card file. */
    public static Properties read(String path) throws IOException {
        Properties data = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            data.load(reader);
        }
        return data;
    }

    /** The card's historical bytes, or null when its file names none. */
    public byte[] historicalBytes() {
        String hex = data.getProperty("historical_bytes");
        return hex == null ? null : hex(hex);
    }

    /** Resets the card, as when the reader closes its link: no application stays selected. */
    public void reset() {
        selected = false;
    }

    /** Answers one command APDU: response data, if any, followed by the status word. */
    public byte[] transceive(byte[] command) {
        int cla = command[0] & 0xFF;
        int ins = command[1] & 0xFF;
        int p1p2 = (command[2] & 0xFF) << 8 | (command[3] & 0xFF);
        if (cla == 0x00 && ins == 0xA4) {
            return select(Arrays.copyOfRange(command, 5, 5 + (command[4] & 0xFF)));
        }
        if (!selected) {
            return status(0x6985);
        }
        if (cla == 0x80 && ins == 0xA8) {
            byte[] afl = {(byte) (SFI << 3), RECORD, RECORD, 0};
            return ok(tlv(0x77, tlv(0x82, AIP), tlv(0x94, afl)));
        }
        if (cla == 0x00 && ins == 0xB2) {
            if (p1p2 != (RECORD << 8 | SFI << 3 | 4)) {
                return status(0x6A83);
            }
            byte[] holder = data.getProperty("holder").getBytes(StandardCharsets.US_ASCII);
            return ok(tlv(0x70, tlv(0x57, track2()), tlv(0x5F20, holder)));
        }
        if (cla == 0x80 && ins == 0xCA) {
            if (p1p2 == 0x9F36) {
                int counter = Integer.parseInt(data.getProperty("transaction_counter"));
                return ok(tlv(0x9F36, new byte[] {(byte) (counter >> 8), (byte) counter}));
            }
            if (p1p2 == 0x9F17) {
                return ok(tlv(0x9F17, new byte[] {(byte) Integer.parseInt(data.getProperty("pin_tries"))}));
            }
            return status(0x6A88);
        }
        return status(0x6D00);
    }

    private byte[] select(byte[] name) {
        byte[] aid = hex(data.getProperty("aid"));
        byte[] label = data.getProperty("label").getBytes(StandardCharsets.US_ASCII);
        selected = Arrays.equals(name, aid);
        if (Arrays.equals(name, PPSE)) {
            byte[] entry = tlv(0x61, tlv(0x4F, aid), tlv(0x50, label), tlv(0x87, new byte[] {1}));
            return ok(tlv(0x6F, tlv(0x84, name), tlv(0xA5, tlv(0xBF0C, entry))));
        }
        if (selected) {
            return ok(tlv(0x6F, tlv(0x84, aid), tlv(0xA5, tlv(0x50, label))));
        }
        return status(0x6A82);
    }

    /** Track 2 equivalent data: PAN, separator D, expiry YYMM, service code, padded with F. */
    private byte[] track2() {
        String track = data.getProperty("number") + "D" + data.getProperty("expiry")
                + data.getProperty("service_code");
        return hex(track.length() % 2 == 0 ? track : track + "F");
    }

    private static byte[] tlv(int tag, byte[]... values) {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        for (byte[] part : values) {
            value.writeBytes(part);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (tag > 0xFF) {
            out.write(tag >> 8);
        }
        out.write(tag);
        if (value.size() > 0x7F) {
            out.write(0x81);
        }
        out.write(value.size());
        out.writeBytes(value.toByteArray());
        return out.toByteArray();
    }

    private static byte[] ok(byte[] response) {
        byte[] answer = Arrays.copyOf(response, response.length + 2);
        answer[response.length] = (byte) 0x90;
        return answer;
    }

    private static byte[] status(int sw) {
        return new byte[] {(byte) (sw >> 8), (byte) sw};
    }

    private static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
