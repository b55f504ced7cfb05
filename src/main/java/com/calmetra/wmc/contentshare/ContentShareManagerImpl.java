/*
 * Tracks the image and video shares reported by the platform share APIs, caches image transfer
 * progress, and passes events on to listeners registered per peer URI. The constructor subscribes
 * this instance to share and call events. Each state event updates the live share list, raises or
 * cancels a notification, then tells that peer's state listeners. Callers query shares through a
 * ContentShareFilter and accept, reject or terminate them by id. Termination with a callback
 * completes either at once, for image shares that have already finished, or when a temporary
 * subscription sees the matching cancel or disconnect event. A call disconnect, or a successful
 * end to a video call-type change, terminates every share with that peer.
 */
package com.calmetra.wmc.contentshare;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.CallAPI;
import com.dortatra.wcl.CallDefinitions;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.ImageShareAPI;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;
import com.dortatra.wcl.VideoShare;
import com.dortatra.wcl.VideoShareAPI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.sdk.platform.video.VideoCaptureAPI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.calls.utils.CallUtils;
import com.calmetra.wmc.contentshare.ContentShareManager.IContentShareStateListener;
import com.calmetra.wmc.contentshare.ContentShareManager.IContentShareTerminatedCallback;
import com.calmetra.wmc.contentshare.ContentShareManager.IContentSharesTerminatedCallback;
import com.calmetra.wmc.contentshare.ContentShareManager.IImageShareProgressListener;
import com.calmetra.wmc.contentshare.ContentShareManager.ImageShareProgress;
import com.calmetra.wmc.contentshare.entities.ContentShare;
import com.calmetra.wmc.contentshare.entities.ImageShare;
import com.calmetra.wmc.filetransfer.FileTransferManager;
import com.calmetra.wmc.utils.BitmapUtils;
import com.calmetra.wmc.utils.ObjectPrinter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves as both the IContentShareManager used by callers and the event sink for the share and
 * call APIs, so all of its state is reached from platform callback threads as well as from
 * callers.
 */
