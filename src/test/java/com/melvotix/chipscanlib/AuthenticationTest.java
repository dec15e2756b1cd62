/*
 * Runs the library end to end against a fresh ChipAuthService for each test, using chips emulated
 * by DummyTag with the keys listed in chips.json. The tests cover a good run for each chip type,
 * keys the service rejects, tag faults and their error codes, key-value calls that need a session,
 * and a service that stops or was never there. authenticate() starts a VivoAuthenticator, waits
 * for it and asserts that it finished. authenticated() also asserts that no error was raised.
 */
package com.melvotix.chipscanlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.nfc.TagLostException;

import com.melvotix.chipauth.ChipAuthService;
import com.melvotix.dummytag.DummyTag;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.ArrayUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Runs the library as an app joins it, against the service stand-in with chips from stubs/chips.json. */
public class AuthenticationTest {
    /**
     * The UIDs are written as in chips.json. The keys in KEYS must match the chips.json keys,
     * because the service checks each answer against the key in that file.
     */
    private static final String SPARK1 = "e00401508c2d3a61";
    private static final String NTAG = "8036a2f2c15a04";
    private static final String APEX = "5a1c7e03b94d26f08e71c2a4d3b6f915";
    private static final Map<String, String> KEYS = Map.of(SPARK1, "c23e969c100aa5f4b2e25252c7109fac",
            NTAG, "29cfa9fc4384461413772bf44088aa6c", APEX, "e3ff2bb4b38ba618d9570ad48c10e4f4");
    private ChipAuthService service;

    /**
     * A new service for each test means no challenges, sessions or stored pairs carry over, and a
     * test can stop the service without affecting the others.
     */
    @Before
    public void startService() throws IOException {
        service = new ChipAuthService(Path.of("stubs/chips.json"));
        System.setProperty("chipscanlib.api", service.baseUrl());
    }

    @After
    public void stopService() {
        service.stop();
    }

    /** The tag an app meets for a chips.json entry; an NTAG 4xx holds its UID the other way round. */
    private static VivoTag tag(String piccUid, int chipType, byte[] key) throws Exception {
        byte[] uid = Hex.decodeHex(piccUid);
        // The reversed UID is passed to both VivoTag and DummyTag, as the example does.
        if (chipType == VivoTag.NTAG4XX) {
            ArrayUtils.reverse(uid);
        }
        // NTAG 4xx and APEX are both handed over as SPARK_2, leaving the library to probe which
        // one it is.
        return new VivoTag(uid, chipType == VivoTag.SPARK_1 ? VivoTag.SPARK_1 : VivoTag.SPARK_2,
                new DummyTag(chipType, uid, key));
    }

    private static VivoTag tag(String piccUid, int chipType) throws Exception {
        return tag(piccUid, chipType, Hex.decodeHex(KEYS.get(piccUid)));
    }

    private static VivoAuthenticator authenticate(VivoTag tag, boolean challengeAhead) throws InterruptedException {
        VivoAuthenticator auth = new VivoAuthenticator("test-api-key");
        auth.setTag(tag);
        // When set, the challenge is fetched before start(); only the APEX case below asks for
        // this.
        if (challengeAhead) {
            auth.getChallenge();
        }
        auth.start();
        // Waits at most 10 s; the next line fails the test if the run is still going.
        auth.join(10000);
        assertTrue(auth.isFinished());
        return auth;
    }

    private static VivoAuthResult authenticated(VivoTag tag, boolean challengeAhead) throws InterruptedException {
        VivoAuthenticator auth = authenticate(tag, challengeAhead);
        assertFalse(auth.getErrorString(), auth.isError());
        return auth.getResult();
    }

    @Test
    public void authenticatesEachChipType() throws Exception {
        // This chips.json entry has both a chip-id and a member-id, so the service answers
        // "chip-member" with both ids.
        VivoAuthResult spark1 = authenticated(tag(SPARK1, VivoTag.SPARK_1), false);
        assertEquals("chip-member", spark1.getIDtype());
        assertEquals("SP1-000417", spark1.getChipid());
        assertEquals("M-2093", spark1.getMemberid());

        VivoAuthResult ntag = authenticated(tag(NTAG, VivoTag.NTAG4XX), false);
        // The NTAG entry has only a chip-id, so the answer is "chip". The APEX entry below has
        // only a member-id, so its answer is "member".
        assertEquals("chip", ntag.getIDtype());
        assertEquals("NT4-001862", ntag.getChipid());

        VivoAuthResult apex = authenticated(tag(APEX, VivoTag.APEX), true);
        assertEquals("member", apex.getIDtype());
        assertEquals("M-3310", apex.getMemberid());
    }

