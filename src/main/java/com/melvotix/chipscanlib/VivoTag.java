/*
 * Wraps an NFC tag and runs the chip side of authentication by building raw command byte arrays
 * and checking the chip's replies. The tag type is fixed at construction: NfcV tags take the
 * one-step singleSign path, and IsoDep tags take the two-step authenticatePart1 then
 * authenticatePart2 path. Part 1 probes the chip, which may rewrite the stored UID, then opens a
 * session in sp2Tag and leaves it open on success; part 2 needs that open session and closes it.
 * Every chip wrapper is built on a DummyTag instead of a real tech when the tech reports no Tag.
 */
package com.melvotix.chipscanlib;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcV;
import android.nfc.tech.TagTechnology;

import com.melvotix.chipscanlib.tags.Spark1;
import com.melvotix.chipscanlib.tags.Spark2;
import com.melvotix.dummytag.DummyTag;

import java.io.IOException;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.ArrayUtils;

public class VivoTag {
    /**
     * SPARK_2 and NTAG4XX share the value 32, so a probe result of NTAG4XX is handled by the
     * SPARK_2 case in authenticatePart1.
     */
    public static final int SPARK_1 = 5;
    public static final int SPARK_2 = 32;
    public static final int NTAG4XX = 32;
    public static final int APEX = 9001;
    public static final int NTAG5 = 40;
    /**
     * Sent as the data of a select command by probe14443 and again by the APEX branch of
     * authenticatePart1.
     */
    protected static final byte[] VKID_AID = new byte[] {(byte)0xA0,0X00,0X00,0X07,0X47,0X00,(byte)0xCC,0x68,(byte)0xE8,(byte)0x8C,0X01};
    /**
     * Sent unchanged before the first SPARK_2 command in authenticatePart1; its reply is not
     * inspected.
     */
    protected static final byte[] NDEF_SEL = new byte[] {0x00, (byte)0xA4, 0x04, 0x0C, 0x07, (byte)0xD2, 0x76, 0x00, 0x00, (byte)0x85, 0x01, 0x01, 0x00};
    /**
     * Reversed in place or replaced by probe14443, so getUid's value can differ before and after
     * authenticatePart1.
     */
    protected byte[] taguid;
    /**
     * Set by authenticatePart1 and used by authenticatePart2, so part 1 must succeed before part 2
     * is called.
     */
    protected Spark2 sp2Tag;
    protected int tagtype;
    protected TagTechnology tagtech;
    public VivoTag(byte[] uid, int tagtype, TagTechnology tech) {
        this.taguid = new byte[uid.length];
        System.arraycopy(uid, 0, this.taguid, 0, uid.length);
        this.tagtype = tagtype;
        this.tagtech = tech;
    }

    /**
     * The type is chosen from the first entry of the tech list only; any other first entry throws
     * an IOException with no message.
     */
    public VivoTag(Tag tag) throws IOException {
        taguid = tag.getId();
        String[] techList = tag.getTechList();
        if (techList[0].equals("android.nfc.tech.NfcV")) {
            ArrayUtils.reverse(taguid);
            tagtech = NfcV.get(tag);
            tagtype = VivoTag.SPARK_1;
        }
        else if (techList[0].equals("android.nfc.tech.IsoDep")){
            tagtech = IsoDep.get(tag);
            tagtype = VivoTag.SPARK_2;
        }
        else {
            throw new IOException();
        }
    }

    public int getType() {
        return tagtype;
    }
    /**
     * Hex-encodes the current UID bytes, e.g. {0x04, 0xA1} gives "04a1"; a 16-byte UID gives 32
     * characters.
     */
    protected String getUid() {
        return new String(Hex.encodeHex(taguid));
    }

    public void connect() throws IOException {
        tagtech.connect();
    }

    public Tag getTag() {
        return tagtech.getTag();
    }

    public void reconnect() throws IOException {
        tagtech.close();
        tagtech.connect();
    }

    public void close() throws IOException {
        tagtech.close();
    }

    public boolean isConnected() {
        return tagtech.isConnected();
    }
    /**
     * Builds a command of aid.length + 6 bytes: a 4-byte header, a length byte equal to
     * aid.length, the aid itself and a trailing zero. For the 11-byte VKID_AID this gives 17
     * bytes.
     */
    private Spark2Response selectApdu(byte[] aid) throws IOException {
        Spark2 sp2TagLoc;
        if (tagtech.getTag() == null) {
            sp2TagLoc = new Spark2((DummyTag)tagtech);
        }
        else {
            sp2TagLoc = new Spark2((IsoDep)tagtech);
        }
        byte[] select = new byte[aid.length + 6];
        select[0] = 0;
        select[1] = (byte)0xA4;
        select[2] = 0x04;
        select[3] = 0x00;
        select[4] = (byte)aid.length;
        System.arraycopy(aid,0,select,5,aid.length);
        select[5+aid.length] = 0x00;
        // Connects and closes its own wrapper, so the tech is closed when this returns or throws.
        sp2TagLoc.connect();
        Spark2Response selectRes;
        try {
            selectRes = new Spark2Response(sp2TagLoc.transceive(select));
        } finally {
            sp2TagLoc.close();
        }
        return selectRes;
    }