public class ContentShareManagerImpl
        implements CallAPI.CallStateEventCallback,
        CallAPI.ModifyCallTypeStateEventCallback,
        ImageShareAPI.EventImageShareProgressCallback,
        ImageShareAPI.EventImageShareStateChangedCallback,
        VideoShareAPI.EventVideoShareStateChangedCallback,
        IContentShareManager {

    /**
     * Live shares, newest first. Its add replaces an equal entry in place, so each share appears
     * at most once and always holds its latest reported state.
     */
    private ContentSharesList mContentShares = new ContentSharesList();

    /**
     * Latest progress for each image share, filled by progress events. An entry is removed once
     * the transfer finishes or ends, so a missing entry can mean either "no progress yet" or "no
     * longer transferring".
     */
    private Map<ImageShare, ImageShareProgress> mImageShareProgress = new ConcurrentHashMap<>();

    /**
     * Per-peer state listeners. Each list is a CopyOnWriteArrayList, so event dispatch iterates a
     * snapshot while subscribe or unsubscribe change the list from other threads.
     */
    private Map<URI, List<IContentShareStateListener>> mContentShareStateListeners =
            new ConcurrentHashMap<>();

    /**
     * Per-peer image progress listeners, kept the same way as the state listeners above.
     */
    private Map<URI, List<IImageShareProgressListener>> mImageShareProgressListeners =
            new ConcurrentHashMap<>();

    /**
     * Registers the five event callbacks once at construction, so events can reach this instance
     * as soon as it exists. The class itself never unsubscribes these.
     */
    public ContentShareManagerImpl() {
        VideoShareAPI.subscribeEventVideoShareStateChanged(this);
        ImageShareAPI.subscribeImageShareStateChangedEvent(this);
        ImageShareAPI.subscribeImageShareProgressEvent(this);
        CallAPI.subscribeCallStateEvent(this);
        CallAPI.subscribeModifyCallTypeStateEvent(this);
    }

    @Override
    public List<ContentShare<?>> getContentShares(ContentShareFilter filter) {
        ReportManagerAPI.debug("ContentShareManager", "getContentShares. filter=" + filter);

        final List<ContentShare<?>> contentShares;
        if (filter == null) {
            contentShares = new ArrayList<>(mContentShares);
        } else {
            contentShares = new ArrayList<>();
            for (ContentShare<?> contentShare : mContentShares) {
                // For incoming, 0 means "any", 1 means "incoming only" and any other value means
                // "outgoing only". For example, with incoming=2 and an incoming share, (2 == 1) is
                // false, which differs from true, so the share is skipped. Empty id sets place no
                // restriction. Peers are compared through URIUtils.compare rather than equals.
                if ((filter.getIncoming() != 0 && (filter.getIncoming() == 1) != contentShare.isIncoming()) ||
                        (filter.getType() != null && filter.getType() != contentShare.getType()) ||
                        (filter.getPeer() != null && !URIUtils.compare(contentShare.getPeer(), filter.getPeer())) ||
                        (!filter.getIds().isEmpty() && !filter.getIds().contains(contentShare.getId())) ||
                        (!filter.getIdsToExclude().isEmpty() && filter.getIdsToExclude().contains(contentShare.getId()))) {
                    continue;
                }
                contentShares.add(contentShare);
            }
        }

        return contentShares;
    }

    @Override
    public void acceptContentShare(ContentShare<?> contentShare) {
        ReportManagerAPI.debug("ContentShareManager", "acceptContentShare. contentShare=" + contentShare);

        // Sends the accept to the API matching the share type, using the share id. State changes
        // then arrive through the event callbacks below. Other types are only logged.
        switch (contentShare.getType()) {
            case IMAGE_SHARE:
                ImageShareAPI.acceptImageShare(contentShare.getId());
                break;
            case VIDEO_SHARE:
                VideoShareAPI.acceptVideoShare(contentShare.getId());
                break;
            default:
                ReportManagerAPI.warn("ContentShareManager", "Unexpected type: " + contentShare.getType());
                break;
        }
    }

    @Override
    public void rejectContentShare(ContentShare<?> contentShare) {
        // Same dispatch as accept, but rejecting. Any list update comes from the resulting state
        // events, not from this method.
        ReportManagerAPI.debug("ContentShareManager", "rejectImageShare. contentShare=" + contentShare);

        switch (contentShare.getType()) {
            case IMAGE_SHARE:
                ImageShareAPI.rejectImageShare(contentShare.getId());
                break;
            case VIDEO_SHARE:
                VideoShareAPI.rejectVideoShare(contentShare.getId());
                break;
            default:
                ReportManagerAPI.warn("ContentShareManager", "Unexpected type: " + contentShare.getType());
                break;
        }
    }

    @Override
    public void terminateContentShare(ContentShare<?> contentShare) {
        // Terminates with no completion callback. Any listener notifications still come from the
        // state events.
        terminateContentShare(contentShare, null);
    }

    /**
     * Image shares already delivered, displayed or transferred are removed locally without calling
     * the API. Every other image share, and all video shares, are terminated through the API. If a
     * callback is given, it is completed by a one-shot event subscription.
     */
    public void terminateContentShare(final ContentShare<?> contentShare,
                                      final IContentShareTerminatedCallback callback) {
        ReportManagerAPI.debug("ContentShareManager", "terminateContentShare. contentShare=" + contentShare);

        switch (contentShare.getType()) {
            case IMAGE_SHARE:
                // The cast relies on getType() having returned IMAGE_SHARE, which pairs the type
                // with the ImageShare entity.
                final ImageShare imageShare = (ImageShare) contentShare;
                switch (imageShare.getObject().getState()) {
                    case FT_STATE_DELIVERED:
                    case FT_STATE_DISPLAYED:
                    case FT_STATE_TRANSFERRED:
                        // A finished share stays in the list after its final state event, so this
                        // is the only place it is dropped. Its cached progress is cleared along
                        // with it.
                        mContentShares.remove(imageShare);
                        mImageShareProgress.remove(imageShare);

                        // The callback and the peer listeners run on a new thread, so this method
                        // returns before they fire. These listeners get onImageShareTerminated,
                        // not a state change.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onContentShareTerminated(imageShare);
                                }

                                List<IContentShareStateListener> listeners = mContentShareStateListeners
                                        .get(imageShare.getPeer());
                                if (listeners != null) {
                                    for (IContentShareStateListener listener : listeners) {
                                        listener.onImageShareTerminated(imageShare);
                                    }
                                }
                            }
                        }).start();
                        break;
                    default:
                        // Without a callback, nothing waits for the cancel event. The API call
                        // below is the only action taken.
                        if (callback != null) {
                            // The listener is subscribed before terminateImageShare is called, so
                            // a cancel event raised during or right after that call is not missed.
                            ImageShareAPI.subscribeImageShareStateChangedEvent(new ImageShareAPI.EventImageShareStateChangedCallback() {
                                @Override
                                public void onEventImageShareStateChanged(final FileTransferInfo eventFileTransferInfo) {
                                    final ImageShare eventImageShare = new ImageShare(eventFileTransferInfo);
                                    // Only FT_STATE_CANCELLED_LOCALLY for a share equal to the one
                                    // being terminated completes the wait. Events for other
                                    // shares, and other states, pass through untouched.
                                    if (eventImageShare.equals(contentShare) &&
                                            eventImageShare.getObject().getState() == FileTransferInfo.State.FT_STATE_CANCELLED_LOCALLY) {
                                        // Captures the anonymous listener itself, so the Runnable
                                        // can unsubscribe exactly this instance.
                                        final ImageShareAPI.EventImageShareStateChangedCallback subscribedCallback = this;

                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Unsubscribing happens on a separate thread,
                                                // outside the API's event dispatch, and always
                                                // before the callback runs.
                                                ImageShareAPI.unsubscribeImageShareStateChangedEvent(subscribedCallback);

                                                // Hands back the share object passed in, not the one
                                                // built from the event.
                                                callback.onContentShareTerminated(imageShare);
                                            }
                                        }).start();
                                    }
                                }
                            });
                        }

                        // Requests termination by id. Its outcome arrives later as a state event,
                        // both here and in onEventImageShareStateChanged.
                        ImageShareAPI.terminateImageShare(contentShare.getId());
                        break;
                }
                break;
            case VIDEO_SHARE:
                if (callback != null) {
                    // Same one-shot pattern as for image shares. Here the wait ends on a matching
                    // share reaching Call.State.STATE_DISCONNECTED.
                    VideoShareAPI.subscribeEventVideoShareStateChanged(new VideoShareAPI.EventVideoShareStateChangedCallback() {
                        @Override
                        public void onVideoShareStateChanged(final VideoShare eventFileTransferInfo) {
                            final com.calmetra.wmc.contentshare.entities.VideoShare eventVideoShare = new com.calmetra.wmc.contentshare.entities.VideoShare(eventFileTransferInfo);
                            if (eventVideoShare.equals(contentShare) &&
                                    eventVideoShare.getObject().getState() == Call.State.STATE_DISCONNECTED) {

                                final VideoShareAPI.EventVideoShareStateChangedCallback subscribedCallback = this;

                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        VideoShareAPI.unsubscribeEventVideoShareStateChanged(subscribedCallback);

                                        // Unlike the image path, the callback receives the share
                                        // built from the disconnect event, carrying its final
                                        // state.
                                        callback.onContentShareTerminated(eventVideoShare);
                                    }
                                }).start();
                            }
                        }
                    });
                }

                // The video terminate request is always sent, whether or not a callback was
                // registered.
                VideoShareAPI.terminateVideoShare(contentShare.getId());
                break;
            default:
                ReportManagerAPI.warn("ContentShareManager", "Unexpected type: " + contentShare.getType());
                break;
        }
    }

    @Override
    public boolean terminateContentShares(ContentShareFilter filter) {
        // Bulk termination with no aggregate callback.
        return terminateContentShares(filter, null);
    }

    @Override
    public boolean terminateContentShares(ContentShareFilter filter,
                                          final IContentSharesTerminatedCallback callback) {
        ReportManagerAPI.debug("ContentShareManager", "terminateContentShares. filter=" + filter + "; callback="
                + callback);

        final List<ContentShare<?>> contentShares = getContentShares(filter);
        ReportManagerAPI.debug("ContentShareManager", "terminateContentShares. Number of content shares found: " +
                contentShares.size());
        if (contentShares.isEmpty()) {
            return false;
        }

        // Each share gets its own wrapper callback. A wrapper removes itself when its share ends,
        // and the caller's callback fires once every share has ended. The list is copy-on-write
        // because wrappers remove themselves from other threads.
        final List<IContentShareTerminatedCallback> missingCallbacks = new CopyOnWriteArrayList<>();
        // The counter is set to the full count before any termination starts. A finished image
        // share reports on a new thread almost at once, and must not reach zero early.
        final AtomicInteger remainingShares = new AtomicInteger(contentShares.size());
        for (ContentShare<?> contentShare : contentShares) {
            if (callback == null) {
                terminateContentShare(contentShare);
            } else {
                IContentShareTerminatedCallback thisCallback = new IContentShareTerminatedCallback() {
                    @Override
                    public void onContentShareTerminated(ContentShare<?> contentShare) {
                        // remove succeeds only the first time a given wrapper fires, so a repeated
                        // call cannot decrement twice. For example, with 3 shares the counter goes
                        // 3→2→1→0, and only the third distinct wrapper calls
                        // onContentSharesTerminated.
                        if (missingCallbacks.remove(this) && remainingShares.decrementAndGet() == 0) {
                            callback.onContentSharesTerminated();
                        }
                    }
                };

                // Added before terminateContentShare, so the wrapper is already in the list if its
                // termination reports straight away.
                missingCallbacks.add(thisCallback);
                terminateContentShare(contentShare, thisCallback);
            }
        }

        return true;
    }

    @Override
    public ImageShareProgress getImageShareProgress(int id) {
        ReportManagerAPI.debug("ContentShareManager", "getImageShareProgress. id=" + id);

        ContentShareFilter filter = new ContentShareFilter()
                .addId(id)
                .setType(ContentShare.Type.IMAGE_SHARE);

        List<ContentShare<?>> imageShares = getContentShares(filter);
        ImageShareProgress imageShareProgress;
        if (imageShares.isEmpty()) {
            ReportManagerAPI.warn("ContentShareManager", "getImageShareProgress. Invalid image share ID");
            imageShareProgress = null;
        } else {
            // Takes the first match. At most one tracked share is equal to a given share, because
            // ContentSharesList.add replaces equal entries.
            imageShareProgress = mImageShareProgress.get(imageShares.get(0));
        }

        return imageShareProgress;
    }

    @Override
    public void startImageShare(URI peer, FileStorePath imageFile) {
        ReportManagerAPI.debug("ContentShareManager", "startImageShare. peer=" + peer + "; imageFile=" + imageFile);

        int maxPreviewSize = FileTransferManager.getInstance().getFileTransferThumbnailSize(WmcApplication.getContext());

        FileStorePath thumbnailPath = BitmapUtils.createThumbnail(FileStore.fullpath(imageFile), maxPreviewSize);
        FileStorePath preparedThumbnailPath = BitmapUtils.prepareFileTransferThumbnail(thumbnailPath);

        ImageShareAPI.startImageShare(peer, imageFile, preparedThumbnailPath);
    }

    @Override
    public void startVideoShare(URI peer) {
        ReportManagerAPI.debug("ContentShareManager", "startVideoShare. peer=" + peer);

        VideoShareAPI.startVideoShare(new VideoShareAPI.MakeVideoShareCallback() {
            @Override
            public void onMakeVideoShare(boolean success) {
            }
        }, peer);
    }

    @Override
    public void subscribeContentShareStateChangedEvents(URI peer, IContentShareStateListener listener) {
        ReportManagerAPI.debug("ContentShareManager", "subscribeContentShareStateChangedEvents. peer=" + peer +
                "; listener=" + listener);

        if (peer == null) {
            ReportManagerAPI.debug("ContentShareManager", "subscribeContentShareStateChangedEvents. Invalid peer");
            return;
        }

        // A peer with no entry gets a fresh list. Such an entry can also be absent because
        // unsubscribe removed it once it became empty.
        if (!mContentShareStateListeners.containsKey(peer)) {
            mContentShareStateListeners.put(peer, new CopyOnWriteArrayList<IContentShareStateListener>());
        } else if (mContentShareStateListeners.get(peer) == null) {
            ReportManagerAPI.warn("ContentShareManager", "subscribeContentShareStateChangedEvents. Discarded null listener");
            return;
        } else if (mContentShareStateListeners.get(peer).contains(listener)) {
            ReportManagerAPI.warn("ContentShareManager", "subscribeContentShareStateChangedEvents. Discarded a duplicate subscriber");
            return;
        }

        mContentShareStateListeners.get(peer).add(listener);
    }

    @Override
    public void unsubscribeContentShareStateChangedEvents(IContentShareStateListener listener) {
        ReportManagerAPI.debug("ContentShareManager", "unsubscribeContentShareStateChangedEvents. listener=" +
                listener);

        Collection<List<IContentShareStateListener>> values = mContentShareStateListeners.values();
        for (List<IContentShareStateListener> listeners : values) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }

        // A ConcurrentHashMap key-set iterator supports remove, so entries can be pruned during
        // iteration without a ConcurrentModificationException.
        Iterator<URI> peersIterator = mContentShareStateListeners.keySet().iterator();
        while (peersIterator.hasNext()) {
            URI peer = peersIterator.next();
            List<IContentShareStateListener> listeners = mContentShareStateListeners.get(peer);
            if (listeners != null && listeners.isEmpty()) {
                peersIterator.remove();
            }
        }
    }

    @Override
    public void subscribeImageShareProgressUpdatedEvents(URI peer, IImageShareProgressListener listener) {
        ReportManagerAPI.debug("ContentShareManager", "subscribeImageShareProgressUpdatedEvents. listener=" +
                listener);

        if (peer == null) {
            ReportManagerAPI.debug("ContentShareManager", "subscribeContentShareStateChangedEvents. Invalid peer");
            return;
        }

        if (!mImageShareProgressListeners.containsKey(peer)) {
            mImageShareProgressListeners.put(peer, new CopyOnWriteArrayList<IImageShareProgressListener>());
        } else if (mImageShareProgressListeners.get(peer).contains(listener)) {
            ReportManagerAPI.warn("ContentShareManager", "subscribeImageShareProgressUpdatedEvents. Discarded a duplicate subscriber");
            return;
        }

        mImageShareProgressListeners.get(peer).add(listener);
    }

    @Override
    public void unsubscribeImageShareProgressUpdatedEvents(IImageShareProgressListener listener) {
        ReportManagerAPI.debug("ContentShareManager", "unsubscribeImageShareProgressUpdatedEvents. listener=" +
                listener);

        Collection<List<IImageShareProgressListener>> values = mImageShareProgressListeners.values();
        for (List<IImageShareProgressListener> listeners : values) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }

        Iterator<URI> peersIterator = mImageShareProgressListeners.keySet().iterator();
        while (peersIterator.hasNext()) {
            URI peer = peersIterator.next();
            List<IImageShareProgressListener> listeners = mImageShareProgressListeners.get(peer);
            if (listeners != null && listeners.isEmpty()) {
                peersIterator.remove();
            }
        }
    }

    /**
     * Called when a file transfer state changes.
     *
     * @param pFileTransferInfo a holder of the file transfer data
     */
    @Override
    public void onEventImageShareStateChanged(FileTransferInfo pFileTransferInfo) {
        ReportManagerAPI.debug("ContentShareManager", "onEventImageShareStateChanged. fileTransferInfo=" +
                ObjectPrinter.toString(pFileTransferInfo));

        ImageShare imageShare = new ImageShare(pFileTransferInfo);

        // Equality locates the tracked share despite its state differing. For example, if a share
        // is tracked at FT_STATE_TRANSFERRING and TRANSFERRING arrives again, the event is dropped
        // and no listener is called.
        if (mContentShares.contains(imageShare)) {
            int index = mContentShares.indexOf(imageShare);
            ImageShare currentImageShare = (ImageShare) mContentShares.get(index);

            if (currentImageShare.getObject().getState() == imageShare.getObject().getState()) {
                ReportManagerAPI.warn("ContentShareManager", "Dropping duplicate image share state: " +
                        imageShare.getObject().getState());
                return;
            }
        }

        switch (imageShare.getObject().getState()) {
            case FT_STATE_IDLE:
                // Add the new content share
                mContentShares.add(imageShare);

                ContentShareNotificationsProvider.cancelContentShareNotification(imageShare.getPeer());
                break;
            case FT_STATE_CONNECTING:
                mContentShares.add(imageShare);

                ContentShareNotificationsProvider.cancelContentShareNotification(imageShare.getPeer());
                break;
            case FT_STATE_PENDING_ACCEPT:
                mContentShares.add(imageShare);

                // Only the pending-accept state raises an image notification. Every other handled
                // state cancels the peer's content share notification.
                ContentShareNotificationsProvider.createImageShareNotification(imageShare);
                break;
            case FT_STATE_TRANSFER_QUEUE:
            case FT_STATE_TRANSFERRING:
                mContentShares.add(imageShare);

                ContentShareNotificationsProvider.cancelContentShareNotification(imageShare.getPeer());
                break;
            case FT_STATE_DELIVERED:
            case FT_STATE_DISPLAYED:
            case FT_STATE_TRANSFERRED:
                // Finished shares stay listed, now in their final state, until
                // terminateContentShare removes them. Only their progress entry is cleared here.
                mContentShares.add(imageShare);
                mImageShareProgress.remove(imageShare);

                ContentShareNotificationsProvider.cancelContentShareNotification(imageShare.getPeer());
                break;
            case FT_STATE_PENDING_RESUME:
            case FT_STATE_FAILED:
            case FT_STATE_CANCELLED_LOCALLY:
            case FT_STATE_CANCELLED_REMOTELY:
            case FT_STATE_EXPIRED:
                // Remove the content share
                mContentShares.remove(imageShare);
                mImageShareProgress.remove(imageShare);

                ContentShareNotificationsProvider.cancelContentShareNotification(imageShare.getPeer());
                break;
            default:
                // For an unhandled state the notification is cancelled, and the early return means
                // state listeners are not told.
                ReportManagerAPI.warn("ContentShareManager", "Unexpected state: " + imageShare.getObject().getState());
                ContentShareNotificationsProvider.cancelContentShareNotification(imageShare.getPeer());

                return;
        }

        List<IContentShareStateListener> listeners = mContentShareStateListeners.get(imageShare.getPeer());
        if (listeners != null) {
            for (IContentShareStateListener listener : listeners) {
                listener.onContentShareStateChanged(imageShare);
            }
        }
    }

    @Override
    public void onEventImageShareProgress(int pId, long pTotal, long pTransferred) {
        ReportManagerAPI.debug("ContentShareManager", "onEventImageShareProgress. id=" + pId +
                "; transferred=" + pTransferred + "; total=" + pTotal);

        ContentShareFilter filter = new ContentShareFilter()
                .addId(pId)
                .setType(ContentShare.Type.IMAGE_SHARE);

        List<ContentShare<?>> imageShares = getContentShares(filter);
        if (imageShares.isEmpty()) {
            ReportManagerAPI.warn("ContentShareManager", "onEventImageShareProgress. Invalid image share");
        } else {
            ImageShare imageShare = (ImageShare) imageShares.get(0);

            ImageShareProgress imageShareProgress = new ImageShareProgress(pTransferred, pTotal);

            // Cache the image share progress
            mImageShareProgress.put(imageShare, imageShareProgress);

            // Notify the event
            List<IImageShareProgressListener> listeners = mImageShareProgressListeners.get(imageShare.getPeer());
            if (listeners != null) {
                for (IImageShareProgressListener listener : listeners) {
                    listener.onImageShareProgressUpdated(imageShare, imageShareProgress);
                }
            }
        }
    }

    @Override
    public void onVideoShareStateChanged(VideoShare videoShareData) {
        ReportManagerAPI.debug("ContentShareManager", "onVideoShareStateChanged. videoShareData=" +
                ObjectPrinter.toString(videoShareData));

        com.calmetra.wmc.contentshare.entities.VideoShare videoShare = new
                com.calmetra.wmc.contentshare.entities.VideoShare(videoShareData);

        if (mContentShares.contains(videoShare)) {
            int index = mContentShares.indexOf(videoShare);
            com.calmetra.wmc.contentshare.entities.VideoShare currentVideoShare =
                    (com.calmetra.wmc.contentshare.entities.VideoShare) mContentShares.get(index);

            if (currentVideoShare.getObject().getState() == videoShare.getObject().getState()) {
                ReportManagerAPI.warn("ContentShareManager", "Dropping duplicate video share state: " +
                        videoShare.getObject().getState());
                return;
            }
        }

        switch (videoShare.getObject().getState()) {
            case STATE_CALLING:
                // Add the new content share
                mContentShares.add(videoShare);

                break;
            case STATE_RINGING:
                // Add the new content share
                mContentShares.add(videoShare);

                if (videoShare.isIncoming()) {
                    // Only incoming ringing shares raise a notification. Outgoing ringing shares
                    // are just tracked.
                    ContentShareNotificationsProvider.createVideoShareNotification(videoShare);
                }
                break;
            case STATE_CONNECTING:
                mContentShares.add(videoShare);
                break;
            case STATE_CONNECTED:
                mContentShares.add(videoShare);

                if (videoShare.isIncoming()) {
                    ContentShareNotificationsProvider.cancelContentShareNotification(videoShare.getPeer());
                } else {
                    // The ongoing call is looked up by the share's peer URI. With no matching
                    // call, the flags are left alone.
                    WmcCall call = CallsManager.getInstance().getOngoingCalls().get(videoShare.getPeer());
                    // The flag guard means camera selection happens only when an outgoing share
                    // first connects. If there is no back camera, the current camera id is kept.
                    if (call != null && !call.isOnOutgoingVideoShare()) {
                        call.setIsOnOutgoingVideoShare(true);

                        if (VideoCaptureAPI.hasCamera(VideoCaptureAPI.CameraFacing.BackCamera)) {
                            call.setCameraId(VideoCaptureAPI.CameraFacing.BackCamera);
                        }
                    }
                }

                break;
            case STATE_DISCONNECTED:
            case STATE_NULL:
            case STATE_UNKNOWN:
                // Remove the content share
                mContentShares.remove(videoShare);

                if (videoShare.isIncoming()) {
                    ContentShareNotificationsProvider.cancelContentShareNotification(videoShare.getPeer());
                } else {
                    WmcCall call = CallsManager.getInstance().getOngoingCalls().get(videoShare.getPeer());
                    if (call != null) {
                        call.setIsOnOutgoingVideoShare(false);
                    }
                }

                break;
            default:
                ReportManagerAPI.warn("ContentShareManager", "Unexpected state: " + videoShare.getObject().getState());
                // As for images, an unhandled state cancels the notification and returns before
                // listeners are told.
                ContentShareNotificationsProvider.cancelContentShareNotification(videoShare.getPeer());

                return;
        }

        List<IContentShareStateListener> listeners = mContentShareStateListeners.get(videoShare.getPeer());
        if (listeners != null) {
            for (IContentShareStateListener listener : listeners) {
                listener.onContentShareStateChanged(videoShare);
            }
        }
    }

    @Override
    public void onCallStateEvent(Call call) {
        ReportManagerAPI.debug("ContentShareManager", "onCallStateEvent. call=" +
                ObjectPrinter.toString(call));

        switch (call.getState()) {
            case STATE_DISCONNECTED:
                ContentShareFilter filter = new ContentShareFilter()
                        .setPeer(call.getPeer());

                terminateContentShares(filter);
                break;
            default:
                break;
        }
    }

    @Override
    public void onModifyCallTypeStateEvent(Call call, CallDefinitions.CallType callType,
                                           CallDefinitions.ModifyCallTypeState state,
                                           CallDefinitions.ModifyCallTypeStateReason reason,
                                           boolean incoming) {
        ReportManagerAPI.debug("ContentShareManager", "onModifyCallTypeStateEvent. call=" +
                ObjectPrinter.toString(call) + "; callType=" + callType + "; state=" + state +
                "; reason=" + reason);

        if (state == CallDefinitions.ModifyCallTypeState.MODIFY_CALLTYPE_STATE_NULL &&
                reason == CallDefinitions.ModifyCallTypeStateReason.MODIFY_CALLTYPE_REASON_TERMINATED_SUCCESS &&
                CallUtils.isVideoCallType(callType)) {
            ContentShareFilter filter = new ContentShareFilter()
                    .setPeer(call.getPeer());

            terminateContentShares(filter);
        }
    }

    /**
     * Class used to save the list of content shares
     */
    private static class ContentSharesList extends CopyOnWriteArrayList<ContentShare<?>> {
        public ContentSharesList() {
        }

        @Override
        public synchronized boolean add(ContentShare<?> e) {
            if (contains(e)) {
                int index = indexOf(e);

                // remove(int) removes by position. Inserting back at the same index keeps the
                // share's place in the list.
                remove(index);
                super.add(index, e);
            } else {
                super.add(0, e);
            }

            return true;
        }
    }
}
