package com.melvotix.chipscanlib;

import android.nfc.TagLostException;

import java.io.IOException;

import org.apache.commons.codec.DecoderException;

/**
 * Authenticator. Picks one-step or two-step auth by chip type.
 *
 */
public class VivoAuthenticator extends Thread {
    private VivoTag tag;
    private int tagtype;
    private VivoAPI api;
    private volatile boolean isRunning = false;
    private volatile boolean isFinished = false;
    private volatile VivoAuthResult authResult;
    private String challenge;
    private long challts;
    private volatile boolean isError = false;
    private volatile int errorCode=0;
    private volatile String errorString="";
    /**
     * These are the error codes from getErrorCode; 0 means no error.
     */
    public static final int ERROR_TAGLOST = 1;
    public static final int ERROR_APIERR = 2;
    public static final int ERROR_TAGINVALID = 3;
    public static final int ERROR_TAGERR = 4;
    /**
     * Instantiates a new authenticator.
     * @param apikey API Key for your VivoAPI access.
     *
     */
    public VivoAuthenticator(String apikey) {
        this.api = new VivoAPI(apikey);
    }

    /**
     * Sets target tag for authentication. MUST be called.
     * @param tag Target tag for authentication.
     *
     */
    public void setTag(VivoTag tag) {
        this.tag = tag;
        tagtype = tag.getType();
    }

    /**
     * Checks if authentication is currently in progress.
     * @return True if authentication is in progress.
     *
     */
    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Checks if authentication failed.
     * @return True if errors occurred.
     *
     */
    public boolean isError() {
        return isError;
    }

    /**
     * Gets error code for failed authentication attempt.
     * @return Error code.
     *
     */
    public int getErrorCode() { return errorCode; }

    /**
     * Gets descriptive error string
     * @return String.
     *
     */
    public String getErrorString() { return errorString; }

    /**
     * Checks if authentication is finished.
     * @return True if authentication is complete.
     *
     */
    public boolean isFinished() {
        return isFinished;
    }

    /**
     * Fetches a challenge ahead of time for use with the authenticator.
     *
     */
    public void getChallenge() {
        // The timestamp is taken before the request, so the 30-second age counts from when the
        // challenge was asked for.
        challts = System.currentTimeMillis();
        challenge = api.getChallenge();
    }

    @Override
    public void run() {
        try {
            isRunning = true;
            if (tagtype == VivoTag.SPARK_1) {
                // A challenge that was never fetched, or is older than 30000 ms, is fetched again.
                // For example, one fetched at t=0 and used at t=31000 is replaced. An "" from a
                // failed fetch is not null, so it is reused within 30 s.
                if (challenge == null || challts + 30000 < System.currentTimeMillis()) {
                    challenge = api.getChallenge();
                }
                String resp = tag.singleSign(challenge);
                authResult = api.checkResponse(tag.getUid(), challenge, resp);
            } else {
                if (challenge == null || challts + 30000 < System.currentTimeMillis()) {
                    challenge = api.getChallenge();
                }
                // Must run before getUid. The probe inside it replaces the UID with the 16-byte
                // APEX reply, or reverses it in place for other chips.
                String part1 = tag.authenticatePart1();
                String pcdresp = api.pcdChallenge(tag.getUid(), challenge, part1);
                String part2;
                // A 32-character hex UID is 16 bytes, which only the APEX probe sets. Those chips
                // get the server challenge put in front of the server response.
                if (tag.getUid().length() == 32) {
                    part2 = tag.authenticatePart2(challenge + pcdresp);
                } else {
                    part2 = tag.authenticatePart2(pcdresp);
                }
                authResult = api.checkResponse(tag.getUid(), challenge, part2);
            }
            isRunning = false;
            isError = authResult == null;
            errorCode = isError ? ERROR_APIERR : 0;
            errorString = isError ? "API error." : "";
            isFinished = true;
        }
        catch (TagLostException e) {
            isRunning = false;
            isError = true;
            errorCode = ERROR_TAGLOST;
            errorString = "Tag lost.";
            isFinished = true;
        }
        catch (IOException e) {
            isRunning = false;
            isError = true;
            errorCode = ERROR_TAGERR;
            errorString = "Tag error.";
            if ("Invalid chip response.".equals(e.getMessage())) {
                errorCode = ERROR_TAGERR;
                errorString = "Invalid chip response.";
            }
            if ("Invalid chip type.".equals(e.getMessage())) {
                errorCode = ERROR_TAGINVALID;
                errorString = "Invalid chip type.";
            }
            isFinished = true;
        }
        catch (DecoderException | RuntimeException e) {
            isRunning = false;
            isError = true;
            errorCode = ERROR_APIERR;
            errorString = "API error.";
            isFinished = true;
        }

    }

    /**
     * Gets authentication result once authentication is complete.
     * @return Auth result.
     *
     */
    public VivoAuthResult getResult() {
        return authResult;
    }


}
