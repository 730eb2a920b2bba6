/*
 * Keeps the download state of each audio track by uri: its cached file name, status, pin and
 * playback position. The entries sit in a LinkedHashMap ordered by access, so eviction can take
 * the least recently used one. Every setter goes through edit, which creates the entry and stamps
 * modifiedAt, and then through trim, which evicts past the capacity but spares the entry just
 * changed. mergeFrom compares those stamps, so the newer side wins for each entry. File names are
 * stored rather than paths; paths are rebuilt from the static cacheDirectory, which all maps
 * share.
 */
package quran.tilawatequran.YusufKalo;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import quran.tilawatequran.YusufKalo.CacheItem.CacheItemStatus;

/**
 * The download cache: one CacheItem per uri, least recently used first. Past its capacity the
 * oldest unpinned entry is dropped and its file deleted. Saved with Java serialization to a file
 * of the app's files folder (save, load). Every member is synchronized: the screens' tasks and
 * the cache's services read and change a map off the main thread.
 */
public class AudioCacheMap implements Serializable {
    /**
     * Fixed so that files saved earlier still deserialize; changing it makes load fail with
     * InvalidClassException for every saved file.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Called after an eviction tries to delete an existing file; deleted is false when File.delete
     * failed.
     */
    public interface DeleteCallback {
        void onDelete(String key, String path, boolean deleted);
    }

    /** A map that holds nothing. AudioCacheService treats it like no map. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Folder of the downloaded files. AudioCacheService sets it when it is created. */
    static volatile String cacheDirectory = "";

    /**
     * Counts entries, not bytes. With capacity 0, as in EMPTY, every edit evicts all unpinned
     * entries except the edited one.
     */
    private final int capacity;
    /** In access order, so the first entry is the least recently used. */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    /**
     * Both fields are transient, so a map read by load has neither a callback nor a listener until
     * its owner sets them.
     */
    transient DeleteCallback deleteCallback;
    /**
     * Told only when a status really changes, through setStatus and setProgressAndStatusImpl, on
     * the calling thread while this map's lock is held; merges never tell it.
     */
    transient StatusListener statusListener;

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /**
     * containsKey leaves the access order alone, while the get-based readers below move the entry
     * to the most recently used end; that reordering is why even reads take the lock.
     */
    public synchronized boolean isCached(String key) {
        return items.containsKey(key);
    }

    /** True when the uri's file is downloaded and kept. */
    public synchronized boolean hasFile(String key) {
        CacheItem item = items.get(key);
        // This checks the entry, not the disk, so an entry can name a file that no longer exists.
        return item != null && item.pinned && item.fileName.length() > 0;
    }

    /** The path of the uri's file in the cache directory, or "" when it has none. */
    public synchronized String getFilePath(String key) {
        String fileName = getFileName(key);
        // For example, cacheDirectory "/files/audio" and name "ep1.mp3" give
        // "/files/audio/ep1.mp3".
        return (fileName.length() > 0) ? new File(cacheDirectory, fileName).getPath() : "";
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.fileName : "";
    }

    /** Only the file name is kept: the file lives in the cache directory. */
    public synchronized void setFilePath(String key, String path) {
        // For example, "/storage/x/ep1.mp3" is stored as "ep1.mp3"; a null path clears the name.
        edit(key).fileName = (path != null) ? new File(path).getName() : "";
        // The edited key is spared, so a new entry is not evicted by its own arrival.
        trim(key);
    }

    /**
     * A path in the cache directory that no file and no other entry uses yet, named after the
     * uri's last segment. For example, "http://example.com/feed/ep1.mp3?x=1" gives ".../ep1.mp3",
     * or ".../ep1-1.mp3" when that is taken.
     */
    public synchronized String createTempPath(String key) {
        // A null key is treated as "", which ends up as the name "audio" with no extension.
        String name = (key != null) ? key : "";
        int end = name.length();
        int query = name.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        // Only a '#' that comes before the '?' moves the end; a '#' inside the query is already
        // cut off.
        int fragment = name.indexOf('#');
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        // Searching back from end - 1 finds the last '/' before the query, so "a/b/c.mp3?x=y/z"
        // gives "c.mp3", and with no '/' the whole head is kept. Every character other than
        // letters, digits, '.', '_' and '-' becomes '_', so "my ep.mp3" gives "my_ep.mp3".
        name = name.substring(name.lastIndexOf('/', end - 1) + 1, end).replaceAll("[^A-Za-z0-9._-]", "_");
        // The last 100 characters are kept, so the extension survives the shortening.
        if (name.length() > 100) {
            name = name.substring(name.length() - 100);
        }
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name with a leading dot, such as ".mp3", whole as the base with no
        // extension.
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        // A uri that ends in '/' leaves nothing here.
        if (base.length() == 0) {
            base = "audio";
        }

        // Tries base, base-1, base-2 and so on, and returns at the first name that is free both on
        // disk and in the map.
        for (int n = 0; ; n++) {
            String candidate = (n == 0) ? base + extension : base + "-" + n + extension;
            // isFileNameTaken ignores key's own entry, so a uri can get back the name it already
            // holds once that file is gone.
            if (!new File(cacheDirectory, candidate).exists() && !isFileNameTaken(candidate, key)) {
                return new File(cacheDirectory, candidate).getPath();
            }
        }
    }

