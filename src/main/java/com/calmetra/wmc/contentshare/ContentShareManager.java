package com.calmetra.wmc.contentshare;

import com.calmetra.wmc.contentshare.entities.ContentShare;
import com.calmetra.wmc.contentshare.entities.ImageShare;

/**
 * This abstract class has the singleton getInstance that creates ContentShareManagerImpl instance.
 */
public abstract class ContentShareManager {

    /**
     * Progress data of an image share: bytes transferred and total bytes.
     */
    public static class ImageShareProgress {
        /**
         * Both values are byte counts. Example: transferred 512000 of total 1024000 is 50 percent.
         */
        public long transferred;
        public long total;

        public ImageShareProgress(long transferred, long total) {
            this.transferred = transferred;
            this.total = total;
        }
    }

    /**
     * Callback that is called when a content sharing is successfully terminated.
     */
    public static interface IContentShareTerminatedCallback {
        /**
         * Called when a content sharing is successfully terminated.
         *
         * @param contentShare the terminated content share
         */
        public void onContentShareTerminated(ContentShare<?> contentShare);
    }

    /**
     * Callback that is called when a list of content sharings is successfully terminated.
     */
    public static interface IContentSharesTerminatedCallback {
        /**
         * Called when the list of content sharings is successfully terminated.
         */
        public void onContentSharesTerminated();
    }

    /**
     * Listener used to subscribe to content share state changed events.
     */
    public static interface IContentShareStateListener {
        /**
         * Called when a content share state changes.
         * If the state is not terminated, all the states and results will be sent and not just the
         * final ones.
         *
         * @param contentShare the updated content share
         */
        public void onContentShareStateChanged(ContentShare<?> contentShare);

        /**
         * Called when an image transfer is terminated from all the content share states and
         * results.
         * The change in the content share state terminated will also trigger the
         * onContentShareStateChanged.
         *
         * @param imageShare the content share that was just terminated
         */
        public void onImageShareTerminated(final ImageShare imageShare);
    }

    /**
     * Listener used to subscribe to image transfer updates.
     */
    public static interface IImageShareProgressListener {
        /**
         * Called when an image transfer is updated.
         *
         * @param imageShare the image transfer
         * @param progress   the progress data
         */
        public void onImageShareProgressUpdated(ImageShare imageShare,
                                                ImageShareProgress progress);
    }

    /**
     * volatile makes the double-checked locking below publish a fully constructed instance to
     * other threads.
     */
    private static volatile IContentShareManager sInstance;

    /**
     * Gets the ContentShareManager reference.
     *
     * @return manager reference
     */
    public static IContentShareManager getInstance() {
        // The first check avoids locking once the instance exists. The second one, inside the
        // lock, stops two threads from each creating one.
        if (sInstance == null) {
            synchronized (ContentShareManager.class) {
                if (sInstance == null) {
                    sInstance = new ContentShareManagerImpl();
                }
            }
        }

        return sInstance;
    }
}
