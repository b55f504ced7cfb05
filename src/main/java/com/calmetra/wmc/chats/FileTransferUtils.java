package com.calmetra.wmc.chats;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.util.Pair;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.FileTransferAPI;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.capabilities.SelfCapabilities;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

/**
 * Utility class related to file transfers
 */
public class FileTransferUtils {

    /**
     * Enumeration of the different possible sizes for the file
     */
    public enum FileSize {
        EMPTY,      // empty file
        ALLOWED,    // size fits the limits
        BIG,        // warn about the size
        TOO_BIG     // not allowed to send the file
    }

    /**
     * Read once when the class loads, so later changes to the "Recent" module arguments are not
     * picked up until the process restarts.
     */
    public static final FileStorePath.View DEFAULT_IMAGE_FT_SIZE = Utils.stringToEnum(FileStorePath.View.class,
            ModuleManager.getInstance().getStringArgument("Recent", "image_file_transfer_default_size"), null);

    public static final FileStorePath.View DEFAULT_VIDEO_FT_SIZE = Utils.stringToEnum(FileStorePath.View.class,
            ModuleManager.getInstance().getStringArgument("Recent", "video_file_transfer_default_size"), null);

    /**
     * Gets the Uri with the correct scheme for the given Tech
     * @param uri uri
     * @param tech chat tech
     * @return return the uri with the given scheme
     * @see URIUtils#convertURI(URI, URIUtils.Schema)
     * @see URIUtils#convertURI(URI)
     */
    public static URI getURIWithTech(URI uri, ChatMessage.Tech tech) {
        // Switching on a null tech throws NullPointerException, so callers must pass a non-null
        // tech. Both XMS variants get the MMS schema; all other techs use the default conversion.
        switch (tech) {
            case TECH_XMS:
            case TECH_XMSoIP:
                return URIUtils.convertURI(uri, URIUtils.Schema.SCHEMA_MMS);
            default:
                return URIUtils.convertURI(uri);
        }
    }

    /**
     * Checks if there is enough free space to save a content
     *
     * @param fileTransferInfo Content to check the disk space
     * @return True if there is space, false otherwise
     */
    public static boolean hasEnoughSpace(FileTransferInfo fileTransferInfo) {
        long free = StorageManager.getInstance().getFreeSpace();

        // The comparison is strict, so equal sizes count as not enough space: 1000 bytes free for
        // a 1000-byte file returns false.
        if (free > fileTransferInfo.getFileSize()) {
            return true;
        }
        return false;
    }

    /**
     * A file is considered failed if its on one of the following states:
     * {@link com.dortatra.wcl.FileTransferInfo.State#FT_STATE_CANCELLED_LOCALLY}
     * {@link com.dortatra.wcl.FileTransferInfo.State#FT_STATE_CANCELLED_REMOTELY}
     * {@link com.dortatra.wcl.FileTransferInfo.State#FT_STATE_EXPIRED}
     * {@link com.dortatra.wcl.FileTransferInfo.State#FT_STATE_FAILED}
     * {@link com.dortatra.wcl.FileTransferInfo.State#FT_STATE_PENDING_RESUME}
     * or if the {@link com.dortatra.wcl.FileTransferInfo.TimeoutState} is set to
     * {@link com.dortatra.wcl.FileTransferInfo.TimeoutState#FT_TIMEOUT_STATE_TIMEOUT}
     *
     * @param fileTransfer FileTransferInfo
     * @return true if it is in one of the states above
     */
    public static boolean isFailed(FileTransferInfo fileTransfer) {
        // PENDING_RESUME counts as failed. The timeout state is checked on its own, so a timed-out
        // transfer is failed whatever its main state is.
        return fileTransfer.getState() == FileTransferInfo.State.FT_STATE_CANCELLED_LOCALLY
                || fileTransfer.getState() == FileTransferInfo.State.FT_STATE_CANCELLED_REMOTELY
                || fileTransfer.getState() == FileTransferInfo.State.FT_STATE_EXPIRED
                || fileTransfer.getState() == FileTransferInfo.State.FT_STATE_FAILED
                || fileTransfer.getState() == FileTransferInfo.State.FT_STATE_PENDING_RESUME
                || fileTransfer.getTimeoutState() == FileTransferInfo.TimeoutState.FT_TIMEOUT_STATE_TIMEOUT;
    }

