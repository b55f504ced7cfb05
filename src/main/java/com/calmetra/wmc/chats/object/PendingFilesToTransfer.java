package com.calmetra.wmc.chats.object;

import android.os.Parcel;
import android.os.Parcelable;

import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.chats.controllers.FileTransferController;

/**
 * Class that will contain all the important fields and methods to be saved and recovered when it comes to transfering pending files
 *
 */
public class PendingFilesToTransfer implements Parcelable
{
    private String mPendingFilePathToTransfer = null;
    private FileTransferController.ViewWrapper mResizeView = null;

    /**
     * Method responsible for creating instances of PendingFilesToTransfer
     *
     * @param pendingFilesToTransfer Pending files to transfer
     */
    public PendingFilesToTransfer(String pendingFilesToTransfer, FileTransferController.ViewWrapper view)
    {
        mPendingFilePathToTransfer = pendingFilesToTransfer;
        mResizeView = view;
    }

    /**
     * Method responsible for converting Parcel data into PendingFilesToTransfer java object
     *
     * @param in A Parcel object
     */
    private PendingFilesToTransfer(Parcel in)
    {
        // Reads must follow the order writeToParcel writes: path, view ordinal, then estimated
        // size. Changing one side alone shifts every later field.
        mPendingFilePathToTransfer = in.readString();
        // The ordinal follows FileStorePath.View declaration order, so reordering that enum
        // changes which view a parcel restores to.
        int viewOrdinal = in.readInt();
        long estimatedSize = in.readLong();
        // A negative ordinal marks a missing resize view
        mResizeView = viewOrdinal < 0 ? null
                : new FileTransferController.ViewWrapper(FileStorePath.View.values()[viewOrdinal], estimatedSize);
    }

    /**
     * Method responsible for returning the pending files that user was trying to send
     *
     * @return path of pending files
     */
    public String getPendingFilesToTransfer()
    {
        return mPendingFilePathToTransfer;
    }

    /**
     * Method responsible for returning the view size of pending files to transfer
     *
     * @return resize view of pending files
     */
    public FileTransferController.ViewWrapper getResizeView()
    {
        return mResizeView;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(mPendingFilePathToTransfer);
        // -1 stands for "no resize view". The reading constructor treats any negative ordinal as
        // null.
        dest.writeInt((mResizeView == null) ? -1 : mResizeView.view.ordinal());
        // The size is written even when there is no view, so the reader always finds a long after
        // the int. In that case the -1 is ignored.
        dest.writeLong((mResizeView == null) ? -1 : mResizeView.estimatedSize);
    }

    /**
     * Converts data into organize object structures
     */
    public static final Parcelable.Creator<PendingFilesToTransfer> CREATOR = new Parcelable.Creator<PendingFilesToTransfer>()
    {
        @Override
        public PendingFilesToTransfer createFromParcel(Parcel source)
        {
            // Convert parcel object to PendingFilesToTransfer class
            return new PendingFilesToTransfer(source);
        }

        @Override
        public PendingFilesToTransfer[] newArray(int size)
        {
            // Return empty array of PendingFilesToTransfer
            return new PendingFilesToTransfer[size];
        }
    };

}
