/*
 * Routes every TagTechnology call to one of two backends picked by the constructor: an Android
 * IsoDep handle or a DummyTag. Each method checks the isDummy flag and calls the matching field,
 * so only the backend passed in is ever used.
 */
package com.melvotix.chipscanlib.tags;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;

import com.melvotix.dummytag.DummyTag;

import java.io.IOException;

/**
 * Wraps either a real IsoDep tag or a DummyTag behind one interface,
 * so the same code can talk to a physical chip or an emulated one.
 */
public class Spark2 implements TagTechnology {
    private IsoDep iso;
    private DummyTag dummy;
    private boolean isDummy;

    public Spark2(IsoDep tagtech) {
        isDummy = false;
        // Only the real IsoDep gets a 2000 ms transceive timeout, set here before any connect.
        tagtech.setTimeout(2000);
        iso = tagtech;
    }

    public Spark2(DummyTag tagtech) {
        isDummy = true;
        dummy = tagtech;
    }

    @Override
    public Tag getTag() {
        if (isDummy) {
            // A DummyTag has no Android Tag, so callers must handle a null result.
            return null;
        } else {
            return iso.getTag();
        }
    }

    @Override
    public void connect() throws IOException {
        if (isDummy) {
            dummy.connect();
        } else {
            iso.connect();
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
            iso.close();
        }
    }

    @Override
    public boolean isConnected() {
        if (isDummy) {
            return dummy.isConnected();
        } else {
            return iso.isConnected();
        }
    }

    public byte[] transceive(byte[] input) throws IOException {
        if (isDummy) {
            return dummy.transceive(input);
        } else {
            return iso.transceive(input);
        }
    }

}
