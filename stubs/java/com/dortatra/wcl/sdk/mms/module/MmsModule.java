package com.dortatra.wcl.sdk.mms.module;

import com.dortatra.wcl.FileTransferAPI;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.sdk.sync.NativeMMS;
import com.dortatra.wcl.stub.Engine;

import java.util.List;

/**
 * Engine stand-in: the engine's MMS module: the MMS centre settings, the results of sending an
 * MMS, the send results the platform reports, and read reports.
 */
public class MmsModule {

    /** Why an MMS could not be sent. */
    public enum SEND_MMS_RESULTS {
        SUCCESS,
        ERROR_FILE_NOT_FOUND,
        ERROR_FILE_TOO_BIG,
        ERROR_FILE_NOT_MATCH_MEDIA_TYPE,
        ERROR_UNKNOWN
    }

    /** The MMS centre (MMSC) settings; a setting points at this machine. */
    public static class MmscSettings {
        public String getUrl() {
            return "http://127.0.0.1/mmsc";
        }

        public String getProxyHost() {
            return "";
        }

        public int getProxyPort() {
            return 0;
        }
    }

    private static final MmsModule sInstance = new MmsModule();

    private final MmscSettings mMmscSettings = new MmscSettings();

    public static MmsModule getInstance() {
        return sInstance;
    }

    public MmscSettings getMmscSettings() {
        return mMmscSettings;
    }

    /**
     * The platform reports the send result of the MMS id (its transfer's network id) to number.
     */
    public void processMmsStatusChange(String id, String number, NativeMMS.State state) {
        for (Object value : FileTransferAPIAccess.transfers()) {
            FileTransferInfo info = (FileTransferInfo) value;
            if (info.getNetworkId() != null && info.getNetworkId().equals(id)) {
                FileTransferAPI.reportState(info.getId(), state == NativeMMS.State.TRANSFERRED
                        ? FileTransferInfo.State.FT_STATE_TRANSFERRED : FileTransferInfo.State.FT_STATE_FAILED);
            }
        }
    }

    /** Sends the read report of the received MMS networkId to number (the network side reads it). */
    public static void sendMmsReadReport(String networkId, String number) {
        List<String> reports = Engine.get().list("mms.readReportsSent");
        reports.add(networkId + "|" + number);
    }

    /** The transfers the engine holds. */
    private static final class FileTransferAPIAccess {
        static Iterable<Object> transfers() {
            return Engine.get().<Integer, Object>map("filetransfer.transfers").values();
        }
    }
}
