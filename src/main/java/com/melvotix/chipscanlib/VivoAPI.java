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

import org.json.JSONObject;

/**
 * API wrapper. Calls to these are blocking, do not call on UI thread.
 *
 */
public class VivoAPI {
    /**
     * The request objects are made once and reused. Each call sets a new entity before executing.
     */
    protected final HttpPost postGetChall;
    protected final HttpPost postPcdChallenge;
    protected final HttpPost postCheckResponse;
    protected final HttpClientBuilder clientBuilder;
    protected HttpClient httpClient;
    protected String apikey;
    /**
     * Creates a new API access wrapper with a specific api-key.
     * @param apikey Your API Key for the API.
     *
     */
    public VivoAPI(String apikey) {
        // Only get-challenge sends the API key; pcd-challenge and check-response carry no key.
        this.apikey = apikey;
        clientBuilder = HttpClientBuilder.create();
        httpClient = clientBuilder.build();
        String base = System.getProperty("chipscanlib.api", "https://api.chipauth.example/v1");
        postGetChall = new HttpPost(base + "/get-challenge");
        postPcdChallenge = new HttpPost(base + "/pcd-challenge");
        postCheckResponse = new HttpPost(base + "/check-response");

    }

    /**
     * Blocking function to call get-challenge on the API.
     * @return Challenge string, empty string on error.
     *
     */
    public String getChallenge() {
        // Posts {"api-key"} and returns "picc-challenge". It returns "" on IOException. A missing
        // "picc-challenge" throws JSONException rather than returning "".
        try {
            JSONObject postChall = new JSONObject();
            postChall.put("api-key", apikey);
            StringEntity postChallRE = new StringEntity(postChall.toString(), ContentType.APPLICATION_JSON);
            postGetChall.setEntity(postChallRE);
            HttpResponse respPostChall = httpClient.execute(postGetChall);

            // The response body is joined without line separators before it is parsed as JSON.
            BufferedReader reader = new BufferedReader(new InputStreamReader(respPostChall.getEntity().getContent()));

            StringBuilder respStrBuild = new StringBuilder();

            String line;
            while ((line = reader.readLine()) != null) {
                respStrBuild.append(line);
            }
            JSONObject respJson = new JSONObject(respStrBuild.toString());
            if (respJson.getString("picc-challenge") == null) {
                return "";
            }
            return respJson.getString("picc-challenge");
        }
        catch (IOException e) {
            return "";
        }
    }

    /**
     * Blocking function to call pcd-challenge on the API.
     * @param uid Chip UID.
     * @param chall Challenge to pass.
     * @param chipResp PCD Challenge from chip.
     * @return Response for the PCD Challenge.
     *
     */
    public String pcdChallenge(String uid, String chall, String chipResp) {
        // Sends the chip UID, the server challenge and the chip's part-one reply. It returns ""
        // when "pcd-response" is absent or JSON null, and also on IOException.
        try {
            JSONObject postPcd = new JSONObject();
            postPcd.put("picc-uid", uid);
            postPcd.put("picc-challenge", chall);
            postPcd.put("pcd-challenge", chipResp);
            StringEntity postPcdRE = new StringEntity(postPcd.toString(), ContentType.APPLICATION_JSON);
            postPcdChallenge.setEntity(postPcdRE);
            HttpResponse respPostPcd = httpClient.execute(postPcdChallenge);

            BufferedReader reader = new BufferedReader(new InputStreamReader(respPostPcd.getEntity().getContent()));

            StringBuilder respStrBuild = new StringBuilder();

            String line;
            while ((line = reader.readLine()) != null) {
                respStrBuild.append(line);
            }
            JSONObject respJson = new JSONObject(respStrBuild.toString());

            if (respJson.isNull("pcd-response")) {
                return "";
            }
            else {
                return respJson.getString("pcd-response");
            }
        }
        catch (IOException e) {
            return "";
        }
    }

    /**
     * Blocking function to call check-response on the API.
     * @param uid Chip UID.
     * @param chall Challenge to pass.
     * @param chipResp Response from the chip.
     * @return Authentication result object.
     *
     */
    public VivoAuthResult checkResponse(String uid, String chall, String chipResp) {
        // Returns null on IOException rather than an error result, so callers must check for null.
        try {
            JSONObject postResp = new JSONObject();
            postResp.put("picc-uid", uid);
            postResp.put("picc-challenge", chall);
            postResp.put("picc-response", chipResp);
            StringEntity postRespRE = new StringEntity(postResp.toString(), ContentType.APPLICATION_JSON);
            postCheckResponse.setEntity(postRespRE);
            HttpResponse respPostResp = httpClient.execute(postCheckResponse);

            BufferedReader reader = new BufferedReader(new InputStreamReader(respPostResp.getEntity().getContent()));

            StringBuilder respStrBuild = new StringBuilder();

            String line;
            while ((line = reader.readLine()) != null) {
                respStrBuild.append(line);
            }
            VivoAuthResult authResp = new VivoAuthResult();
            authResp.processJson(respStrBuild.toString());
            // The challenge is kept on the result so that KVPairAPI can send it with later store
            // and read calls.
            authResp.setChall(chall);
            return authResp;
        }
        catch (IOException e) {
            return null;
        }
    }


}
