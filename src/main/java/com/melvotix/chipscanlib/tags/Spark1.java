/*
 * Routes every TagTechnology call to one of two backends picked by the constructor: an Android
 * NfcV handle or a DummyTag. Each method checks the isDummy flag and calls the matching field, so
 * only the backend passed in is ever used.
 */
package com.melvotix.chipscanlib.tags;

import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.nfc.tech.TagTechnology;

import com.melvotix.dummytag.DummyTag;

import java.io.IOException;

/**
 * Wraps either a real NfcV tag or a DummyTag behind one interface,
 * so the same code can talk to a physical chip or an emulated one.
 */
public class Spark1 implements TagTechnology {
    private NfcV nfcv;
    private DummyTag dummy;
    /**
     * Set once in the constructor and never changed; the unused backend field stays null.
     */
    private boolean isDummy;

    public Spark1(NfcV tagtech) {
        isDummy = false;
        nfcv = tagtech;
    }

    public Spark1(DummyTag tagtech) {
        isDummy = true;
        dummy = tagtech;
    }

    @Override
    public Tag getTag() {
        if (isDummy) {
            // A DummyTag has no Android Tag, so callers must handle a null result.
            return null;
        } else {
            return nfcv.getTag();
        }
    }

    @Override
    public void connect() throws IOException {
        if (isDummy) {
            dummy.connect();
        } else {
            nfcv.connect();
        }
    }

    @Override
    public void reconnect() throws IOException {
        // Close runs first, so if it throws, connect is skipped.
        close();
        connect();
    }

    @Override
    public void close() throws IOException {
        if (isDummy) {
            dummy.close();
        } else {
            nfcv.close();
        }
    }

    @Override
    public boolean isConnected() {
        if (isDummy) {
            return dummy.isConnected();
        } else {
            return nfcv.isConnected();
        }
    }

    /**
     * Command bytes go to the backend as given, and its reply is returned as is.
     */
    public byte[] transceive(byte[] input) throws IOException {
        if (isDummy) {
            return dummy.transceive(input);
        } else {
            return nfcv.transceive(input);
        }
    }

}
