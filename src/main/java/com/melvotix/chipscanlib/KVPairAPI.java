/*
 * Sends key-value store and read requests to a remote JSON endpoint, using the challenge string
 * from a completed authentication result to authorise each one. Both calls build a JSON body with
 * a "challenge" field and a "dict" array, post it synchronously on a shared client, read the whole
 * reply and test its "result" field for "success". A read copies the returned "data" object into a
 * new map and hands it back to the same auth result, so the result given to the constructor both
 * supplies the challenge and receives the retrieved values.
 */
package com.melvotix.chipscanlib;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * API wrapper. Gets and sets Key-Value pairs.
 *
 */
public class KVPairAPI {
    protected final HttpClientBuilder clientBuilder;
    protected HttpClient httpClient;
    /**
     * One client and one request object per endpoint are built once and reused; each call replaces
     * the request's entity before executing it.
     */
    protected final HttpPost postSetKv;
    protected final HttpPost postGetKv;

    /**
     * Copied from the auth result at construction, so a later setChall on that result does not
     * change what this wrapper sends.
     */
    protected String chall;

    protected VivoAuthResult authResult;

    /**
     * Creates a new kv pair service API wrapper.
     * @param authres Use a VivoAuthResult from an authentication.
     *
     */
    public KVPairAPI(VivoAuthResult authres) {
        authResult = authres;
        chall = authres.getChall();
        // The endpoint base comes from the chipscanlib.api system property when it is set,
        // otherwise from a built-in default; both request paths are appended to it.
        String base = System.getProperty("chipscanlib.api", "https://api.chipauth.example/v1");
        postSetKv = new HttpPost(base + "/kvp-store");
        postGetKv = new HttpPost(base + "/kvp-read");
        clientBuilder = HttpClientBuilder.create();
        httpClient = clientBuilder.build();
    }

    /**
     * Sets a map of KV pairs.
     * @param keyvals Map of Key-Value pairs to set.
     * @return True if success, false otherwise.
     *
     */
    public boolean setKV(Map<String,String> keyvals) {

        // Only IOException becomes false; a malformed reply or a missing "result" key raises
        // org.json's unchecked JSONException out of the method.
        try {
            /* Make KV store request. */
            JSONObject post = new JSONObject();
            post.put("challenge", chall);

            JSONArray kvpairs = new JSONArray();
            // Walks the key set once with an iterator bounded by the map size; each entry becomes
            // its own object, e.g. {a=1} gives dict [{"key":"a","value":"1"}], and an empty map
            // sends an empty array.
            Iterator<String> keys = keyvals.keySet().iterator();
            for (int i = 0; i < keyvals.size(); i++) {
                JSONObject obj = new JSONObject();
                String key = keys.next();
                obj.put("key", key);
                obj.put("value", keyvals.get(key));
                kvpairs.put(obj);
            }
            post.put("dict", kvpairs);

            StringEntity postSetKVRE = new StringEntity(post.toString(), ContentType.APPLICATION_JSON);
            postSetKv.setEntity(postSetKVRE);
            HttpResponse respPostResp = httpClient.execute(postSetKv);

            // The reply is read to its end and its lines are joined without separators before
            // parsing.
            BufferedReader reader = new BufferedReader(new InputStreamReader(respPostResp.getEntity().getContent()));

            StringBuilder respStrBuild = new StringBuilder();

            String line;
            while ((line = reader.readLine()) != null) {
                respStrBuild.append(line);
            }

            JSONObject respobj = new JSONObject(respStrBuild.toString());

            // Any result value other than exactly "success" counts as failure.
            return respobj.getString("result").equals("success");
        }
        catch (IOException e) {
            return false;
        }
    }

    /**
     * Retrieves the values of the given keys and stores them in the auth result.
     * @param keys Keys to retrieve values of.
     * @return True if success, false otherwise.
     *
     */
    public boolean getKV(String[] keys) {
        try {
            JSONObject post = new JSONObject();
            post.put("challenge", chall);

            // Unlike setKV, the dict here is a plain array of key names, e.g. ["a","b"].
            JSONArray keyArray = new JSONArray(keys);
            post.put("dict", keyArray);

            StringEntity postGetKVRE = new StringEntity(post.toString(), ContentType.APPLICATION_JSON);
            postGetKv.setEntity(postGetKVRE);
            HttpResponse respPostResp = httpClient.execute(postGetKv);

            BufferedReader reader = new BufferedReader(new InputStreamReader(respPostResp.getEntity().getContent()));

            StringBuilder respStrBuild = new StringBuilder();

            String line;
            while ((line = reader.readLine()) != null) {
                respStrBuild.append(line);
            }

            JSONObject respobj = new JSONObject(respStrBuild.toString());

            if (respobj.getString("result").equals("success")) {
                JSONObject respData = respobj.getJSONObject("data");

                Map<String,String> result = new HashMap<>();

                // Copies every entry of the returned data object; the server decides which keys
                // come back, so a requested key may be absent from the map.
                Iterator<String> keyIterator = respData.keys();
                for (int i=0; i<respData.length(); i++) {
                    String key = keyIterator.next();
                    result.put(key, respData.getString(key));
                }
                // Replaces the auth result's map entirely, so values from an earlier getKV are
                // dropped rather than merged.
                authResult.setKV(result);
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            return false;
        }
    }

}