    public String getCacheDirectory() {
        return cacheDirectory;
    }

    /** The uri's entry, or CacheItem.empty() when it has none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItemStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.status : CacheItemStatus.NONE;
    }

    public synchronized void setStatus(String key, CacheItemStatus status) {
        // edit stamps modifiedAt even when the status stays the same and no listener is told.
        setStatusOf(edit(key), key, status);
        trim(key);
    }

    /** A pinned entry's file is kept: it is never evicted. */
    public synchronized void setPinned(String key, boolean pinned) {
        edit(key).pinned = pinned;
        trim(key);
    }

    /** The stored playback position in milliseconds, 0 when there is none. */
    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.progress : 0;
    }

    public synchronized void setProgressImpl(String key, int progress) {
        edit(key).progress = progress;
        trim(key);
    }

    public synchronized void setProgressAndStatusImpl(String key, int progress, CacheItemStatus status) {
        CacheItem item = edit(key);
        item.progress = progress;
        setStatusOf(item, key, status);
        trim(key);
    }

    /**
     * Takes each entry of other that this map lacks or holds in an older state. Listeners are not
     * told.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Merging a map into itself would change nothing, so the method returns at once.
        if (other == null || other == this) {
            return;
        }
        LinkedHashMap<String, CacheItem> copies = new LinkedHashMap<>();
        // Other's entries are gathered under other's lock alone and applied later under this map's
        // lock, so the two locks are never held together.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), new CacheItem(entry.getValue()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // When the stamps are equal, this map's entry stays; a taken entry keeps its own
                // modifiedAt.
                if (mine == null || entry.getValue().modifiedAt > mine.modifiedAt) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
            // No key is spared here, so a merge can evict any unpinned entry, and the delete
            // callback is told about files removed.
            trim(null);
        }
    }

    /**
     * Reads the map saved under filename in the app's files folder. FileNotFoundException when
     * there is no such file.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException, ClassNotFoundException {
        // The stream is closed whether reading succeeds or throws.
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            Object map = in.readObject();
            if (!(map instanceof AudioCacheMap)) {
                // InvalidClassException is an IOException, so callers see it along with the other
                // read errors.
                throw new InvalidClassException(filename + " holds no audio cache");
            }
            return (AudioCacheMap) map;
        }
    }

    /** Writes the map under filename in the app's files folder. */
    void save(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces any earlier file of that name.
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeObject(this);
        }
    }

    /**
     * Holding the map's lock while the fields are written keeps the saved entries consistent while
     * other threads edit.
     */
    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }

    /** The uri's entry, created when missing, stamped as changed now. */
    private CacheItem edit(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        // Wall-clock milliseconds, which mergeFrom compares across maps.
        item.modifiedAt = System.currentTimeMillis();
        return item;
    }

    private void setStatusOf(CacheItem item, String key, CacheItemStatus status) {
        // Setting the same status again does nothing and tells no one.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    private boolean isFileNameTaken(String fileName, String key) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (fileName.equals(entry.getValue().fileName) && !Objects.equals(entry.getKey(), key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the oldest unpinned entries (never the one under keep) until the map fits its
     * capacity. An evicted entry's file is deleted and the delete callback told.
     */
    private void trim(String keep) {
        // Each pass removes at most one entry: the first that qualifies in access order, which is
        // the least recently used.
        while (items.size() > capacity) {
            String evictedKey = null;
            CacheItem evicted = null;
            Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, CacheItem> entry = iterator.next();
                if (!entry.getValue().pinned && (keep == null || !keep.equals(entry.getKey()))) {
                    evictedKey = entry.getKey();
                    evicted = entry.getValue();
                    iterator.remove();
                    break;
                }
            }
            // When every other entry is pinned, the map stays above its capacity until something
            // is unpinned.
            if (evicted == null) {
                return;
            }
            // An entry without a file name is dropped without touching the disk.
            if (evicted.fileName.length() > 0) {
                File file = new File(cacheDirectory, evicted.fileName);
                // The callback is told only when there was a file to delete.
                if (file.exists()) {
                    boolean deleted = file.delete();
                    if (deleteCallback != null) {
                        deleteCallback.onDelete(evictedKey, file.getPath(), deleted);
                    }
                }
            }
        }
    }
}
