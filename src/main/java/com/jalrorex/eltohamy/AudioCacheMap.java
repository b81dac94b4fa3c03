package com.jalrorex.eltohamy;

import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A bounded map of cache items by URI. When more than maxSize items are held, the least recently
 * used one is dropped and its downloaded file is deleted; the deleteListener hears of it. Files
 * live in one download directory: "AudioCache" in the temporary directory, which Android sets to
 * the app's cache directory. All methods may be called from any thread.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        /**
         * @param fromUri The key of the dropped item.
         * @param message The path of its file.
         * @param success Whether the file was deleted.
         */
        void onDeleted(String fromUri, String message, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheEventListener.StatusListener statusListener;

    DeleteListener deleteListener;

    private final String directory;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        directory = new File(System.getProperty("java.io.tmpdir"), "AudioCache").getAbsolutePath();
        // The map is in access order (true), so every get, put and obtain moves the key to the
        // end, and the eldest entry is the least recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // This runs after each put. For example, with maxSize 2 a third key drops the
                // eldest. With maxSize 0, as in EMPTY, every new item is dropped at once.
                if (size() <= maxSize) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                // Only downloaded items with a file name lose their file; the entry is dropped
                // either way.
                if (item.flag && item.fileName.length() > 0) {
                    File file = new File(directory, item.fileName);
                    if (file.exists()) {
                        boolean success = file.delete();
                        // The listener is read once, so a concurrent change cannot null it between
                        // the check and the call.
                        DeleteListener listener = AudioCacheMap.this.deleteListener;
                        if (listener != null) {
                            listener.onDeleted(eldest.getKey(), file.getPath(), success);
                        }
                    }
                }
                return true;
            }
        };
    }

    public String getDirectory() {
        return directory;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * @return A copy of the item for the key, or the empty item.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A copy is returned so callers cannot change a held item outside the lock. A missing key
        // never gives null. The lookup also counts as a use for eviction.
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheItemStatus getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * True when the item's file was downloaded (its flag is set).
     */
    public synchronized boolean isDownloaded(String key) {
        return getItem(key).flag;
    }

    /**
     * @return The path of the item's file in the download directory, or "" when it has no file name.
     */
    public synchronized String getFilePath(String key) {
        String fileName = getItem(key).fileName;
        // Example: a file name "a.mp3" gives "<directory>/a.mp3".
        return fileName.length() > 0 ? new File(directory, fileName).getPath() : "";
    }

    /**
     * @return The path to play the item from: its file when downloaded, else "".
     */
    public synchronized String getItemPath(String key) {
        return isDownloaded(key) ? getFilePath(key) : "";
    }

    /**
     * The same URI always gives the same name: its hash, then the file name it suggests.
     */
    public String createFileName(String uri) {
        return Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
    }

    public synchronized void setFileName(String key, String fileName) {
        // obtain creates an item for an unknown key, which may evict the eldest one.
        obtain(key).fileName = fileName;
    }

    public synchronized void setFlag(String key, boolean flag) {
        obtain(key).flag = flag;
    }

    public synchronized void setValue(String key, int value) {
        obtain(key).value = value;
    }

    /**
     * Another thread can see the new value with the old status until setStatus runs; the listener
     * then runs outside the lock.
     */
    public void setValueWithStatus(String key, int value, CacheItem.CacheItemStatus status) {
        synchronized (this) {
            obtain(key).value = value;
        }
        setStatus(key, status);
    }

    /**
     * The status listener hears of each status that differs from the item's previous one.
     */
    public void setStatus(String key, CacheItem.CacheItemStatus status) {
        boolean changed;
        synchronized (this) {
            // A new key always counts as a change, even when its status equals a new item's
            // default.
            boolean isNew = !items.containsKey(key);
            CacheItem item = obtain(key);
            changed = isNew || item.status != status;
            item.status = status;
        }
        // Called outside the lock, so the listener may call into this map.
        AudioCacheEventListener.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Copies the items of another map into this one; they replace items under the same keys.
     */
    public void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // Take a snapshot under the other map's lock, then copy under this map's lock. The two
        // locks are never held together, so merging two maps into each other cannot deadlock.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // Items are copied so the two maps never share one. Puts past maxSize evict as
                // usual.
                items.put(entry.getKey(), new CacheItem(entry.getValue()));
            }
        }
    }

    public synchronized void write(OutputStream outputStream) throws IOException {
        DataOutputStream out = new DataOutputStream(outputStream);
        // The format is a count, then for each item its key, status name, flag, value and file
        // name; read expects exactly this order. Iteration runs eldest first, so a read restores
        // the recency order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.flag);
            out.writeInt(item.value);
            out.writeUTF(item.fileName);
        }
        out.flush();
    }

    public synchronized void read(InputStream inputStream) throws IOException {
        DataInputStream in = new DataInputStream(inputStream);
        // A zero or negative count reads nothing. Items read are added to those already held and
        // replace items under the same key.
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            try {
                item.status = CacheItem.CacheItemStatus.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                // An unknown status name is reported as a read failure.
                throw new IOException(e);
            }
            item.flag = in.readBoolean();
            item.value = in.readInt();
            item.fileName = in.readUTF();
            items.put(key, item);
        }
    }

    /**
     * Callers must hold this map's lock.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }
}
