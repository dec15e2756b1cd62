package com.melvotix.chipscanlib;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Authentication result parser.
 *
 */
public class VivoAuthResult {
    private String usertype;
    private String chipid;
    private String memberid;
    /**
     * Starts as an empty map, so getKV returns a map before any setKV call.
     */
    private Map<String,String> kvpair = new HashMap<>();
    private String challenge;

    /**
     * Parses a check-result response into this object.
     * @param json JSON result from check-response ONLY.
     *
     */
    public void processJson(String json) {
        // "check-result" decides how "result-data" is read. It is a string for member-id and
        // chip-id, and a two-element array [chip ID, member ID] for chip-member. Any other value
        // sets the type to "error" and leaves the IDs unchanged. A missing "check-result" throws
        // JSONException.
        JSONObject processed = new JSONObject(json);
        String type = processed.getString("check-result");
        switch(type) {
            case "member-id":
                this.memberid = processed.getString("result-data");
                this.usertype = "member";
                break;
            case "chip-id":
                this.chipid = processed.getString("result-data");
                this.usertype = "chip";
                break;
            case "chip-member":
                JSONArray arr = processed.getJSONArray("result-data");
                this.chipid = arr.getString(0);
                this.memberid = arr.getString(1);
                this.usertype = "chip-member";
                break;
            default:
                this.usertype = "error";
                break;
        }
    }

    /**
     * Sets raw challenge field for operations like KV.
     */
    public void setChall(String chall) {
        this.challenge = chall;
    }

    public String getChall() {
        return this.challenge;
    }
    /**
     * Gets the user login type.
     * @return "chip-member" for chip+member ID, "member" for member ID only, "chip" for chip ID only, "error" otherwise.
     *
     */
    public String getIDtype() {
        return usertype;
    }

    /**
     * Gets the chip ID from the authentication result.
     * @return Chip ID, result-data field.
     *
     */
    public String getChipid() {
        return chipid;
    }

    /**
     * Gets the member ID from the authentication result.
     * @return Member ID, result-data field.
     *
     */
    public String getMemberid(){
        return memberid;
    }

    /**
     * Utility function to set KV pairs.
     */
    public void setKV(Map<String,String> vals) {
        // Stores the given map itself, and getKV returns that same map.
        kvpair = vals;
    }
    /**
     * Retrieve Key-Value pairs.
     * @return KV pairs.
     *
     */
    public Map<String,String> getKV() {
        return kvpair;
    }
}
