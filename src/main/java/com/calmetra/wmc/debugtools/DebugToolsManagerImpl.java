/*
 * Gathers debugging material into one folder on external storage: app log files, packet captures,
 * ANR text traces, database files and a generated hardware description, plus a heap dump after an
 * out-of-memory crash. getFilesToCompress runs the copy steps and merges their
 * DebugToolsOperationResult objects into one status and file list, which getZipInfoToEmail can
 * pack into a zip. extractAppInfo runs the same copies plus databases and capture renaming, and it
 * discards every result. All steps share the destination path fixed in the constructor. The steps
 * that write files create that folder themselves, since capture or extraction may run first.
 */
package com.calmetra.wmc.debugtools;

import android.net.Uri;
import android.os.Debug;
import android.os.Environment;
import android.text.TextUtils;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ServiceManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.Utils;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

public class DebugToolsManagerImpl implements IDebugToolsManager {

    /**
     * Set by startPcapCapture and cleared by stopPcapCapture right after the service call, with no
     * check of the call's outcome, so it records only this object's calls.
     */
    private boolean mIsPcapCaptureRunning = false;

    /**
     * Destination for every copied or generated file: the external storage root followed directly
     * by the configured folder name.
     */
    private String mSdCardPath;

    /**
     * Source of the app's own log files; the trailing slash lets copyLogsToSDCard append file
     * names directly.
     */
    private String mLogsDir;

    /**
     * Source folder for ANR traces, listed with the "txt" filter.
     */
    private String mAnrDir;

    public DebugToolsManagerImpl() {
        // Computed once here, so a later change to the pcaps_folder setting would not reach the
        // copy steps; only handleUncaughtException recomputes the path.
        mSdCardPath = getDebugFilesSdCardDestinationPath();
        mLogsDir = WmcApplication.getContext().getFilesDir().getAbsolutePath() + "/logs/";
        mAnrDir = "/data/anr/";
    }

    /**
     * The configured value is appended with no separator, so it must carry its own leading slash;
     * for example a root of /sdcard and a value of /pcaps give /sdcard/pcaps.
     */
    private String getDebugFilesSdCardDestinationPath() {
        return Environment.getExternalStorageDirectory().getPath()
                + ModuleManager.getInstance().getStringArgument("Configurations", "pcaps_folder");
    }

    /**
     * Runs four steps in a fixed order: logs, captures, ANR traces, app info. Files are taken only
     * from steps that ended in SUCCESS, and databases are never part of this list.
     */
    @Override
    public DebugToolsOperationResult getFilesToCompress() {
        // Get prefix
        String prefix = Utils.getPrefixSendLogs();

        // Get final results
        DebugToolsOperationResult filesToCompress = new DebugToolsOperationResult();

        // Get Logs
        DebugToolsOperationResult logsToSDCardResult = copyLogsToSDCard(prefix);
        filesToCompress.setCurrentOperationResult(logsToSDCardResult.getCurrentOperationResult());
        if (logsToSDCardResult.getCurrentOperationResult() == DebugToolsOperationResult.OperationResult.SUCCESS) {
            filesToCompress.addAll(logsToSDCardResult.getFilesList());
        }

        // Get PCAPs
        DebugToolsOperationResult pcapsToSDCardResult = getPcapFilesFromSDCard();
        // From here on the merge is conditional, so one SUCCESS anywhere makes the total SUCCESS
        // and FAILED_ERROR outranks FAILED_NO_LOGS. Example: logs FAILED_ERROR, captures
        // FAILED_NO_LOGS, ANR FAILED_NO_LOGS, app info SUCCESS give SUCCESS with only the app info
        // path.
        filesToCompress.setCurrentOperationResultConditional(pcapsToSDCardResult.getCurrentOperationResult());
        if (pcapsToSDCardResult.getCurrentOperationResult() == DebugToolsOperationResult.OperationResult.SUCCESS) {
            filesToCompress.addAll(pcapsToSDCardResult.getFilesList());
        }

        // Get ANRs
        DebugToolsOperationResult getANRsResult = copyANRLogsToSDCard();
        filesToCompress.setCurrentOperationResultConditional(getANRsResult.getCurrentOperationResult());
        if (getANRsResult.getCurrentOperationResult() == DebugToolsOperationResult.OperationResult.SUCCESS) {
            filesToCompress.addAll(getANRsResult.getFilesList());
        }

        // Get application info
        DebugToolsOperationResult getApplicationInfoResult = buildApplicationInfo(prefix);
        filesToCompress.setCurrentOperationResultConditional(getApplicationInfoResult.getCurrentOperationResult());
        if (getApplicationInfoResult.getCurrentOperationResult() == DebugToolsOperationResult.OperationResult.SUCCESS) {
            filesToCompress.addAll(getApplicationInfoResult.getFilesList());
        }

        // Return result
        return filesToCompress;
    }

