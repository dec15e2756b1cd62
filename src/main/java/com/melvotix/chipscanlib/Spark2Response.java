package com.melvotix.chipscanlib;

/**
 * Spark response object. Parses response APDU and buffers.
 *
 */
public class Spark2Response {

    byte[] statuswords = new byte[2];
    byte[] response;

    /**
     * Construct new Spark response object.
     * @param chipResponse Chip RAW response to parse.
     *
     */
    public Spark2Response(byte[] chipResponse) {
        // The last two bytes are the status words and everything before them is data. For example,
        // 10 bytes give 8 data bytes and 2 status bytes. Exactly two bytes give empty data, and
        // fewer than two make arraycopy throw.
        if (chipResponse.length > 2) {
            System.arraycopy(chipResponse, chipResponse.length-2, statuswords, 0, 2);
            response = new byte[chipResponse.length-2];
            System.arraycopy(chipResponse,0,response,0,chipResponse.length-2);
        }
        else {
            System.arraycopy(chipResponse, 0, statuswords, 0, 2);
            response = new byte[]{};
        }
    }

    /**
     * Get APDU response data, without the status words.
     *
     * @return Response data.
     *
     */
    public byte[] getResponse() {
        return response;
    }

    /**
     * Gets the status words parsed from the response APDU.
     *
     * @return Status words.
     *
     */
    public byte[] getSW() {
        return statuswords;
    }
}
