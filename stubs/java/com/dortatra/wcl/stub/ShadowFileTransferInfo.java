/*
 * Holds each FileTransferInfo's values as public fields on its Robolectric shadow, which of()
 * extracts so callers can fill them and which the getters read back; the three date getters return
 * a fresh Date copy rather than the stored object. jniCtor gives each new instance the next value
 * of one counter shared by all instances (1, 2, 3 and so on), and jniDtor does nothing.
 */
package com.dortatra.wcl.stub;

import android.util.Pair;

import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.filestore.FileStorePath;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Engine stand-in: Robolectric shadow for the natives of FileTransferInfo. Each transfer's values
 * live in its shadow; the engine's file transfer stand-in (FileTransferAPI) fills them through
 * {@link #of(FileTransferInfo)}.
 */
@Implements(FileTransferInfo.class)
public class ShadowFileTransferInfo {

    private static final AtomicLong sPointers = new AtomicLong();

    public int id;
    public boolean incoming;
    public Map<URI, Pair<FileTransferInfo.State, Date>> participantStates = new HashMap<URI, Pair<FileTransferInfo.State, Date>>();
    public int specialFlags;
    public FileTransferInfo.ServiceType serviceType = FileTransferInfo.ServiceType.FT_SERVICETYPE_FILE_TRANSFER;
    public MediaType fileType;
    public FileTransferInfo.Tech tech = FileTransferInfo.Tech.FT_TECH_MSRP;
    public long progressTotalSteps;
    public long progressFinishedSteps;
    public String networkId = "";
    public FileTransferInfo.State state = FileTransferInfo.State.FT_STATE_IDLE;
    public int stateReason;
    public long transferredSize;
    public long fileSize;
    public String handlerData = "";
    public long historyOrder;
    public URI from;
    public URI peer;
    public String fileName = "";
    public FileStorePath filePath;
    public String metaData = "";
    public FileStorePath thumbnailPath;
    public long thumbnailSize;
    public MediaType thumbnailType;
    public Date timestamp = new Date();
    public Date stateTimestamp = new Date();
    public Date historyTimestamp = new Date();
    public int filters;
    public int bundleId;
    public int bundlePosition;
    public boolean spam;
    public FileTransferInfo.PartialDeliverState deliverPartialState = FileTransferInfo.PartialDeliverState.NONE;
    public FileTransferInfo.PartialDisplayState displayPartialState = FileTransferInfo.PartialDisplayState.NONE;
    public boolean displayed;
    public FileTransferInfo.TimeoutState timeoutState = FileTransferInfo.TimeoutState.FT_TIMEOUT_STATE_NONE;

    /** The values of info (its shadow). */
    public static ShadowFileTransferInfo of(FileTransferInfo info) {
        return Shadow.extract(info);
    }

    @Implementation
    protected long jniCtor() {
        return sPointers.incrementAndGet();
    }

    @Implementation
    protected void jniDtor(long pointer) {
    }

    @Implementation
    public void setTransferredSize(long size) {
        transferredSize = size;
    }

    @Implementation
    public void setFileSize(long size) {
        fileSize = size;
    }

    @Implementation
    public int getId() {
        return id;
    }

    @Implementation
    public boolean isIncoming() {
        return incoming;
    }

    @Implementation
    public Map<URI, Pair<FileTransferInfo.State, Date>> getParticipantStates() {
        return participantStates;
    }

    @Implementation
    public int getSpecialFlags() {
        return specialFlags;
    }

    @Implementation
    public FileTransferInfo.ServiceType getServiceType() {
        return serviceType;
    }

    @Implementation
    public MediaType getFileType() {
        return fileType;
    }

    @Implementation
    public FileTransferInfo.Tech getTech() {
        return tech;
    }

    @Implementation
    public long getProgressTotalSteps() {
        return progressTotalSteps;
    }

    @Implementation
    public long getProgressFinishedSteps() {
        return progressFinishedSteps;
    }

    @Implementation
    public String getNetworkId() {
        return networkId;
    }

    @Implementation
    public FileTransferInfo.State getState() {
        return state;
    }

    @Implementation
    public int getStateReason() {
        return stateReason;
    }

    @Implementation
    public long getTransferredSize() {
        return transferredSize;
    }

    @Implementation
    public long getFileSize() {
        return fileSize;
    }

    @Implementation
    public String getHandlerData() {
        return handlerData;
    }

    @Implementation
    public long getHistoryOrder() {
        return historyOrder;
    }

    @Implementation
    public URI getFrom() {
        return from;
    }

    @Implementation
    public URI getPeer() {
        return peer;
    }

    @Implementation
    public String getFileName() {
        return fileName;
    }

    @Implementation
    public FileStorePath getFilePath() {
        return filePath;
    }

    @Implementation
    public String getMetaData() {
        return metaData;
    }

    @Implementation
    public FileStorePath getThumbnailPath() {
        return thumbnailPath;
    }

    @Implementation
    public long getThumbnailSize() {
        return thumbnailSize;
    }

    @Implementation
    public MediaType getThumbnailType() {
        return thumbnailType;
    }

    @Implementation
    public Date getTimestamp() {
        return timestamp == null ? null : new Date(timestamp.getTime());
    }

    @Implementation
    public Date getStateTimestamp() {
        return stateTimestamp == null ? null : new Date(stateTimestamp.getTime());
    }

    @Implementation
    public Date getHistoryTimestamp() {
        return historyTimestamp == null ? null : new Date(historyTimestamp.getTime());
    }

    @Implementation
    public int getFilters() {
        return filters;
    }

    @Implementation
    public int getBundleId() {
        return bundleId;
    }

    @Implementation
    public int getBundlePosition() {
        return bundlePosition;
    }

    @Implementation
    public boolean isSpam() {
        return spam;
    }

    @Implementation
    public FileTransferInfo.PartialDeliverState getDeliverPartialState() {
        return deliverPartialState;
    }

    @Implementation
    public FileTransferInfo.PartialDisplayState getDisplayPartialState() {
        return displayPartialState;
    }

    @Implementation
    public boolean isDisplayed() {
        return displayed;
    }

    @Implementation
    public FileTransferInfo.TimeoutState getTimeoutState() {
        return timeoutState;
    }
}
