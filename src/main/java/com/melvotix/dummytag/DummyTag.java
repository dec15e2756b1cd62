package com.melvotix.dummytag;

import android.nfc.Tag;
import android.nfc.tech.TagTechnology;

import com.melvotix.chipscanlib.VivoTag;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Emulates an implant chip (Spark 1, NTAG 4xx or APEX) in place of a physical one, answering
 * commands with HMAC-SHA256 under the chip's key. getTag() returns null, which is how VivoTag
 * tells it from a real tag.
 */
public class DummyTag implements TagTechnology {
    private static final byte[] OK = {(byte)0x90, 0x00};
    private static final byte[] DENIED = {0x69, (byte)0x82};
    private static final byte[] UNKNOWN = {0x6D, 0x00};
    private static final byte[] SELECT_VKID = {0x00, (byte)0xA4, 0x04, 0x00, 0x0B, (byte)0xA0, 0x00, 0x00, 0x07,
            0x47, 0x00, (byte)0xCC, 0x68, (byte)0xE8, (byte)0x8C, 0x01, 0x00};
    private static final byte[] NDEF_SEL = {0x00, (byte)0xA4, 0x04, 0x0C, 0x07, (byte)0xD2, 0x76, 0x00, 0x00,
            (byte)0x85, 0x01, 0x01, 0x00};
    private static final byte[] GET_RNDB = {(byte)0x90, 0x71, 0x00, 0x00, 0x02, 0x02, 0x00, 0x00};
    private static final byte[] GET_NONCE = {0x00, (byte)0xA9, (byte)0xA3, 0x00, 0x00};
    private static final SecureRandom random = new SecureRandom();

    private final int type;
    private final byte[] uid;
    private final byte[] key;
    private boolean connected = false;
    /** NTAG 4xx: the RndB of the running authentication. */
    private byte[] rndB;
    /** APEX: the nonce given out, and whether issuer authenticate accepted its MAC. */
    private byte[] nonce;
    private boolean issuerAuthenticated = false;

    /**
     * @param type VivoTag.SPARK_1, VivoTag.NTAG4XX or VivoTag.APEX.
     * @param uid The UID as VivoTag holds it; for an APEX its 16-byte id.
     * @param key The chip's 16-byte key.
     */
    public DummyTag(int type, byte[] uid, byte[] key) {
        this.type = type;
        this.uid = uid.clone();
        this.key = key.clone();
    }

    /** HMAC-SHA256 of message under key, the one primitive that chip and service share. */
    public static byte[] mac(byte[] key, byte[] message) {
        try {
            Mac hmac = Mac.getInstance("HmacSHA256");
            hmac.init(new SecretKeySpec(key, "HmacSHA256"));
            return hmac.doFinal(message);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] randomBytes() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return bytes;
    }

    /** True for a command of four header bytes, Lc, Lc data bytes and Le. */
    private static boolean isCase4(byte[] command, int cla, int ins, int dataLength) {
        return command.length == dataLength + 6 && (command[0] & 0xFF) == cla && (command[1] & 0xFF) == ins
                && command[2] == 0 && command[3] == 0 && (command[4] & 0xFF) == dataLength;
    }

    private static byte[] data(byte[] command) {
        return Arrays.copyOfRange(command, 5, command.length - 1);
    }

    public byte[] transceive(byte[] command) throws IOException {
        switch (type) {
            case VivoTag.SPARK_1:
                return spark1(command);
            case VivoTag.NTAG4XX:
                return ntag(command);
            case VivoTag.APEX:
                return apex(command);
            default:
                throw new IOException("Unknown chip type.");
        }
    }

    private byte[] spark1(byte[] command) {
        // The reader addresses the chip with its UID in the order the chip sends it, the reverse
        // of the one VivoTag holds.
        byte[] address = ArrayUtils.clone(uid);
        ArrayUtils.reverse(address);
        byte[] header = ArrayUtils.addAll(ArrayUtils.addAll(new byte[] {0x20, 0x35}, address), (byte)0, (byte)0, (byte)2);
        if (command.length == header.length + 10 && Arrays.equals(Arrays.copyOf(command, header.length), header)) {
            byte[] challenge = Arrays.copyOfRange(command, header.length, command.length);
            return ArrayUtils.addAll(new byte[] {0x00, (byte)0xB7}, mac(key, challenge));
        }
        return new byte[] {0x01, 0x0F};
    }

    private byte[] ntag(byte[] command) {
        if (Arrays.equals(command, SELECT_VKID)) {
            return new byte[] {0x6A, (byte)0x82};
        }
        if (Arrays.equals(command, NDEF_SEL)) {
            return OK;
        }
        if (Arrays.equals(command, GET_RNDB)) {
            rndB = randomBytes();
            return ArrayUtils.addAll(rndB, (byte)0x91, (byte)0xAF);
        }
        if (isCase4(command, 0x90, 0xAF, 32)) {
            byte[] data = data(command);
            byte[] rndA = Arrays.copyOf(data, 16);
            boolean proven = rndB != null
                    && Arrays.equals(Arrays.copyOfRange(data, 16, 32), Arrays.copyOf(mac(key, rndB), 16));
            byte[] reply = proven ? ArrayUtils.addAll(mac(key, ArrayUtils.addAll(rndA, rndB)), (byte)0x91, (byte)0x00)
                    : new byte[] {(byte)0x91, (byte)0xAE};
            rndB = null;
            return reply;
        }
        return UNKNOWN;
    }

    private byte[] apex(byte[] command) {
        if (Arrays.equals(command, SELECT_VKID)) {
            return ArrayUtils.addAll(uid, OK);
        }
        if (Arrays.equals(command, GET_NONCE)) {
            nonce = randomBytes();
            issuerAuthenticated = false;
            return ArrayUtils.addAll(nonce, OK);
        }
        if (command.length > 6 && isCase4(command, 0x00, 0xA1, command.length - 6)) {
            issuerAuthenticated = nonce != null && Arrays.equals(data(command), mac(key, nonce));
            nonce = null;
            return issuerAuthenticated ? OK : DENIED;
        }
        if (isCase4(command, 0x00, 0xA3, 16)) {
            byte[] reply = issuerAuthenticated ? ArrayUtils.addAll(mac(key, data(command)), OK) : DENIED;
            issuerAuthenticated = false;
            return reply;
        }
        return UNKNOWN;
    }

    @Override
    public Tag getTag() {
        return null;
    }

    @Override
    public void connect() throws IOException {
        connected = true;
    }

    @Override
    public void reconnect() throws IOException {
        close();
        connect();
    }

    @Override
    public void close() throws IOException {
        connected = false;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }
}
