/*
 * Holds a parsed MMS PDU together with the MmsPartParser built from it, so both travel as one
 * object and are read back through its two getters.
 */
package com.calmetra.wmc.chats.mms;

import wit.com.google.android.mms.pdu.GenericPdu;

public class MmsParserWrapper {

    private GenericPdu      mPdu;
    private MmsPartParser   mMmsPartParser;

    public MmsParserWrapper(GenericPdu pdu, MmsPartParser mmsPartParser){
        super();

        mPdu = pdu;
        mMmsPartParser = mmsPartParser;
    }

    public GenericPdu getPdu() {
        return mPdu;
    }

    public MmsPartParser getMmsPartParser() {
        return mMmsPartParser;
    }

}
