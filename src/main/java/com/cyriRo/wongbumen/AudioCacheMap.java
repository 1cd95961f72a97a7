/*
 * Holds the audio cache's items in an insertion-ordered LinkedHashMap keyed by source URI, so the
 * first entry is the oldest added. Mutating calls go through item(), which creates a missing entry
 * and then trims the map to maxSize. Each evicted item's file is deleted on a FileDeleteTask, and
 * each result goes to deleteCallback. Setters and queries lock the map, but setStatus assigns the
 * status outside the lock before telling statusListener. The whole map is written and read as a
 * serialized ArrayList of CacheItem.
 */
package com.cyriRo.wongbumen;

import android.net.Uri;
import android.os.Environment;

import com.cyriRo.wongbumen.CacheItem.CacheStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The audio cache's items, keyed by source URI, oldest first. Past maxSize the oldest item goes and
 * its file is deleted; deleteCallback hears how that went. Every status change is told to
 * statusListener.
 */
final class AudioCacheMap {
    /** Placeholder for "no map yet". */
    static final AudioCacheMap Null = new AudioCacheMap(0, null);

    interface DeleteCallback {
        void onDeleted(String key, String filePath, boolean success);
    }

    /**
     * Each call site copies this into a local before the null check, so a concurrent change
     * between check and call cannot reach a null.
     */
    volatile AudioCacheControl.StatusListener statusListener;
    volatile DeleteCallback deleteCallback;
    /**
     * With maxSize 0, as in Null, item() adds a new entry and trim evicts it at once, so the
     * returned item is no longer in the map.
     */
    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(int maxSize, DeleteCallback deleteCallback) {
        this.maxSize = maxSize;
        this.deleteCallback = deleteCallback;
    }

    /** The item for the key, added when there is none. */
    private synchronized CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
            trim();
        }
        return item;
    }

    private void trim() {
        // Walks from the oldest entry and removes through the iterator until the size is at most
        // maxSize; for example, maxSize 2 with three items removes only the first.
        for (Iterator<CacheItem> oldest = items.values().iterator(); items.size() > maxSize; ) {
            final CacheItem item = oldest.next();
            oldest.remove();
            // Only an item with a recorded path whose file still exists gets a delete task;
            // deleteCallback is read when the result arrives on the main thread, not at eviction.
            if (item.filePath.length() > 0 && new File(item.filePath).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                    @Override
                    public void onResult(boolean success) {
                        DeleteCallback callback = deleteCallback;
                        if (callback != null) {
                            callback.onDeleted(item.key, item.filePath, success);
                        }
                    }
                }).execute(item.filePath);
            }
        }
    }

    /** Adds the other map's items that this map does not have. */
    void merge(AudioCacheMap other) {
        ArrayList<CacheItem> theirs;
        // Copies the other map's items under its lock, then takes this map's lock separately, so
        // the two locks are never held together. The CacheItem objects themselves end up shared by
        // both maps.
        synchronized (other) {
            theirs = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : theirs) {
                // On a duplicate key this map's entry wins; merged items join the newest end, so
                // this map's existing items are evicted before them.
                if (!items.containsKey(item.key)) {
                    items.put(item.key, item);
                }
            }
            trim();
        }
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * item() is called twice, each under its own lock, so another thread can act between setting
     * audioId and setting the status.
     */
    void update(String key, int audioId, CacheStatus status) {
        item(key).audioId = audioId;
        setStatus(key, status);
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    void setStatus(String key, CacheStatus status) {
        item(key).status = status;
        AudioCacheControl.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChange(key, status);
        }
    }

    /** Whether the item's file has been downloaded. */
    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /** Whether the map has an item for the key. */
    synchronized boolean isAvailable(String key) {
        return items.containsKey(key);
    }

    synchronized CacheStatus getStatus(String key) {
        // A missing key yields a fresh empty item, so this gives READY and getFilePath gives an
        // empty string rather than null; unlike item(), nothing is added.
        return getItem(key).status;
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized String getFilePath(String key) {
        return getItem(key).filePath;
    }

    String getFileName(String key) {
        // For a missing key the path is empty, so the name is the empty string.
        return new File(getFilePath(key)).getName();
    }

    synchronized void setFilePath(String key, String filePath) {
        item(key).filePath = filePath;
    }

    /** A path in the media directory, named after the URI's last segment. */
    String createFilePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        // The key's hash in hex keeps different URIs with the same last segment apart; for
        // example, hashCode 255 and segment song.mp3 give ff_song.mp3. A negative hash gives eight
        // hex digits, and a URI with no path segment is named audio.
        return getDirectory() + File.separator + Integer.toHexString(key.hashCode()) + "_" + (name != null ? name : "audio");
    }

    /** The app's own music directory on external storage. */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/" + AudioCacheMap.class.getPackage().getName()
            + "/files/" + Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    synchronized void save(File file) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            // Writes the values as an ArrayList, the type load casts to, in eviction order.
            out.writeObject(new ArrayList<>(items.values()));
        }
    }

    @SuppressWarnings("unchecked")
    synchronized void load(File file) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            // Entries go straight into items without trim, so a file holding more than maxSize
            // items is kept whole until the next new key is added; existing keys are replaced in
            // place.
            for (CacheItem item : (ArrayList<CacheItem>) in.readObject()) {
                items.put(item.key, item);
            }
        }
        catch (ClassNotFoundException | ClassCastException e) {
            // An unknown class or an unexpected content type surfaces as IOException, so callers
            // handle a single failure type.
            throw new IOException(e);
        }
    }
}
