package com.calmetra.wmc.contentshare;

import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.contentshare.entities.ContentShare;

import java.util.List;

/**
 * Interface of the ContentShareManager.
 * <p/>
 * The instance of the actual ContentShareManager is retrieved through
 * the static method of ContentShareManager abstract class.
 */
public interface IContentShareManager {

    /**
     * Start an image share to a recipient
     * If any configuration does not allow the start of the image share, the behavior is undefined
     * (the image share may be sent or rejected by the server)
     *
     * @param to        recipient of the image share
     * @param localPath local path to the image to be sent
     */
    void startImageShare(final URI to, final FileStorePath localPath);

    /**
     * Start a video share to a recipient
     * If any configuration does not allow the start of the video share, the behavior is undefined
     * (the video share may be sent or rejected by the server)
     *
     * @param to recipient of the video share
     */
    void startVideoShare(final URI to);

    /**
     * Accepts a content share.
     *
     * @param contentShare the content share to accept
     */
    void acceptContentShare(ContentShare<?> contentShare);

    /**
     * Rejects a content share.
     *
     * @param contentShare the content share to reject
     */
    void rejectContentShare(ContentShare<?> contentShare);

    /**
     * Terminates a content share.
     *
     * @param contentShare the content share to terminate
     */
    void terminateContentShare(ContentShare<?> contentShare);

    /**
     * Terminates the content shares that match the specified filter asynchronously.
     *
     * @param contentShareFilter the filter to search for the content shares to be terminated. If
     *                           null, terminates all the pending content shares.
     * @return <code>true</code> if any content share was found, <code>false</code> otherwise
     */
    boolean terminateContentShares(ContentShareFilter contentShareFilter);


    /**
     * Terminates the content shares that match the specified filter asynchronously.
     *
     * @param contentShareFilter the filter to search for the content shares to be terminated. If
     *                           null, terminates all the pending content shares.
     * @param callback           The callback that should be called when all the content shares have
     *                           terminated.
     * @return <code>true</code> if any content share was found, <code>false</code> otherwise. If
     * <code>false</code>, the callback will not be called
     */
    boolean terminateContentShares(final ContentShareFilter contentShareFilter, final ContentShareManager.IContentSharesTerminatedCallback callback);

    /**
     * Gets a list of content sharings based on a filter.
     *
     * @param filter the content share filter, null to retrieve all
     * @return a List of all content sharings that match the filter
     */
    List<ContentShare<?>> getContentShares(ContentShareFilter filter);

    /**
     * Gets the progress data for an image sharing.
     *
     * @param localId the content share local id
     * @return the image transfer progress, if any. Null if no progress was found.
     */
    ContentShareManager.ImageShareProgress getImageShareProgress(final int localId);

    /**
     * Subscribes to a peer that will be notified of image transfer progress updates for the content
     * shares.
     *
     * @param peer     the peer
     * @param listener the listener
     */
    void subscribeImageShareProgressUpdatedEvents(final URI peer, final ContentShareManager.IImageShareProgressListener listener);

    /**
     * Unsubscribes to a peer that will stop to be notified of image transfer progress updates for
     * the content shares.
     *
     * @param listener the listener
     */
    void unsubscribeImageShareProgressUpdatedEvents(ContentShareManager.IImageShareProgressListener listener);

    /**
     * Subscribes to a peers that will be notified of content share state changes.
     *
     * @param peer     the peer
     * @param listener the listener
     */
    void subscribeContentShareStateChangedEvents(URI peer, ContentShareManager.IContentShareStateListener listener);

    /**
     * Unsubscribes to a peer that will stop to be notified of content share state changes.
     *
     * @param listener the listener
     */
    void unsubscribeContentShareStateChangedEvents(ContentShareManager.IContentShareStateListener listener);
}
