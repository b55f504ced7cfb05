package com.calmetra.wmc.chats.controllers;

import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.filetransfer.FileTransferValues;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Interface to return the results of image processing
 */
public interface ProcessingImageCallback {

    /**
     * Send the processing result
     * 
     * @param cropPaths List of {@link FileStorePath.View} to be cropped
     * @param resizeMode Resize mode
     * @param messages Ordered map of message wrappers
     * @param messagesToRemove List of message's ids that had errors
     */
    void finishedProcessing(List<FileStorePath.View> cropPaths, FileTransferValues.ResizeMode resizeMode,
            LinkedHashMap<String, List<FileTransferController.ViewWrapper>> messages, List<String> messagesToRemove);
}
