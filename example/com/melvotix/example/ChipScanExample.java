/*
 * Runs every chip listed in stubs/chips.json through the library's full authentication, using a
 * local ChipAuthService and chips emulated by DummyTag. It then stores two key-value pairs on the
 * last result and reads them back. Last, it tries a Spark 1 with a wrong key. The service must be
 * started and its URL put in the chipscanlib.api property before the first scan. scan() runs each
 * authenticator on its own and waits for it, so the chips are handled one after another.
 */
package com.melvotix.example;

import com.melvotix.chipauth.ChipAuthService;
import com.melvotix.chipscanlib.KVPairAPI;
import com.melvotix.chipscanlib.VivoAuthResult;
import com.melvotix.chipscanlib.VivoAuthenticator;
import com.melvotix.chipscanlib.VivoTag;
import com.melvotix.dummytag.DummyTag;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONObject;

/**
 * Authenticates the emulated chips of stubs/chips.json against the service stand-in, then stores
 * and reads key-value pairs on one result.
 */
public class ChipScanExample {
    public static void main(String[] args) throws Exception {
        Path chipsJson = Path.of("stubs/chips.json");
        ChipAuthService service = new ChipAuthService(chipsJson);
        // Points the library's web calls at the port the local server was given when it started.
        System.setProperty("chipscanlib.api", service.baseUrl());
        JSONObject chips = new JSONObject(Files.readString(chipsJson));
        VivoAuthResult lastResult = null;
        String lastUid = null;
        // A JSONObject does not promise to keep the file's key order, so which chip ends up in
        // lastResult, and so owns the pairs below, can vary.
        for (String piccUid : chips.keySet()) {
            JSONObject chip = chips.getJSONObject(piccUid);
            byte[] uid = Hex.decodeHex(piccUid);
            // Any type other than "spark1" or "ntag" is treated as an APEX.
            int type = VivoTag.APEX;
            if (chip.getString("type").equals("spark1")) {
                type = VivoTag.SPARK_1;
            } else if (chip.getString("type").equals("ntag")) {
                // The probe reverses an NTAG 4xx's UID, so the tag itself holds it the other way round.
                type = VivoTag.NTAG4XX;
                // The reversed UID goes to both the DummyTag and the VivoTag that scan() builds.
                ArrayUtils.reverse(uid);
            }
            // The emulated chip gets the same hex key that the service reads from chips.json, so
            // its answers can pass the service's check.
            lastResult = scan(chip.getString("type") + " " + piccUid, uid, type, Hex.decodeHex(chip.getString("key")));
            lastUid = piccUid;
        }

        // chips.json needs at least one entry, or lastResult is still null here.
        KVPairAPI kv = new KVPairAPI(lastResult);
        Map<String, String> pairs = new HashMap<>();
        pairs.put("door", "east-wing");
        pairs.put("level", "3");
        System.out.println("kvp-store on " + lastUid + ": " + kv.setKV(pairs));
        // getKV gives only success or failure. The values it reads are put into lastResult, so
        // they are printed from lastResult.getKV().
        System.out.println("kvp-read: " + kv.getKV(new String[] {"door", "level"}) + " " + lastResult.getKV());

        byte[] unknownKey = new byte[16];
        Arrays.fill(unknownKey, (byte)0x5A);
        String spark1Uid = "e00401508c2d3a61";
        // The result is ignored; scan() prints the error fields when authentication fails.
        scan("spark1 " + spark1Uid + " with a key the service doesn't know", Hex.decodeHex(spark1Uid), VivoTag.SPARK_1, unknownKey);
        service.stop();
    }

    /** Runs a VivoAuthenticator on an emulated chip, as an app does for each tag it meets. */
    private static VivoAuthResult scan(String name, byte[] uid, int type, byte[] key) throws InterruptedException {
        // DummyTag gets the exact chip type. VivoTag gets only SPARK_1, or SPARK_2 for both NTAG
        // 4xx and APEX, and must tell those two apart by probing.
        DummyTag dummy = new DummyTag(type, uid, key);
        VivoTag tag = new VivoTag(uid, type == VivoTag.SPARK_1 ? VivoTag.SPARK_1 : VivoTag.SPARK_2, dummy);
        VivoAuthenticator auth = new VivoAuthenticator("example-api-key");
        auth.setTag(tag);
        auth.start();
        // The authenticator runs on its own thread. This polls every 10 ms with no time limit,
        // while the tests use join(10000) instead.
        while (!auth.isFinished()) {
            Thread.sleep(10);
        }
        // The result is returned even when isError() is true, so callers get a result on failure
        // as well.
        VivoAuthResult result = auth.getResult();
        if (auth.isError()) {
            System.out.println(name + ": error " + auth.getErrorCode() + " " + auth.getErrorString());
        } else {
            System.out.println(name + ": " + result.getIDtype() + " chip-id=" + result.getChipid()
                    + " member-id=" + result.getMemberid());
        }
        return result;
    }
}
