package com.melvotix.chipauth;

import com.melvotix.dummytag.DummyTag;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the chip-auth web service that VivoAPI and KVPairAPI call: an in-process HTTP
 * server on 127.0.0.1 that checks chip responses for real against the keys in chips.json.
 */
public class ChipAuthService {
    private final SecureRandom random = new SecureRandom();
    private final JSONObject chips;
    private final HttpServer server;
    private final Set<String> challenges = new HashSet<>();
    /** NTAG 4xx: RndA || RndB for each challenge that pcd-challenge answered. */
    private final Map<String, byte[]> ntagRounds = new HashMap<>();
    /** The chip that each challenge opened a session for. */
    private final Map<String, JSONObject> sessions = new HashMap<>();
    /** Stored key-value pairs for each member-id, or chip-id where the chip has none. */
    private final Map<String, Map<String, String>> stores = new HashMap<>();

    public ChipAuthService(Path chipsJson) throws IOException {
        chips = new JSONObject(Files.readString(chipsJson));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        handle("get-challenge", this::getChallenge);
        handle("pcd-challenge", this::pcdChallenge);
        handle("check-response", this::checkResponse);
        handle("kvp-store", this::kvpStore);
        handle("kvp-read", this::kvpRead);
        server.start();
    }

    /** The base URL to set as the chipscanlib.api system property. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1";
    }

    public void stop() {
        server.stop(0);
    }

    /** Answers one endpoint; the server's one dispatcher thread runs every exchange in turn. */
    private void handle(String endpoint, Function<JSONObject, JSONObject> answer) {
        server.createContext("/v1/" + endpoint, exchange -> {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] reply = answer.apply(request).toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
    }

    private static byte[] unhex(String hex) {
        try {
            return Hex.decodeHex(hex);
        } catch (DecoderException e) {
            return new byte[0];
        }
    }

    private static String hex(byte[] bytes) {
        return Hex.encodeHexString(bytes);
    }

    private byte[] fresh() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return bytes;
    }

    private JSONObject getChallenge(JSONObject request) {
        String challenge = hex(fresh());
        challenges.add(challenge);
        return new JSONObject().put("picc-challenge", challenge);
    }

    private JSONObject pcdChallenge(JSONObject request) {
        JSONObject chip = chips.optJSONObject(request.optString("picc-uid"));
        String challenge = request.optString("picc-challenge");
        byte[] chipChallenge = unhex(request.optString("pcd-challenge"));
        Object response = JSONObject.NULL;
        if (chip != null && challenges.contains(challenge) && chipChallenge.length == 16) {
            byte[] key = unhex(chip.getString("key"));
            if (chip.getString("type").equals("ntag")) {
                byte[] rndA = fresh();
                ntagRounds.put(challenge, ArrayUtils.addAll(rndA, chipChallenge));
                response = hex(ArrayUtils.addAll(rndA, Arrays.copyOf(DummyTag.mac(key, chipChallenge), 16)));
            } else if (chip.getString("type").equals("apex")) {
                response = hex(DummyTag.mac(key, chipChallenge));
            }
        }
        return new JSONObject().put("pcd-response", response);
    }

    private JSONObject checkResponse(JSONObject request) {
        JSONObject chip = chips.optJSONObject(request.optString("picc-uid"));
        String challenge = request.optString("picc-challenge");
        if (chip == null || !challenges.contains(challenge)) {
            return new JSONObject().put("check-result", "error");
        }
        byte[] key = unhex(chip.getString("key"));
        byte[] signed;
        switch (chip.getString("type")) {
            case "spark1":
                signed = Arrays.copyOf(unhex(challenge), 10);
                break;
            case "ntag":
                signed = ntagRounds.get(challenge);
                break;
            default:
                signed = unhex(challenge);
                break;
        }
        if (signed == null || !hex(DummyTag.mac(key, signed)).equals(request.optString("picc-response"))) {
            return new JSONObject().put("check-result", "error");
        }
        sessions.put(challenge, chip);
        if (chip.has("chip-id") && chip.has("member-id")) {
            return new JSONObject().put("check-result", "chip-member")
                    .put("result-data", new JSONArray().put(chip.getString("chip-id")).put(chip.getString("member-id")));
        }
        String idType = chip.has("chip-id") ? "chip-id" : "member-id";
        return new JSONObject().put("check-result", idType).put("result-data", chip.getString(idType));
    }

    private Map<String, String> store(JSONObject request) {
        JSONObject chip = sessions.get(request.optString("challenge"));
        if (chip == null) {
            return null;
        }
        String owner = chip.has("member-id") ? chip.getString("member-id") : chip.getString("chip-id");
        return stores.computeIfAbsent(owner, k -> new HashMap<>());
    }

    private JSONObject kvpStore(JSONObject request) {
        Map<String, String> store = store(request);
        if (store == null) {
            return new JSONObject().put("result", "error");
        }
        JSONArray dict = request.getJSONArray("dict");
        for (int i = 0; i < dict.length(); i++) {
            store.put(dict.getJSONObject(i).getString("key"), dict.getJSONObject(i).getString("value"));
        }
        return new JSONObject().put("result", "success");
    }

    private JSONObject kvpRead(JSONObject request) {
        Map<String, String> store = store(request);
        if (store == null) {
            return new JSONObject().put("result", "error");
        }
        JSONObject data = new JSONObject();
        JSONArray dict = request.getJSONArray("dict");
        for (int i = 0; i < dict.length(); i++) {
            String key = dict.getString(i);
            if (store.containsKey(key)) {
                data.put(key, store.get(key));
            }
        }
        return new JSONObject().put("result", "success").put("data", data);
    }
}