    /**
     * A 16-byte data reply means APEX, and that reply becomes the UID. Otherwise the UID is
     * reversed in place, so each call on a non-APEX tag flips it again and two calls restore the
     * original order.
     */
    public int probe14443() throws IOException {
        Spark2Response resp = selectApdu(VKID_AID);
        if (resp.getResponse().length == 16) {
            taguid = resp.getResponse();
            return APEX;
        }
        ArrayUtils.reverse(taguid);
        return NTAG4XX;
    }
    /**
     * The challenge must decode to at least 10 bytes, because exactly 10 are copied into the
     * command; fewer makes the copy throw an unchecked exception.
     */
    public String singleSign(String challenge) throws DecoderException, IOException {
        byte[] challengeHex = Hex.decodeHex(challenge.toCharArray());
        if (tagtype == VivoTag.SPARK_1) {
            Spark1 sp1Tag;
            if (tagtech.getTag() == null) {
                sp1Tag = new Spark1((DummyTag)tagtech);
            }
            else {
                sp1Tag = new Spark1((NfcV)tagtech);
            }
            // Layout: 2 header bytes, the UID in reversed order, 3 fixed bytes and 10 challenge
            // bytes, so the length is 15 + uid length, e.g. 23 bytes for an 8-byte UID.
            byte[] command = new byte[15+taguid.length];
            command[0] = 0x20;
            command[1] = 0x35;
            byte[] uidrev = new byte[taguid.length];
            // Reverses the stored UID into a new array, undoing the reversal made by the NfcV
            // constructor without changing taguid.
            for (int i=taguid.length-1, j=0; i >= 0; --i, ++j) {
                uidrev[j] = taguid[i];
            }
            System.arraycopy(uidrev, 0,command,2,taguid.length);
            command[2+taguid.length] = 0x00;
            command[3+taguid.length] = 0x00;
            command[4+taguid.length] = 0x02;

            System.arraycopy(challengeHex,0,command,5+taguid.length,10);
            sp1Tag.connect();
            Spark1Response resp;
            try {
                resp = new Spark1Response(sp1Tag.transceive(command));
            } finally {
                sp1Tag.close();
            }

            // Bit 0 of the flags byte marks a failed reply; otherwise the data after the flags and
            // barker bytes is returned as hex.
            if ((resp.getFlags() & 1) == 1) {
                throw new IOException("Invalid chip response.");
            }
            else {
                return new String(Hex.encodeHex(resp.getResponse()));
            }

        } else {
            throw new IOException("Invalid chip type.");

        }

    }
    /**
     * Probes first, so the UID and the branch chosen depend on the chip's reply to the VKID_AID
     * select.
     */
    public String authenticatePart1() throws IOException {
        int subtype = probe14443();
        switch (subtype) {
            case VivoTag.SPARK_2:
                if (tagtech.getTag() == null) {
                    sp2Tag = new Spark2((DummyTag)tagtech);
                }
                else {
                    sp2Tag = new Spark2((IsoDep)tagtech);
                }
                byte[] command = new byte[8];
                command[0] = (byte)0x90;
                command[1] = 0x71;
                command[2] = 0x00;
                command[3] = 0x00;
                command[4] = 0x02;
                command[5] = 0x02;
                command[6] = 0x00;
                command[7] = 0x00;
                // On success the connection is left open so that authenticatePart2 continues on the
                // same session. The reply to NDEF_SEL is not checked.
                sp2Tag.connect();
                sp2Tag.transceive(NDEF_SEL);
                Spark2Response resp = new Spark2Response(sp2Tag.transceive(command));
                byte[] status = resp.getSW();
                // Only status 91 AF is accepted; its data bytes are returned as hex for the PCD
                // challenge request.
                if(status[0] == (byte)0x91 && status[1] == (byte)0xAF) {
                    return new String(Hex.encodeHex(resp.getResponse()));
                }
                else {
                    sp2Tag.close();
                    throw new IOException("Invalid chip response.");
                }


            // Selects VKID_AID again and then asks for the nonce. On success the connection stays
            // open for part 2.
            case VivoTag.APEX:
                if (tagtech.getTag() == null) {
                    sp2Tag = new Spark2((DummyTag)tagtech);
                }
                else {
                    sp2Tag = new Spark2((IsoDep)tagtech);
                }
                // Same layout as selectApdu, but sent over sp2Tag so that the nonce request and
                // part 2 run in the same open session.
                byte[] select = new byte[VKID_AID.length + 6];
                select[0] = 0;
                select[1] = (byte)0xA4;
                select[2] = 0x04;
                select[3] = 0x00;
                select[4] = (byte)VKID_AID.length;
                System.arraycopy(VKID_AID,0,select,5,VKID_AID.length);
                select[5+VKID_AID.length] = 0x00;
                byte[] getNonce = new byte[]{0,(byte)0xA9,(byte)0xA3,0x00,0x00};
                sp2Tag.connect();
                Spark2Response selresp = new Spark2Response(sp2Tag.transceive(select));
                byte[] selsw = selresp.getSW();
                // Both the select and the nonce request must return 90 00; on either failure the
                // session is closed before throwing.
                if (selsw[0] == (byte)0x90 && selsw[1] == 0x00) {
                    Spark2Response getresp = new Spark2Response(sp2Tag.transceive(getNonce));
                    byte[] getrespsw = getresp.getSW();
                    if (getrespsw[0] == (byte)0x90 && getrespsw[1] == 0x00) {
                        return new String(Hex.encodeHex(getresp.getResponse()));
                    }
                    else {
                        sp2Tag.close();
                        throw new IOException("Invalid chip response.");
                    }
                }
                else {
                    sp2Tag.close();
                    throw new IOException("Invalid chip response.");
                }
            default:
                throw new IOException("Invalid chip type.");
            }
        }


