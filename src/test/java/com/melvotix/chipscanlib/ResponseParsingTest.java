/*
 * Tests how the library splits raw chip replies and reads service JSON, with no tag or network
 * involved. Spark1Response splits a Spark 1 reply into a flag byte, a barker byte and the rest.
 * Spark2Response splits off the last two bytes as the status word. processJson maps each
 * check-result to an IDtype and fills only the ids that apply.
 */
package com.melvotix.chipscanlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ResponseParsingTest {
    @Test
    public void spark1ResponseSplitsFlagsBarkerAndPayload() {
        // Given 01 7E 0A 0B, the flags are 1, the barker is 0x7E and the payload is 0A 0B. A
        // two-byte reply gives an empty payload.
        Spark1Response resp = new Spark1Response(new byte[] {0x01, 0x7E, 0x0A, 0x0B});
        assertEquals(1, resp.getFlags());
        assertEquals(0x7E, resp.getBarker());
        assertArrayEquals(new byte[] {0x0A, 0x0B}, resp.getResponse());
        assertArrayEquals(new byte[0], new Spark1Response(new byte[] {0x00, 0x7E}).getResponse());
    }

    @Test
    public void spark2ResponseSplitsDataAndStatusWords() {
        // 91 AF is the status word that DummyTag's NTAG 4xx adds after RndB. The 6A 82 below is
        // its reply to the select, which holds only a status word.
        Spark2Response resp = new Spark2Response(new byte[] {0x0A, 0x0B, (byte)0x91, (byte)0xAF});
        assertArrayEquals(new byte[] {0x0A, 0x0B}, resp.getResponse());
        assertArrayEquals(new byte[] {(byte)0x91, (byte)0xAF}, resp.getSW());
        Spark2Response statusOnly = new Spark2Response(new byte[] {0x6A, (byte)0x82});
        assertArrayEquals(new byte[0], statusOnly.getResponse());
        assertArrayEquals(new byte[] {0x6A, (byte)0x82}, statusOnly.getSW());
    }

    @Test
    public void processJsonReadsEachCheckResult() {
        VivoAuthResult member = new VivoAuthResult();
        // "member-id" becomes IDtype "member", and the chip id is left null.
        member.processJson("{\"check-result\": \"member-id\", \"result-data\": \"M-1\"}");
        assertEquals("member", member.getIDtype());
        assertEquals("M-1", member.getMemberid());
        assertNull(member.getChipid());

        VivoAuthResult chip = new VivoAuthResult();
        chip.processJson("{\"check-result\": \"chip-id\", \"result-data\": \"C-1\"}");
        assertEquals("chip", chip.getIDtype());
        assertEquals("C-1", chip.getChipid());
        assertNull(chip.getMemberid());

        VivoAuthResult both = new VivoAuthResult();
        // For "chip-member", result-data is an array with the chip id first, the order
        // ChipAuthService sends it.
        both.processJson("{\"check-result\": \"chip-member\", \"result-data\": [\"C-2\", \"M-2\"]}");
        assertEquals("chip-member", both.getIDtype());
        assertEquals("C-2", both.getChipid());
        assertEquals("M-2", both.getMemberid());

        VivoAuthResult error = new VivoAuthResult();
        // An error needs no result-data.
        error.processJson("{\"check-result\": \"error\"}");
        assertEquals("error", error.getIDtype());
    }
}
