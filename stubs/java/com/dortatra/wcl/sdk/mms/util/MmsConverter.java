package com.dortatra.wcl.sdk.mms.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import wit.com.google.android.mms.pdu.GenericPdu;
import wit.com.google.android.mms.pdu.PduParser;

/**
 * Engine stand-in: reads the MMS the engine keeps for an MMS transfer (its file holds the encoded
 * PDU).
 */
public class MmsConverter {

    /** The PDU the file at path holds, or null when there is none. */
    public static GenericPdu fileToPdu(Context context, String path) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        byte[] data;
        try {
            data = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return null;
        }
        return new PduParser(data).parse();
    }
}
