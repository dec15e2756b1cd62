package com.melvotix.chipscanlib;

/**
 * Spark response object. Parses the raw chip response.
 *
 */
public class Spark1Response {

    private byte flags;
    private byte barker;
    private byte[] response;

    /**
     * Construct new Spark response object.
     * @param chipResponse Chip RAW response to parse.
     *
     */
    public Spark1Response(byte[] chipResponse) {
        // Byte 0 is the flags, byte 1 is the barker and the rest is the payload. The input needs
        // at least two bytes or indexing throws. A two-byte reply gives an empty payload.
        flags = chipResponse[0];
        barker = chipResponse[1];
        if (chipResponse.length > 2) {
            response = new byte[chipResponse.length-2];
            System.arraycopy(chipResponse,2,response,0,chipResponse.length-2);
        } else {
            response = new byte[]{};
        }
    }

    /**
     * Get response data, without the flags and barker bytes.
     *
     * @return Response data.
     *
     */
    public byte[] getResponse() {
        return response;
    }

    /**
     * Gets the error flags byte from the chip.
     *
     * @return The error flags field.
     *
     */
    public byte getFlags() {
        return flags;
    }

    /**
     * Gets the barker byte from the chip.
     * @return The barker field.
     *
     */
    public byte getBarker() {
        return barker;
    }
}