    /**
     * A 32-byte input is sent in a single command; any other length is split into a 16-byte
     * challenge and an issuer-authenticate payload. A status failure returns "" instead of
     * throwing.
     */
    public String authenticatePart2(String pcdChallenge) throws DecoderException, IOException {
        byte[] pcdHex = Hex.decodeHex(pcdChallenge.toCharArray());
        // Command length 38: a 4-byte header, length byte 0x20 (32), the 32 bytes and a trailing
        // zero; sp2Tag is closed as soon as the reply arrives.
        if (pcdHex.length == 32) {
            byte[] command = new byte[38];
            command[0] = (byte)0x90;
            command[1] = (byte)0xAF;
            command[2] = 0x00;
            command[3] = 0x00;
            command[4] = 0x20;
            System.arraycopy(pcdHex,0,command,5,32);
            command[37] = 0x00;
            Spark2Response resp = new Spark2Response(sp2Tag.transceive(command));
            sp2Tag.close();
            byte[] respsw = resp.getSW();
            if (respsw[0] == (byte)0x91 && respsw[1] == 0x00) {
                return new String(Hex.encodeHex(resp.getResponse()));
            }
            else {
                return "";
            }

        }
        else {
            /* ISSUER AUTHENTICATE */
            byte[] chall = new byte[16];
            // The input needs at least 16 bytes, e.g. 16 challenge bytes plus a 48-byte payload
            // give a 64-byte input, a 54-byte command and a length byte of 48.
            System.arraycopy(pcdHex, 0, chall, 0, 16);
            byte[] cmdIssuerAuth = new byte[6+pcdHex.length - 16];
            cmdIssuerAuth[0] = 0;
            cmdIssuerAuth[1] = (byte) 0xA1;
            cmdIssuerAuth[2] = 0;
            cmdIssuerAuth[3] = 0;
            cmdIssuerAuth[4] = (byte) (pcdHex.length - 16);
            System.arraycopy(pcdHex, 16, cmdIssuerAuth, 5, pcdHex.length - 16);
            cmdIssuerAuth[5+(pcdHex.length - 16)] = 0;
            /* SIGN CHALLENGE */
            byte[] cmdSignChallenge = new byte[6 + 16];
            cmdSignChallenge[0] = 0;
            cmdSignChallenge[1] = (byte) 0xA3;
            cmdSignChallenge[2] = 0;
            cmdSignChallenge[3] = 0;
            cmdSignChallenge[4] = 16;
            System.arraycopy(chall, 0, cmdSignChallenge, 5, 16);
            cmdSignChallenge[21] = 0;
            // Sign-challenge is sent only after issuer-authenticate returns 90 00, and both
            // outcomes close the session.
            Spark2Response respIssuerAuth = new Spark2Response(sp2Tag.transceive(cmdIssuerAuth));
            byte[] swIssuerAuth = respIssuerAuth.getSW();
            if (swIssuerAuth[0] == (byte)0x90 && swIssuerAuth[1] == 0x00) {
                Spark2Response respSignChallenge = new Spark2Response(sp2Tag.transceive(cmdSignChallenge));

                sp2Tag.close();
                byte[] swSignChallenge = respSignChallenge.getSW();
                if (swSignChallenge[0] == (byte)0x90 && swSignChallenge[1] == 0x00) {
                    return new String(Hex.encodeHex(respSignChallenge.getResponse()));
                }
                else {
                    return "";
                }

            } else {
                sp2Tag.close();
                return "";
            }
        }

    }

}
