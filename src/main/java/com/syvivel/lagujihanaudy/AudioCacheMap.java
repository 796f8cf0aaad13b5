/*
 * Keeps per-url cache state for one list: pinned flag, status, file path, download progress and
 * saved play position, all held in CacheItem entries. Setters go through obtain(), which creates
 * the entry on first use; getters go through find() and fall back to defaults. write() and read()
 * give the map a binary file form used by the saver, loader and updater services. merge() folds a
 * newer map into this one and deletes downloaded files that lose their entry.
 */
package com.syvivel.lagujihanaudy;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one list, keyed by url. The saver, loader and updater services write and
 * read it on their worker threads while the main thread changes it, so the entries are kept in a
 * concurrent map. Setters add a missing entry; getters never return null.
 */
public class AudioCacheMap {
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    interface DeleteListener {
        void onDeleted(String key, String filename, boolean success);
    }

    DeleteListener deleteListener;
    StatusListener statusListener;

    /**
     * ConcurrentHashMap rejects null keys and values, which is why every lookup and obtain() check
     * the url for null first.
     */
    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    boolean hasItem(String url) {
        return url != null && items.containsKey(url);
    }

    /**
     * True when the entry is marked downloaded (pinned).
     */
    boolean isCached(String url) {
        CacheItem item = find(url);
        return item != null && item.pinned;
    }

    CacheItem getItem(String url) {
        CacheItem item = find(url);
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.Status getStatus(String url) {
        CacheItem item = find(url);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /**
     * Tells the status listener when the status changes.
     */
    void setStatus(String url, CacheItem.Status status) {
        CacheItem item = obtain(url);
        // A repeated or null status changes nothing and notifies no one, though obtain() has still
        // created the entry.
        if (item != null && status != null && item.status != status) {
            item.status = status;

            // Copied to a local so the listener checked for null is the one called, even if
            // another thread changes the field in between.
            StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(url, status);
            }
        }
    }

    /**
     * Sets the downloaded (pinned) flag.
     */
    void setDownloaded(String url, boolean pinned) {
        CacheItem item = obtain(url);
        if (item != null) {
            item.pinned = pinned;
        }
    }

    /**
     * "" when there is no entry or no path.
     */
    String getPath(String url) {
        CacheItem item = find(url);
        return item != null ? item.path : "";
    }

    void setPath(String url, String path) {
        CacheItem item = obtain(url);
        if (item != null) {
            // Null is stored as "" because write() passes the path to writeUTF, which cannot take
            // null.
            item.path = path != null ? path : "";
        }
    }

    /**
     * A file in getDirectory() named from the url: a digest of the whole url, which keeps two urls
     * apart, followed by the url's last path segment for readability.
     */
    String makePath(String url) {
        String name = url != null ? url : "";
        int end = name.length();
        int query = name.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = name.indexOf('#');
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        name = name.substring(0, end);
        name = name.substring(name.lastIndexOf('/') + 1);
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        // Keeping the last 64 characters preserves the file extension of a long name.
        if (name.length() > 64) {
            name = name.substring(name.length() - 64);
        }

        String fileName = digest(url != null ? url : "");
        // A url ending in '/' leaves no name, so the file is named by the digest alone.
        if (name.length() > 0) {
            fileName += "_" + name;
        }

        return new File(getDirectory(), fileName).getAbsolutePath();
    }

    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "audio_cache").getAbsolutePath();
    }

    void setProgress(String url, int progress) {
        CacheItem item = obtain(url);
        if (item != null) {
            item.progress = progress;
        }
    }

    int getSavedPosition(String url) {
        CacheItem item = find(url);
        return item != null ? item.savedPosition : 0;
    }

    void setSavedPosition(String url, int ms) {
        CacheItem item = obtain(url);
        if (item != null) {
            item.savedPosition = ms;
        }
    }

    /**
     * Takes the other map's entries into this one; the other map's entries are the newer ones and
     * replace those here. An entry here that is downloaded keeps its file when the other one is
     * not downloaded, and takes only the other's status, progress and position. A downloaded file
     * that no entry refers to any more is deleted and reported to the delete listener.
     */
    void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }

        // Entries that exist only in this map are kept untouched.
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(key);

            if (mine == null) {
                items.put(key, theirs);
            } else if (theirs.pinned || !mine.pinned) {
                items.put(key, theirs);
                if (mine.pinned) {
                    deleteUnused(key, mine.path, theirs.path);
                }
            } else {
                mine.status = theirs.status;
                mine.progress = theirs.progress;
                mine.savedPosition = theirs.savedPosition;
            }
        }
    }

    /**
     * Writes the number of entries, then per entry its key, pinned flag,
     * status name, path, progress and saved position.
     */
    void write(DataOutputStream out) throws IOException {
        // Counting and writing the same snapshot keeps the count equal to the records written,
        // even while other threads add entries.
        List<CacheItem> snapshot = new ArrayList<>(items.values());

        out.writeInt(snapshot.size());
        for (CacheItem item : snapshot) {
            out.writeUTF(item.url);
            out.writeBoolean(item.pinned);
            out.writeUTF(item.status.name());
            out.writeUTF(item.path);
            out.writeInt(item.progress);
            out.writeInt(item.savedPosition);
        }
        out.flush();
    }

    /**
     * Reads what write() wrote and adds the entries, replacing any with the same key. Nothing is
     * changed when the data is not valid.
     */
    void read(DataInputStream in) throws IOException {
        // A negative count reads no entries.
        int count = in.readInt();

        // Entries gather in a local map and reach items only after the last record, so a truncated
        // file or a bad status throws before anything changes.
        Map<String, CacheItem> entries = new HashMap<>();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem(in.readUTF());
            item.pinned = in.readBoolean();
            // valueOf throws IllegalArgumentException for an unknown name.
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.path = in.readUTF();
            item.progress = in.readInt();
            item.savedPosition = in.readInt();

            // A key repeated in the file keeps its last record.
            entries.put(item.url, item);
        }

        items.putAll(entries);
    }

    private CacheItem find(String url) {
        return url != null ? items.get(url) : null;
    }

    /**
     * The entry for url, added when missing; null for a null url.
     */
    private CacheItem obtain(String url) {
        if (url == null) {
            return null;
        }

        CacheItem item = items.get(url);
        if (item == null) {
            CacheItem added = new CacheItem(url);
            // Two threads that miss the same url both try to add it; the loser of putIfAbsent gets
            // the winner's entry, so both update one object.
            item = items.putIfAbsent(url, added);
            if (item == null) {
                item = added;
            }
        }
        return item;
    }

    private void deleteUnused(final String key, final String path, String keptPath) {
        // There is nothing to delete without a path, when the kept entry uses the same file, or
        // when the file is already gone.
        if (path == null || path.length() == 0 || path.equals(keptPath) || !new File(path).exists()) {
            return;
        }

        new FileDeleter(new FileDeleter.DeleteCallback() {
            @Override
            public void onComplete(boolean success) {
                // Read when the deletion completes, so the listener current at that moment is the
                // one told.
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(key, path, success);
                }
            }
        }).execute(path);
    }

    private static String digest(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Two lowercase hex digits per byte, high half first; the masks undo sign
                // extension, so byte -1 gives "ff" and 0x3a gives "3a".
                hex.append(Character.forDigit((b >> 4) & 0xf, 16));
                hex.append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException ex) {
            // Every Java platform has SHA-256
            throw new IllegalStateException(ex);
        }
    }
}
