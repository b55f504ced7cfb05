package com.dortatra.wcl;

/**
 * Engine stand-in: the history entry of one file transfer (type 2, also in a group chat; 256
 * an image share, 512 a video share). Its id, peer, direction and times are those of the transfer.
 */
public class FileTransferEntry extends TemplatedEntry<FileTransferInfo> {

    public static final int TYPE = 2;

    public FileTransferEntry(FileTransferInfo info) {
        this(TYPE, info);
    }

    public FileTransferEntry(int type, FileTransferInfo info) {
        super(type, info.getPeer(), info.isIncoming(), info);
        setId(info.getId());
        setTimestamp(info.getTimestamp());
        setHistoryTimestamp(info.getHistoryTimestamp());
    }

    /** The file's name as the recent list shows it. */
    public String getTextPreview() {
        return getData().getFileName();
    }

    @Override
    public boolean isDisplayed() {
        return getData().isDisplayed();
    }
}
