/*
 * Runs under Robolectric, which provides Android's Tag.createMockTag and Bundle. VivoTag is built
 * either from a platform Tag or from a UID, a type and a DummyTag. The tests check how the tag's
 * first tech sets the type and UID order, how probe14443 tells an APEX from an NTAG 4xx, and how
 * singleSign signs a challenge. The same KEY is used for the emulated chip and for the expected
 * MAC, so the checks hold whatever that key is.
 */
package com.melvotix.chipscanlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.melvotix.dummytag.DummyTag;

import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.codec.binary.Hex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VivoTagTest {
    private static final byte[] UID = {0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66};
    private static final byte[] KEY = new byte[16];

    private static Tag mockTag(int tech) {
        // Each mock tag gets a copy of UID, so no tag can change the shared array.
        return Tag.createMockTag(UID.clone(), new int[] {tech}, new Bundle[] {new Bundle()}, 0);
    }

    @Test
    public void typeAndUidComeFromTheFirstTech() throws IOException {
        VivoTag nfcv = new VivoTag(mockTag(TagTechnology.NFC_V));
        // With NfcV, the UID is given reversed: 04 11 22 33 44 55 66 becomes "66554433221104".
        // With IsoDep, it keeps its order.
        assertEquals(VivoTag.SPARK_1, nfcv.getType());
        assertEquals("66554433221104", nfcv.getUid());
        VivoTag isoDep = new VivoTag(mockTag(TagTechnology.ISO_DEP));
        assertEquals(VivoTag.SPARK_2, isoDep.getType());
        assertEquals("04112233445566", isoDep.getUid());
        // NfcA is neither.
        assertThrows(IOException.class, () -> new VivoTag(mockTag(TagTechnology.NFC_A)));
    }

    @Test
    public void probeTellsApexFromNtag() throws IOException {
        byte[] apexId = new byte[16];
        Arrays.fill(apexId, (byte)0xA5);
        // The emulated APEX answers the select with its 16-byte id. After probe14443, getUid
        // returns that id ("a5" sixteen times) instead of the 7-byte UID the tag was built with.
        VivoTag apex = new VivoTag(UID, VivoTag.SPARK_2, new DummyTag(VivoTag.APEX, apexId, KEY));
        assertEquals(VivoTag.APEX, apex.probe14443());
        assertEquals("a5".repeat(16), apex.getUid());
        // The emulated NTAG answers the same select with 6A 82. The probe then returns NTAG4XX and
        // leaves getUid reversed, as "66554433221104".
        VivoTag ntag = new VivoTag(UID, VivoTag.SPARK_2, new DummyTag(VivoTag.NTAG4XX, UID, KEY));
        assertEquals(VivoTag.NTAG4XX, ntag.probe14443());
        assertEquals("66554433221104", ntag.getUid());
    }

    @Test
    public void singleSignSignsTheFirstTenChallengeBytes() throws Exception {
        String challenge = "00112233445566778899aabbccddeeff";
        VivoTag spark1 = new VivoTag(UID, VivoTag.SPARK_1, new DummyTag(VivoTag.SPARK_1, UID, KEY));
        byte[] expected = DummyTag.mac(KEY, Arrays.copyOf(Hex.decodeHex(challenge), 10));
        assertArrayEquals(expected, Hex.decodeHex(spark1.singleSign(challenge)));

        VivoTag wrongChip = new VivoTag(UID, VivoTag.SPARK_1, new DummyTag(VivoTag.NTAG4XX, UID, KEY));
        // An NTAG 4xx answers the Spark 1 command with its unknown-command reply, which counts as
        // an invalid response. A SPARK_2 tag is rejected by its type instead.
        assertEquals("Invalid chip response.", assertThrows(IOException.class, () -> wrongChip.singleSign(challenge)).getMessage());
        VivoTag spark2 = new VivoTag(UID, VivoTag.SPARK_2, new DummyTag(VivoTag.NTAG4XX, UID, KEY));
        assertEquals("Invalid chip type.", assertThrows(IOException.class, () -> spark2.singleSign(challenge)).getMessage());
    }
}
