package com.calmetra.wmc.storage.cache;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A bounded cache of entries on disk. Each entry has a key and a fixed number of values, each kept
 * in its own file ("key.index") in the cache directory. Entries are evicted least recently used
 * first once the total size passes the maximum. A value is written through an {@link Editor} into
 * a temporary file that replaces the old one only on {@link Editor#commit()}.
 */
public final class DiskLruCache implements Closeable {

    private static final String TMP_SUFFIX = ".tmp";

    private final File mDirectory;
    private final int mValueCount;
    private final long mMaxSize;
    private long mSize = 0;
    /**
     * Access ordered: the first entry is the least recently used.
     */
    private LinkedHashMap<String, Long> mEntries = new LinkedHashMap<String, Long>(0, 0.75f, true);
    private final List<String> mEditing = new ArrayList<String>();

    private DiskLruCache(File directory, int valueCount, long maxSize) {
        mDirectory = directory;
        mValueCount = valueCount;
        mMaxSize = maxSize;
    }

    /**
     * Opens the cache in directory, creating it if needed. Entries found there are kept, oldest
     * first.
     *
     * @param directory  a writable directory
     * @param appVersion the application's version (entries are kept whatever it is)
     * @param valueCount the number of values per entry, at least 1
     * @param maxSize    the maximum number of bytes this cache should use
     */
    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize)
            throws IOException {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize <= 0");
        }
        if (valueCount <= 0) {
            throw new IllegalArgumentException("valueCount <= 0");
        }
        directory.mkdirs();
        if (!directory.isDirectory()) {
            throw new IOException("not a directory: " + directory);
        }
        DiskLruCache cache = new DiskLruCache(directory, valueCount, maxSize);
        File[] files = directory.listFiles();
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.compare(a.lastModified(), b.lastModified());
                }
            });
            for (File file : files) {
                String name = file.getName();
                if (name.endsWith(TMP_SUFFIX)) {
                    file.delete();
                    continue;
                }
                int dot = name.lastIndexOf('.');
                if (dot <= 0) {
                    continue;
                }
                String key = name.substring(0, dot);
                if (!cache.mEntries.containsKey(key) && cache.isComplete(key)) {
                    long length = cache.entryLength(key);
                    cache.mEntries.put(key, length);
                    cache.mSize += length;
                }
            }
        }
        cache.trimToSize();
        return cache;
    }

    private File valueFile(String key, int index) {
        return new File(mDirectory, key + "." + index);
    }

    private File tmpFile(String key, int index) {
        return new File(mDirectory, key + "." + index + TMP_SUFFIX);
    }

    private boolean isComplete(String key) {
        for (int i = 0; i < mValueCount; i++) {
            if (!valueFile(key, i).isFile()) {
                return false;
            }
        }
        return true;
    }

    private long entryLength(String key) {
        long length = 0;
        for (int i = 0; i < mValueCount; i++) {
            length += valueFile(key, i).length();
        }
        return length;
    }

    private void checkNotClosed() {
        if (mEntries == null) {
            throw new IllegalStateException("cache is closed");
        }
    }

    private static void validateKey(String key) {
        if (key == null || key.length() == 0 || key.contains(" ") || key.contains("/")
                || key.contains("\n") || key.contains("\r")) {
            throw new IllegalArgumentException("invalid key: \"" + key + "\"");
        }
    }

    /**
     * Returns a snapshot of the entry named key, or null if it is not readable. The entry becomes
     * the most recently used.
     */
    public synchronized Snapshot get(String key) throws IOException {
        checkNotClosed();
        validateKey(key);
        if (mEntries.get(key) == null) {
            return null;
        }
        InputStream[] ins = new InputStream[mValueCount];
        try {
            for (int i = 0; i < mValueCount; i++) {
                ins[i] = new FileInputStream(valueFile(key, i));
            }
        } catch (FileNotFoundException e) {
            for (InputStream in : ins) {
                closeQuietly(in);
            }
            remove(key);
            return null;
        }
        return new Snapshot(ins);
    }

    /**
     * Returns an editor for the entry named key, or null if another edit is in progress.
     */
    public synchronized Editor edit(String key) throws IOException {
        checkNotClosed();
        validateKey(key);
        if (mEditing.contains(key)) {
            return null;
        }
        mEditing.add(key);
        return new Editor(key);
    }

    private synchronized void completeEdit(Editor editor, boolean success) throws IOException {
        String key = editor.mKey;
        mEditing.remove(key);
        if (mEntries == null) {
            success = false;
        }
        if (success) {
            for (int i = 0; i < mValueCount; i++) {
                if (!tmpFile(key, i).exists() && !valueFile(key, i).exists()) {
                    success = false;
                }
            }
        }
        for (int i = 0; i < mValueCount; i++) {
            File tmp = tmpFile(key, i);
            if (success && tmp.exists()) {
                File clean = valueFile(key, i);
                clean.delete();
                if (!tmp.renameTo(clean)) {
                    throw new IOException("cannot rename " + tmp);
                }
            } else {
                tmp.delete();
            }
        }
        if (success) {
            Long old = mEntries.remove(key);
            if (old != null) {
                mSize -= old;
            }
            long length = entryLength(key);
            mEntries.put(key, length);
            mSize += length;
            trimToSize();
        }
    }

    /**
     * Drops the entry named key. Returns true if it was there.
     */
    public synchronized boolean remove(String key) throws IOException {
        checkNotClosed();
        validateKey(key);
        Long length = mEntries.remove(key);
        for (int i = 0; i < mValueCount; i++) {
            valueFile(key, i).delete();
        }
        if (length == null) {
            return false;
        }
        mSize -= length;
        return true;
    }

    private void trimToSize() throws IOException {
        Iterator<Map.Entry<String, Long>> it = mEntries.entrySet().iterator();
        while (mSize > mMaxSize && it.hasNext()) {
            Map.Entry<String, Long> eldest = it.next();
            it.remove();
            mSize -= eldest.getValue();
            for (int i = 0; i < mValueCount; i++) {
                valueFile(eldest.getKey(), i).delete();
            }
        }
    }

    public synchronized boolean isClosed() {
        return mEntries == null;
    }

    /**
     * Values are written straight to their files, so there is nothing to flush beyond trimming.
     */
    public synchronized void flush() throws IOException {
        checkNotClosed();
        trimToSize();
    }

    @Override
    public synchronized void close() throws IOException {
        if (mEntries == null) {
            return;
        }
        trimToSize();
        mEntries = null;
    }

    /**
     * Closes the cache and deletes everything in its directory.
     */
    public void delete() throws IOException {
        close();
        File[] files = mDirectory.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * The values of one entry as they were when it was read.
     */
    public final class Snapshot implements Closeable {
        private final InputStream[] mIns;

        private Snapshot(InputStream[] ins) {
            mIns = ins;
        }

        /**
         * Returns the unbuffered stream of the value at index (a FileInputStream).
         */
        public InputStream getInputStream(int index) {
            return mIns[index];
        }

        @Override
        public void close() {
            for (InputStream in : mIns) {
                closeQuietly(in);
            }
        }
    }

    /**
     * Edits the values of one entry.
     */
    public final class Editor {
        private final String mKey;
        private boolean mDone;

        private Editor(String key) {
            mKey = key;
        }

        /**
         * Returns a new unbuffered output stream that writes the value at index. What is written
         * counts only once {@link #commit()} is called.
         */
        public OutputStream newOutputStream(int index) throws IOException {
            return new FileOutputStream(tmpFile(mKey, index));
        }

        /**
         * Publishes the written values to readers.
         */
        public void commit() throws IOException {
            if (!mDone) {
                mDone = true;
                completeEdit(this, true);
            }
        }

        /**
         * Drops what was written.
         */
        public void abort() throws IOException {
            if (!mDone) {
                mDone = true;
                completeEdit(this, false);
            }
        }
    }
}
