/*
 * Handles the "MMS_SENT" broadcast for an outgoing MMS. It deletes the temporary file named in the
 * intent from the cache directory and turns the result code and carrier response PDU into a
 * NativeMMS.State. It then hands that state to MmsModule with the message id and recipient.
 * shouldParseContentDisposition() separately reads a carrier setting, which is consulted only on
 * Lollipop and later.
 */
package com.dortatra.wcl.sdk.mms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.mms.module.MmsModule;
import com.dortatra.wcl.sdk.sync.NativeMMS;
import com.dortatra.wcl.util.LollipopHelper;

import java.io.File;
import java.io.IOException;

import wit.com.google.android.mms.pdu.GenericPdu;
import wit.com.google.android.mms.pdu.PduHeaders;
import wit.com.google.android.mms.pdu.PduParser;
import wit.com.google.android.mms.pdu.SendConf;

public class MmsBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "MmsBroadcastReceiver";

    public static boolean shouldParseContentDisposition() {
        boolean bResult = false;
        if (LollipopHelper.supportsLollipop()) {
            // The key is read with a default of true, so carriers that do not set it count as
            // supporting content disposition.
            bResult = SmsManager.getDefault().getCarrierConfigValues().getBoolean("supportMmsContentDisposition", true);
        }
        return bResult;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if("MMS_SENT".equals(intent.getAction())){

            // Remove sent MMS temp file
            String fileName = intent.getStringExtra("fileName");
            if(fileName != null){
                File file = new File(context.getCacheDir(), fileName);
                // The name comes from an intent extra. The containment check keeps a name like
                // "../x", which resolves outside the cache directory, from being deleted.
                if(isInsideDir(context.getCacheDir(), file) && file.exists()){
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "MMS sent, file deleted=" + fileName);
                    file.delete();
                }
            }

            // Starts as FAILED and becomes TRANSFERRED only when the result is RESULT_OK, a
            // response is present, it parses as a SendConf, and its status is RESPONSE_STATUS_OK.
            NativeMMS.State status = NativeMMS.State.FAILED;
            int code = getResultCode();
            if (code == Activity.RESULT_OK) {
                byte[] response = intent.getByteArrayExtra("android.telephony.extra.MMS_DATA");
                if (response != null) {
                    GenericPdu pdu = new PduParser(response).parse();
                    if (pdu instanceof SendConf) {
                        SendConf sendConf = (SendConf) pdu;
                        if (sendConf.getResponseStatus() == PduHeaders.RESPONSE_STATUS_OK) {
                            status = NativeMMS.State.TRANSFERRED;
                        } else {
                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "MMS sent, error=" + sendConf.getResponseStatus());
                        }
                    } else {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "MMS sent, invalid response");
                    }
                } else {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "MMS sent, empty response");
                }
            } else {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "MMS not sent, code=" + code);
            }

            // Report the new status to the MMS module
            String id = intent.getStringExtra("mmsId");
            String number = intent.getStringExtra("to");
            // Runs for every MMS_SENT broadcast, whatever the outcome. Missing extras are passed
            // on as null.
            MmsModule.getInstance().processMmsStatusChange(id, number, status);
        }
    }

    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Comparing canonical paths resolves ".." and symlinks first. The trailing separator
            // stops a sibling from matching: "/data/cache2/x" does not start with "/data/cache/".
            return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
        } catch (IOException e) {
            // If a path cannot be resolved, the file is treated as outside, so nothing is deleted.
            return false;
        }
    }

}