    /**
     * Returns a file Uri for the new zip, or null when Utils.zipFiles reports failure or anything
     * throws, so callers must handle null. The zip goes into the folder given by
     * DebugToolsManager.getInstance().getPcapsPath() and is named from the current send-logs
     * prefix followed by logs.zip. Any list of paths is accepted, such as the file list from
     * getFilesToCompress.
     */
    @Override
    public Uri getZipInfoToEmail(List<String> filesToCompress) {
        try {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,
                    "DebugToolsManager",
                    "Compressing " + filesToCompress.size() + " files");

            // Compress files
            String zipFilePath = DebugToolsManager.getInstance().getPcapsPath() + File.separator + Utils.getPrefixSendLogs()
                    + "logs.zip";
            if (Utils.zipFiles(zipFilePath, filesToCompress.toArray(new String[1]))) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,
                        "DebugToolsManager",
                        "Zip file successfully created: " + zipFilePath);
                return Uri.fromFile(new File(zipFilePath));
            }
        } catch (Exception e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN,
                    "DebugToolsManager",
                    "Failed collecting files to send via email: " + e.getMessage());
        }
        return null;
    }


    /**
     * Unlike getFilesToCompress, every step's result is ignored, so failures show up only in the
     * log. Databases are copied only here. One prefix is fetched up front so all files from this
     * run share it.
     */
    @Override
    public void extractAppInfo() {
        // Get prefix
        String prefix = Utils.getPrefixSendLogs();

        // Copy logs to SDCard
        copyLogsToSDCard(prefix);

        // Copy db to SDCard
        copyDataBasesToSDCard(prefix);

        // Copy ANR info to SDCard
        copyANRLogsToSDCard();

        // Build and copy application info
        buildApplicationInfo(prefix);

        // Rename pcaps with the user's number
        renamePcapFiles();
    }

    /**
     * mkdir creates only the last folder level and its result is not checked. The capture file is
     * named from the send-logs prefix plus .pcap, and the flag is set without checking whether the
     * service started anything.
     */
    @Override
    public void startPcapCapture() {
        File pcapsLogs = new File(mSdCardPath);
        pcapsLogs.mkdir();

        // Get absolute file name
        String pcapLog = pcapsLogs.getAbsolutePath() + File.separator + Utils.getPrefixSendLogs() + ".pcap";

        ServiceManagerAPI.startPCAPCapture(pcapLog);
        mIsPcapCaptureRunning = true;
    }

    @Override
    public void stopPcapCapture() {
        ServiceManagerAPI.stopPCAPCapture();
        // Cleared unconditionally, even when no capture was started.
        mIsPcapCaptureRunning = false;
    }

    @Override
    public boolean isPcapCaptureRunning() {
        return mIsPcapCaptureRunning;
    }

    @Override
    public String getPcapsPath() {
        return mSdCardPath;
    }

    @Override
    public boolean hasPcapFilesInSdCard() {
        // Works because the result object holds an empty, non-null list when nothing is found.
        return !getPcapFilesFromSDCard().getFilesList().isEmpty();
    }

    /**
     * Lists the destination folder with the .pcap filter and turns each name into a full path. A
     * null or empty listing gives FAILED_NO_LOGS with an empty list. Otherwise the status moves
     * from UNKNOWN to SUCCESS through the conditional setter.
     */
    private DebugToolsOperationResult getPcapFilesFromSDCard() {
        final DebugToolsOperationResult operationResult = new DebugToolsOperationResult();
        List<String> files = new ArrayList<String>();

        String[] fileList = Utils.listFiles(mSdCardPath, ".pcap");
        if (fileList == null || fileList.length == 0) {
            operationResult.setCurrentOperationResult(DebugToolsOperationResult.OperationResult.FAILED_NO_LOGS);
            return operationResult;
        } else {
            for (String log : fileList) {
                String filepath = mSdCardPath + File.separator + log;
                files.add(filepath);
            }
        }

        operationResult.addAll(files);
        operationResult.setCurrentOperationResultConditional(DebugToolsOperationResult.OperationResult.SUCCESS);

        return operationResult;
    }

    /**
     * Prefixes each capture in the destination folder with the username part of
     * Utils.getMyPhoneNumber and an underscore. Each file is copied, and the old one is deleted
     * only when the copy reports success, so a failed copy leaves the original in place. Nothing
     * happens when that value is null. Example: capture.pcap with username u1 becomes
     * u1_capture.pcap.
     */
    private void renamePcapFiles() {
        URI msisdn = Utils.getMyPhoneNumber();
        if (msisdn != null) {
            String pcapName;
            File pcapsLogsDir = new File(mSdCardPath);

            String[] pcapFiles = Utils.listFiles(pcapsLogsDir.getAbsolutePath(), "pcap");
            if (pcapFiles != null) {
                if (pcapFiles.length > 0) {
                    for (String filename : pcapFiles) {
                        pcapName = filename;

                        // Names starting with + are skipped, so when the username itself starts
                        // with +, files renamed on an earlier run are not prefixed again.
                        if (!TextUtils.isEmpty(pcapName) && !pcapName.startsWith("+")) {
                            if (Utils.copyFile(pcapsLogsDir + "/" + pcapName, pcapsLogsDir + "/" + msisdn.getUsername()
                                    + "_" + pcapName)) {
                                File f = new File(pcapsLogsDir, pcapName);
                                f.delete();
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Each copy is named prefix plus original name. A failed copy is logged and the loop moves on.
     * An exception stops the remaining copies and is logged at error level, and the caller is
     * never told.
     */
    private void copyDataBasesToSDCard(String prefix) {
        try {
            File dir = new File(mSdCardPath);
            dir.mkdir();

            // Look for all .db files in the applications package.
            String[] dataBaseNames = WmcApplication.getContext().databaseList();
            for (String dataBaseName : dataBaseNames) {
                final String dbSource = WmcApplication.getContext().getDatabasePath(dataBaseName).getAbsolutePath();

                // Copy DB to SDCard
                if (!Utils.copyDataBaseToPath(dbSource, mSdCardPath, prefix + dataBaseName)) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,
                            "DebugToolsManager",
                            "Failed copying database to sdcard: " + dbSource);
                }
            }

            // Look for all db files in the databases folder
            File databaseFilesFolder = new File(WmcApplication.getContext().getFilesDir().getAbsolutePath() + File.separator
                    + "databases");
            // This folder lies under getFilesDir and is separate from the databases folder that
            // databaseList reads, so both passes are needed; the db-shm and db-wal files hold
            // SQLite's shared-memory and write-ahead-log data.
            if (databaseFilesFolder.exists()) {
                // db files
                dataBaseNames = Utils.listFiles(databaseFilesFolder.getAbsolutePath(), "db");
                if (dataBaseNames != null && dataBaseNames.length > 0) {
                    for (String dataBaseName : dataBaseNames) {
                        final String dbSource = databaseFilesFolder.getAbsolutePath() + File.separator + dataBaseName;

                        // Copy DB to SDCard
                        if (!Utils.copyDataBaseToPath(dbSource, mSdCardPath, prefix + dataBaseName)) {
                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,
                                    "DebugToolsManager",
                                    "Failed copying database to sdcard: " + dbSource);
                        }
                    }
                }

                // db-shm files
                dataBaseNames = Utils.listFiles(databaseFilesFolder.getAbsolutePath(), "db-shm");
                if (dataBaseNames != null && dataBaseNames.length > 0) {
                    for (String dataBaseName : dataBaseNames) {
                        final String dbSource = databaseFilesFolder.getAbsolutePath() + File.separator + dataBaseName;

                        // Copy DB to SDCard
                        if (!Utils.copyDataBaseToPath(dbSource, mSdCardPath, prefix + dataBaseName)) {
                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,
                                    "DebugToolsManager",
                                    "Failed copying database to sdcard: " + dbSource);
                        }
                    }
                }


                // db-wal files
                dataBaseNames = Utils.listFiles(databaseFilesFolder.getAbsolutePath(), "db-wal");
                if (dataBaseNames != null && dataBaseNames.length > 0) {
                    for (String dataBaseName : dataBaseNames) {
                        final String dbSource = databaseFilesFolder.getAbsolutePath() + File.separator + dataBaseName;

                        // Copy DB to SDCard
                        if (!Utils.copyDataBaseToPath(dbSource, mSdCardPath, prefix + dataBaseName)) {
                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,
                                    "DebugToolsManager",
                                    "Failed copying database to sdcard: " + dbSource);
                        }
                    }
                }
            }
        } catch (Exception e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR,
                    "DebugToolsManager",
                    "Failed copying databases to sdcard",
                    e);
        }
    }

    /**
     * Copies every entry of the internal logs folder to the destination as prefix plus name. A
     * failed copy marks FAILED_ERROR and the loop continues. At the end the conditional setter
     * turns that into SUCCESS if at least one file was copied. With zero copies the status stays
     * FAILED_ERROR if any copy failed, and becomes FAILED_NO_LOGS if none did. Example: three logs
     * with one failing give SUCCESS and two paths.
     */
    private DebugToolsOperationResult copyLogsToSDCard(String prefix) {
        final DebugToolsOperationResult operationResult = new DebugToolsOperationResult();
        List<String> filesCopied = new ArrayList<String>();

        try {
            File dir = new File(mSdCardPath);
            dir.mkdir();

            // A missing logs folder makes list return null; the loop then throws, and the catch
            // reports FAILED_ERROR.
            String[] files = (new File(mLogsDir)).list();
            for (String file : files) {
                String filepath = mSdCardPath + File.separator + prefix + file;
                if (Utils.copyFile(mLogsDir + file, filepath)) {
                    filesCopied.add(filepath);
                } else {
                    operationResult.setCurrentOperationResult(DebugToolsOperationResult.OperationResult.FAILED_ERROR);
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN,
                            "DebugToolsManager",
                            "Failed copying file to sdcard: " + filepath);
                }
            }
            operationResult.addAll(filesCopied);
            operationResult.setCurrentOperationResultConditional(filesCopied.size() == 0
                    ? DebugToolsOperationResult.OperationResult.FAILED_NO_LOGS
                    : DebugToolsOperationResult.OperationResult.SUCCESS);
        } catch (Exception e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR,
                    "DebugToolsManager",
                    "Failed copying files to sdcard",
                    e);
            operationResult.setCurrentOperationResult(DebugToolsOperationResult.OperationResult.FAILED_ERROR);
        }

        return operationResult;
    }

    /**
     * Unlike the log copy, the first failed copy ends the loop, so later traces are not tried, and
     * files keep their own names without the prefix. The same end merge applies: a failure after
     * at least one copied trace still yields SUCCESS.
     */
    private DebugToolsOperationResult copyANRLogsToSDCard() {
        final DebugToolsOperationResult operationResult = new DebugToolsOperationResult();
        List<String> filesCopied = new ArrayList<String>();

        try {
            File dir = new File(mSdCardPath);
            dir.mkdir();

            String[] files = Utils.listFiles(mAnrDir, "txt");
            if ((files != null) && (files.length > 0)) {
                for (String fileSrc : files) {
                    String sourcePath = mAnrDir + File.separator + fileSrc;
                    if (Utils.copyFile(sourcePath, mSdCardPath + File.separator + fileSrc)) {
                        filesCopied.add(mSdCardPath + File.separator + fileSrc);
                    } else {
                        operationResult.setCurrentOperationResult(DebugToolsOperationResult.OperationResult.FAILED_ERROR);
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN,
                                "DebugToolsManager",
                                "Failed copying file to sdcard: " + mSdCardPath + File.separator + fileSrc);
                        break;
                    }
                }
            }
            operationResult.addAll(filesCopied);
            operationResult.setCurrentOperationResultConditional(filesCopied.size() == 0
                    ? DebugToolsOperationResult.OperationResult.FAILED_NO_LOGS
                    : DebugToolsOperationResult.OperationResult.SUCCESS);
        } catch (Exception e) {
            operationResult.setCurrentOperationResult(DebugToolsOperationResult.OperationResult.FAILED_ERROR);
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR,
                    "DebugToolsManager",
                    "Failed copying files to sdcard",
                    e);
        }

        return operationResult;
    }

    /**
     * Writes Utils.getPhoneHardwareDescription(false) into prefix plus app_info.txt, replacing any
     * existing file of that name, and reports that one path with SUCCESS. Any failure gives
     * FAILED_ERROR with an empty list.
     */
    private DebugToolsOperationResult buildApplicationInfo(String prefix) {
        final DebugToolsOperationResult operationResult = new DebugToolsOperationResult();
        List<String> filesCopied = new ArrayList<String>();

        try {
            File dir = new File(mSdCardPath);
            dir.mkdir();

            String filePath = mSdCardPath + File.separator + prefix + "app_info.txt";

            FileWriter out = new FileWriter(new File(mSdCardPath, prefix + "app_info.txt"));
            out.write(Utils.getPhoneHardwareDescription(false));
            out.close();

            filesCopied.add(filePath);

            operationResult.addAll(filesCopied);
            operationResult.setCurrentOperationResultConditional(DebugToolsOperationResult.OperationResult.SUCCESS);
        } catch (Exception e) {
            operationResult.setCurrentOperationResult(DebugToolsOperationResult.OperationResult.FAILED_ERROR);
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR,
                    "DebugToolsManager",
                    "Failed writing application info to sdcard",
                    e);
        }

        return operationResult;
    }

    /**
     * Acts only on OutOfMemoryError; other throwables are ignored and nothing is rethrown. The
     * path is recomputed from configuration, and the fixed name HprofDump.hprof means every dump
     * targets the same file. Here mkdirs creates all missing parents, unlike the single-level
     * mkdir used elsewhere.
     */
    @Override
    public void handleUncaughtException(Throwable ex) {
        if (ex instanceof OutOfMemoryError) {
            // Get HProf destination path
            String hprofFilePath = getDebugFilesSdCardDestinationPath() + File.separator + "HprofDump.hprof";
            // Catches Throwable because memory is already short and the dump can fail with another
            // Error. A collection is requested before dumping.
            try {
                // Log ReportManagerAPI
                ReportManagerAPI.debug("DebugToolsManager", "Creating HPROF dump with the path/name: " + hprofFilePath);

                // Build filepath
                File hprofFile = new File(hprofFilePath);

                // Create directories and the file
                hprofFile.getParentFile().mkdirs();
                // Creates an empty file only if none exists; the dump then writes to this path.
                hprofFile.createNewFile();

                // Call garbage collector
                System.gc();

                // Dump HProf
                Debug.dumpHprofData(hprofFilePath);
            } catch (Throwable e) {
                ReportManagerAPI.debug("DebugToolsManager", "Error dumping HPROF file");
            }
        }
    }
}