    @Test
    public void aKeyTheServiceDoesNotKnowGivesError() throws Exception {
        // Each chip type fails at its own step: the service's check, the NTAG's proof, the APEX's issuer check.
        assertEquals("error", authenticated(tag(SPARK1, VivoTag.SPARK_1, new byte[16]), false).getIDtype());
        // authenticated() asserts that isError() is false. A rejected key therefore ends as a
        // finished run whose result has IDtype "error", not as an authenticator error.
        assertEquals("error", authenticated(tag(NTAG, VivoTag.NTAG4XX, new byte[16]), false).getIDtype());
        assertEquals("error", authenticated(tag(APEX, VivoTag.APEX, new byte[16]), false).getIDtype());
    }

    @Test
    public void tagFaultsEndInTheirErrorCodes() throws Exception {
        byte[] uid = Hex.decodeHex(SPARK1);
        // The VivoTag expects a Spark 1, but the emulated chip is an NTAG 4xx. It sends its
        // unknown-command reply to the Spark 1 command, and that reply ends in ERROR_TAGERR.
        VivoAuthenticator wrongChip = authenticate(new VivoTag(uid, VivoTag.SPARK_1,
                new DummyTag(VivoTag.NTAG4XX, uid, new byte[16])), false);
        assertTrue(wrongChip.isError());
        assertEquals(VivoAuthenticator.ERROR_TAGERR, wrongChip.getErrorCode());
        assertEquals("Invalid chip response.", wrongChip.getErrorString());

        // TagLostException is an IOException, so it can be thrown from transceive. Every command
        // fails with it, and the run ends in ERROR_TAGLOST.
        DummyTag lost = new DummyTag(VivoTag.SPARK_1, uid, new byte[16]) {
            @Override
            public byte[] transceive(byte[] command) throws IOException {
                throw new TagLostException();
            }
        };
        VivoAuthenticator tagLost = authenticate(new VivoTag(uid, VivoTag.SPARK_1, lost), false);
        assertTrue(tagLost.isError());
        assertEquals(VivoAuthenticator.ERROR_TAGLOST, tagLost.getErrorCode());
        assertEquals("Tag lost.", tagLost.getErrorString());
    }

    @Test
    public void keyValuePairsNeedAnOpenSession() throws Exception {
        // The service opens a session only when check-response succeeds, so pairs can be stored
        // and read for this result.
        VivoAuthResult result = authenticated(tag(SPARK1, VivoTag.SPARK_1), false);
        KVPairAPI kv = new KVPairAPI(result);
        assertTrue(kv.setKV(Map.of("door", "east-wing", "level", "3")));
        assertTrue(kv.getKV(new String[] {"door", "level"}));
        assertEquals(Map.of("door", "east-wing", "level", "3"), result.getKV());

        // Here check-response failed, so no session exists, and both calls return false.
        VivoAuthResult refused = authenticated(tag(SPARK1, VivoTag.SPARK_1, new byte[16]), false);
        KVPairAPI noSession = new KVPairAPI(refused);
        assertFalse(noSession.setKV(Map.of("door", "west-wing")));
        assertFalse(noSession.getKV(new String[] {"door"}));
    }

    @Test
    public void aServiceThatGoesAwayEndsInApiError() throws Exception {
        // The challenge is fetched, then the service stops before check-response.
        VivoAuthenticator auth = new VivoAuthenticator("test-api-key");
        auth.setTag(tag(SPARK1, VivoTag.SPARK_1));
        // The challenge is fetched while the service is still up, so the run fails only at
        // check-response.
        auth.getChallenge();
        service.stop();
        auth.start();
        auth.join(10000);
        assertTrue(auth.isFinished());
        assertEquals(VivoAuthenticator.ERROR_APIERR, auth.getErrorCode());
        // Without the service the challenge is empty.
        assertEquals(VivoAuthenticator.ERROR_APIERR, authenticate(tag(SPARK1, VivoTag.SPARK_1), false).getErrorCode());
    }

    @Test
    public void nothingListeningGivesTheEmptyAnswers() throws IOException {
        int port;
        // The port is free when the socket is closed again, so nothing should be listening on it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // This replaces the URL set by startService(); stopService() still stops that service
        // afterwards.
        System.setProperty("chipscanlib.api", "http://127.0.0.1:" + port + "/v1");
        VivoAPI api = new VivoAPI("test-api-key");
        // With no server, the test expects an empty challenge, a null check result, and false from
        // setKV on a result built by hand.
        assertEquals("", api.getChallenge());
        assertNull(api.checkResponse(SPARK1, "00", "00"));
        VivoAuthResult result = new VivoAuthResult();
        result.setChall("00");
        assertFalse(new KVPairAPI(result).setKV(Map.of("door", "east-wing")));
    }
}