    /**
     * A file is considered transferred if its on one of the following states:
     * {@link com.dortatra.wcl.FileTransferInfo.State#FT_STATE_TRANSFERRED}
     * {@link com.dortatra.wcl.FileTransferInfo.State#FT_STATE_DELIVERED}
     * {@link com.dortatra.wcl.FileTransferInfo.State#FT_STATE_DISPLAYED}
     *
     * @param fileTransfer FileTransferInfo
     * @return true if it is in one of the states above
     */
    public static boolean isTransferred(FileTransferInfo fileTransfer) {
        return fileTransfer.getState() == FileTransferInfo.State.FT_STATE_TRANSFERRED
                || fileTransfer.getState() == FileTransferInfo.State.FT_STATE_DELIVERED
                || fileTransfer.getState() == FileTransferInfo.State.FT_STATE_DISPLAYED;
    }

    /**
     * Returns whether the 'first time File Transfer' dialog needs to be shown to the user or not
     *
     * @return true if the dialog should be shown, false otherwise
     */
    public static boolean isFirstTimeFileTransferDialogEnabled() {
        // Defaults to true, so the dialog shows until the flag is stored as false.
        return Preferences.getBoolean(WmcApplication.getContext(), "ft_first_time", true);
    }

    /**
     * Disables the 'first time File Transfer' dialog from being shown again to the user and creates
     * a new File Transfer auto accept disabled dialog
     *
     * @param activity the activity to create the dialog for
     */
    public static void createFirstFileTransferAutoAcceptDisabled(Activity activity) {
        // The flag is cleared before the dialog is built. The dialog is therefore never offered
        // again, even if the user leaves it without choosing.
        Preferences.disableFirstTimeFileTransferDialog(activity);
        DialogParams first_time_auto_accept_params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("File transfer auto accept disabled")
                .title(activity.getString(R.string.chat_file_transfer_auto_accept_option_title))
                .message(activity.getString(R.string.chat_file_transfer_auto_accept_option_message))
                .viewType(DialogParams.ViewType.GENERIC)
                .addButton(activity.getString(R.string.dialog_yes), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment fragment) {
                        // Only "yes" changes the auto-accept setting. "No" just dismisses and
                        // leaves the setting as it was.
                        Preferences.setFtAutoAcceptCfg(true);
                        DialogManager.dismissDialog(fragment);
                    }
                })
                .addButton(activity.getString(R.string.dialog_no), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment fragment) {
                        DialogManager.dismissDialog(fragment);
                    }
                })
                .build();
        DialogManager.createDialog(first_time_auto_accept_params);
    }

    /**
     * Check if the give file transfer current technology is XMS and the
     * full MMS Support Pack is not available
     *
     * @param tech Current file transfer technology
     * @return true if technology is XMS and the full MMS Support Pack is not available,
     * false otherwise
     */
    public static boolean isFileTransferXms(ChatMessage.Tech tech) {
        // XMS counts as restricted only while file transfer as a link is unavailable. With the
        // link available, XMS is treated like any other tech.
        return !SelfCapabilities.isFileTransferAsALinkAvailable() && TechUtils.isXms(tech);
    }

    /**
     * Calculates the transfer progress value.
     * In cases where the file only needs 1 step and it is reported differently by HTTP and MSRP,
     * there is the need to use different methods.
     * @param ftInfo FileTransferInfo
     * @return Progress value (0 - 100)
     **/
    public static int calculateFileTransferProgress(FileTransferInfo ftInfo) {
        // Non-HTTP transfers that are still connecting report 0. HTTP transfers go on to the
        // step-based calculation even while connecting.
        if (ftInfo.getState() == FileTransferInfo.State.FT_STATE_CONNECTING
                && ftInfo.getTech() != FileTransferInfo.Tech.FT_TECH_HTTP) {
            return 0;
        }
        return calculateFileTransferProgress(ftInfo.getTransferredSize(), ftInfo.getFileSize(),
                Long.valueOf(ftInfo.getProgressFinishedSteps()), Long.valueOf(ftInfo.getProgressTotalSteps()));
    }

    /**
     * Calculates the transfer progress value.
     * Transfer might be divided in multiple steps, each one with its own transferred amount and size
     * @param stepTransferredAmount    Transferred bytes amount in the current step
     * @param stepTransferredFileSize  Total byte size in the current step
     * @param transferProgressSteps    Transfer current step and total steps
     * @return Progress value (0 - 100)
     */
    public static int calculateFileTransferProgress(long stepTransferredAmount, long stepTransferredFileSize, Pair<Long, Long> transferProgressSteps) {
        // The pair's first value is the current step and its second is the total step count.
        return calculateFileTransferProgress(stepTransferredAmount,
                stepTransferredFileSize,
                transferProgressSteps.first,
                transferProgressSteps.second);
    }

    /**
     * Calculates the transfer progress value.
     * Transfer might be divided in multiple steps, each one with its own transferred amount and size
     * @param stepTransferredAmount Transferred bytes amount in the current step
     * @param stepTransferredFileSize Total byte size in the current step
     * @param currentStep Current step of the transfer
     * @param totalSteps Total number of steps
     * @return Progress value (0 - 100)
     */
    public static int calculateFileTransferProgress(long stepTransferredAmount, long stepTransferredFileSize, Long currentStep, Long totalSteps) {
        // Avoid wrong calculations when the values are not correctly set
        if (stepTransferredFileSize == 0 || totalSteps.longValue() == 0) {
            // A zero size or zero total steps would divide by zero below. currentStep and
            // totalSteps must be non-null, because they are unboxed.
            return 0;
        }

        // When all the steps are finished, simply return 100%
        if (currentStep.equals(totalSteps)) {
            // Long.equals compares values, so this holds when both steps are the same number, not
            // only the same object.
            return 100;
        }

        // 100 percent is split in the number of total steps
        // e.g. there are 2 total steps, each step is assigned 50% percent of the progress
        int steps = (int) (100L / totalSteps);

        // progress in which the current step will start
        // e.g. the current step is the first, the progress will be 0%, if the current step is 2, the progress will start in 50%
        int stepStartProgress = (int) (steps * currentStep);

        // while the current step is not complete, add its share of the progress
        if (stepTransferredAmount != stepTransferredFileSize) {
            // Multiplying by 100 before dividing keeps integer precision. For example, 3 total
            // steps give a 33% share each; step 1 with 50 of 200 bytes gives 33 + 33*25/100 = 41.
            int currentStepProgress = (int) (100L * stepTransferredAmount / stepTransferredFileSize);
            // A finished step adds nothing here; its share is only counted once the next step
            // starts. Integer rounding can keep values below 100 until all steps are done: 3 steps
            // top out at 99.
            stepStartProgress += steps * currentStepProgress / 100;
        }

        return stepStartProgress;
    }

    /**
     * Check if the kit kat bar can be shown
     *
     * @param tech Current message technology
     *
     * @return true if tech is native XMS, or XMSoIP without file transfer as a link, and SMS
     * interception is enabled, otherwise false
     */
    public static boolean showKitKatMMSBar(ChatMessage.Tech tech) {
        // Check if tech is null
        if (tech == null) {
            // A null tech is logged and treated as "no bar" instead of failing in the checks
            // below.
            ReportManagerAPI.warn("FileTransferUtils", "invalid tech");
            return false;
        }

        // Check if tech is XMS and if the SMS interception cfg is enabled
        if ((TechUtils.isNativeXms(tech) || (TechUtils.isXmsOIP(tech) && !SelfCapabilities.isFileTransferAsALinkAvailable()))
                && ModuleManager.getInstance().isBoolArgumentEnabled("Configurations", "intercept_sms")) {
            // Native XMS always qualifies. XMSoIP qualifies only without file transfer as a link.
            // In both cases the intercept_sms argument must also be enabled.
            return true;
        }
        return false;

    }

    /**
     * Checks whether the receiving file is too big to be sent, or if it is above the warning size
     *
     * @param fileSize file's size
     * @param tech file's tech
     * @return one of the FileSize's values
     */
    public static FileSize checkFileSize(long fileSize, ChatMessage.Tech tech) {
        // Zero is checked first, so an empty file is EMPTY whatever the limits are. Negative sizes
        // fall through to the limit checks.
        if (fileSize == 0) {
            return FileSize.EMPTY;
        }

        int maxSize;
        int warningSize;
        // Check if using xms
        if (FileTransferUtils.isFileTransferXms(tech)) {
            // The XMS path uses a fixed 256000-byte cap and ignores the configured limits. It
            // never returns BIG.
            if (fileSize > 256000L) {
                return FileSize.TOO_BIG;
            }
        } else {
            maxSize = ConfigurationCache.INSTANCE.getFileTransferMaxSize();
            warningSize = ConfigurationCache.INSTANCE.getFileTransferWarnSize();

            // A limit of zero or less means "no limit". The maximum is checked before the warning
            // size, so a file above both is TOO_BIG. For example, with max 10000 and warn 5000, a
            // 7000-byte file is BIG.
            if (maxSize > 0 && fileSize > maxSize) {
                return FileSize.TOO_BIG;
            } else if (warningSize > 0 && fileSize > warningSize) {
                return FileSize.BIG;
            }
        }

        return FileSize.ALLOWED;
    }

    /**
     * Displays a dialog to warn the user about the unavailable storage space
     *
     * @param fileTransferInfo file transfer for which the dialog is about
     */
    public static void showNoSpaceAvailableDialog(final FileTransferInfo fileTransferInfo) {
        // Checks by dialog id, both visible and queued, so repeated calls show only one dialog.
        // The id must match the dialogId set below.
        boolean dialogAlreadyExist = (DialogManager.isDialogVisible("No space available") || DialogManager.isDialogInQueue("No space available"));

        if (!dialogAlreadyExist) {
            DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
                    .dialogId("No space available")
                    .title(WmcApplication.getContext().getString(R.string.dialog_filetransfer_low_storage_space_title))
                    .icon(BaseActivity.getAttributeId(R.attr.customDialogShareIcon))
                    .message(WmcApplication.getContext().getString(R.string.dialog_filetransfer_low_storage_space_description))
                    .persistent(true)
                    .addButton(WmcApplication.getContext().getString(R.string.dialog_retry), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment fragment) {
                            // The dialog is dismissed before anything else, whatever happens to
                            // the transfer.
                            DialogManager.dismissDialog(fragment);

                            // With a null transfer, both buttons only dismiss the dialog.
                            if (fileTransferInfo != null) {
                                // Space is checked again when retry is pressed. If there is still
                                // too little, the transfer is rejected instead of prompting again.
                                if (hasEnoughSpace(fileTransferInfo) == true) {
                                    FileTransferAPI.acceptFileTransfer(fileTransferInfo.getId(), fileTransferInfo.getFilePath());
                                } else {
                                    FileTransferAPI.rejectFileTransfer(fileTransferInfo.getId());
                                }
                            }
                        }
                    })
                    .addButton(WmcApplication.getContext().getString(R.string.dialog_cancel), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment fragment) {
                            DialogManager.dismissDialog(fragment);

                            if (fileTransferInfo != null) {
                                FileTransferAPI.rejectFileTransfer(fileTransferInfo.getId());
                            }
                        }
                    })
                    .build();
            DialogManager.createDialog(params);
        }
    }
}
