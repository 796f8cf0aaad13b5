/*
 * Holds a playlist's tracks and metadata together with a current index, which next and previous
 * move along the order that playOrder gives for the shuffle mode, honouring the repeat mode.
 * PlaylistExpander builds a Playlist from the track data arrays and expands .m3u and .pls list
 * files read from assets or over HTTP. PlaylistLoader writes a Playlist as JSON text and reads it
 * back, and the Playlist(PlaylistLoader, Context) constructor then copies the loaded fields. The
 * shuffle order is rebuilt lazily whenever its size no longer matches the items, and a current
 * index outside the items counts as no current track.
 */
package com.syvivel.lagujihanaudy;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * A list of tracks with a current index (-1 for none) that moves by the shuffle and repeat modes.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** What moves the playlist on: the user, or the end of the track that was playing. */
    public enum Trigger { MANUAL, TRACK_END }

    /**
     * The only policy, and the expander's default.
     */
    public enum UpdatePolicy { AUTOMATIC }

    String playlistId;
    String title;
    String folder;
    String kind;
    String baseDir;
    String suffix;
    String className;
    /**
     * May be null, and size() then reports 0, so every index method treats the playlist as empty.
     */
    List<AudioItem> items;
    /** A permutation of the item indexes: the play order while shuffleMode is SHUFFLE. */
    List<Integer> shuffleOrder;
    ShuffleMode shuffleMode;
    RepeatMode repeatMode;
    UpdatePolicy updatePolicy;
    PlaylistExpander.SourceType sourceType;
    /**
     * Not written by PlaylistLoader and not copied by the loader constructor, so a loaded playlist
     * always starts Stopped.
     */
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * Not range-checked when set or loaded. An index outside the items makes getCurrentItem return
     * null, and next then starts from the first track in play order.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Builds the playlist that the loader read.
     */
    Playlist(PlaylistLoader loader, Context context) {
        Playlist read = loader.playlist;
        playlistId = read.playlistId;
        title = read.title;
        folder = read.folder;
        kind = read.kind;
        baseDir = read.baseDir;
        suffix = read.suffix;
        className = read.className;
        // items and shuffleOrder are the same list objects as the loaded playlist's, not copies,
        // so changes through either one show in both.
        items = read.items;
        shuffleOrder = read.shuffleOrder;
        shuffleMode = read.shuffleMode;
        repeatMode = read.repeatMode;
        updatePolicy = read.updatePolicy;
        sourceType = read.sourceType;
        // Taken as stored, without a check against the number of items.
        currentIndex = read.currentIndex;
    }

    /**
     * True when the activity's track data holds an entry (a playlist file) that needs expanding.
     */
    static boolean isExpandable(Context context) {
        // One entry of PLAYLIST_FILE type is enough; an empty array gives false.
        for (String type : context.getResources().getStringArray(R.array.Audio533438_track_types)) {
            if (AudioItem.Source.fromType(type) == AudioItem.Source.PLAYLIST_FILE) {
                return true;
            }
        }
        return false;
    }

    int size() {
        return items != null ? items.size() : 0;
    }

    boolean isValidIndex(int i) {
        return i >= 0 && i < size();
    }

    AudioItem getItem(int i) {
        // Any index outside 0..size()-1, including -1, gives null rather than throwing.
        return isValidIndex(i) ? items.get(i) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int i) {
        currentIndex = i;
    }

    /**
     * An item can be played when it exists, has a url and is a track rather than an unexpanded
     * playlist file.
     */
    boolean isAvailable(int i) {
        AudioItem item = getItem(i);
        // An empty url also rules the item out, as do an index out of range and a list file that
        // was never expanded.
        return item != null && item.url != null && item.url.length() > 0
                && item.source != AudioItem.Source.PLAYLIST_FILE;
    }

    String getUrl(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.url : null;
    }

    /**
     * Moves to the next track in play order. At the end, ALL_TRACKS and ONE_TRACK wrap to the
     * start; OFF returns -1 and leaves the index. A track's end with ONE_TRACK stays on the track.
     */
    int next(Trigger trigger) {
        int count = size();
        if (count == 0) {
            return -1;
        }
        // Repeat-one holds only for TRACK_END and only with a valid current index; a MANUAL move
        // with ONE_TRACK advances and wraps like ALL_TRACKS.
        if (trigger == Trigger.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        List<Integer> order = playOrder();
        // indexOf gives -1 when the current index is not in the order (such as -1), so position
        // becomes 0 and play starts at the first track. With 3 sequential items and current 2,
        // position becomes 3: OFF returns -1 and keeps 2, while the other modes move to 0.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= count) {
            if (repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order. At the start, OFF stays on the first track and
     * the other modes wrap to the last.
     */
    int previous() {
        int count = size();
        if (count == 0) {
            return -1;
        }
        List<Integer> order = playOrder();
        // From the first track, or from an index not in the order (-1 - 1 = -2), position is
        // negative. With 3 items, OFF then lands on order[0] and the other modes land on order[2].
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.OFF ? 0 : count - 1;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * A fresh random permutation of 0..size()-1, and an empty list when there are no items. next
     * and previous find the current position again by indexOf, so reshuffling never loses the
     * current track.
     */
    void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0, count = size(); i < count; i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Item indexes in the order they play: the shuffle order (made afresh when it does not fit
     * the items) while shuffling, else the list order.
     */
    private List<Integer> playOrder() {
        int count = size();
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Only the size is compared, so a stored order of the right length is used as it is.
            if (shuffleOrder == null || shuffleOrder.size() != count) {
                shuffle();
            }
            return shuffleOrder;
        }
        // In sequential mode a new identity order is built on each call, so a stored shuffleOrder
        // is kept but ignored.
        List<Integer> order = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Same list: same playlistId and className.
     */
    boolean matches(Playlist other) {
        return other != null && same(playlistId, other.playlistId) && same(className, other.className);
    }

    private static boolean same(Object a, Object b) {
        // Null-safe equality: two nulls match, and null never matches a value.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Reads a whole stream as UTF-8 text without a leading byte order mark, and closes it.
     */
    private static String readText(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        try {
            Reader reader = new InputStreamReader(in, "UTF-8");
            char[] buffer = new char[4096];
            int n;
            while ((n = reader.read(buffer)) != -1) {
                text.append(buffer, 0, n);
            }
        } finally {
            // The stream is closed even when reading fails.
            in.close();
        }
        // A leading U+FEFF byte order mark is stripped so that JSON parsing and the "[playlist]"
        // line test see the real first character.
        if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
            text.deleteCharAt(0);
        }
        return text.toString();
    }

    /**
     * Saves a playlist as JSON text and reads one back.
     */
    public static class PlaylistLoader {
        /**
         * Set by load and possibly from other threads; load checks for CANCELLED between its
         * steps.
         */
        enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * volatile so that a CANCELLED written on another thread is seen by the checks inside
         * load.
         */
        volatile State state = State.PENDING;
        /** The file's last-modified time, for the manager's max age. */
        long fileTimestamp;
        /**
         * Given by the writing constructor, or set by load once the JSON parses.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the private file. A file that cannot be read throws (FileNotFoundException when it
         * is absent); one that holds no playlist ends FAILED.
         */
        void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts does nothing, not even opening the file.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            String text;
            try {
                // openFileInput reads from the app's private files directory. A read failure sets
                // FAILED before rethrowing, so state and exception agree.
                text = readText(context.openFileInput(filename));
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            // Taken after a successful read; File.lastModified gives 0 if the file has since
            // vanished.
            fileTimestamp = context.getFileStreamPath(filename).lastModified();
            // A cancel during the read returns before parsing and leaves state CANCELLED.
            if (isCancelled()) {
                return;
            }
            try {
                playlist = fromJson(new JSONObject(text));
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                state = State.FAILED;
                return;
            }
            // If cancelled after parsing, playlist is already set but state stays CANCELLED.
            if (!isCancelled()) {
                state = State.FINISHED;
            }
        }

        void write(DataOutputStream out) throws IOException {
            try {
                // Raw UTF-8 bytes with no length prefix, so the file holds plain JSON that load
                // reads back whole with readText.
                out.write(toJson(playlist).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                // Wrapping lets callers handle one exception type; only the message is carried
                // over.
                throw new IOException(e.getMessage());
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            // A null value leaves the key out, and a missing key reads back as null.
            json.put("playlistId", p.playlistId);
            json.put("title", p.title);
            json.put("folder", p.folder);
            json.put("kind", p.kind);
            json.put("baseDir", p.baseDir);
            json.put("suffix", p.suffix);
            json.put("className", p.className);
            json.put("shuffleMode", name(p.shuffleMode));
            json.put("repeatMode", name(p.repeatMode));
            json.put("updatePolicy", name(p.updatePolicy));
            json.put("sourceType", name(p.sourceType));
            // Saved even when -1, so a round trip restores the same index.
            json.put("currentIndex", p.currentIndex);
            if (p.items != null) {
                JSONArray items = new JSONArray();
                for (AudioItem item : p.items) {
                    JSONObject o = new JSONObject();
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("url", item.url);
                    o.put("album", item.album);
                    o.put("artist", item.artist);
                    o.put("year", item.year);
                    // Saved by enum name, which fromJson turns back with Source.valueOf.
                    o.put("source", item.source.name());
                    items.put(o);
                }
                json.put("items", items);
            }
            if (p.shuffleOrder != null) {
                JSONArray order = new JSONArray();
                for (int i : p.shuffleOrder) {
                    order.put(i);
                }
                json.put("shuffleOrder", order);
            }
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.playlistId = string(json, "playlistId");
            p.title = string(json, "title");
            p.folder = string(json, "folder");
            p.kind = string(json, "kind");
            p.baseDir = string(json, "baseDir");
            p.suffix = string(json, "suffix");
            p.className = string(json, "className");
            p.shuffleMode = value(json, "shuffleMode", ShuffleMode.class);
            p.repeatMode = value(json, "repeatMode", RepeatMode.class);
            p.updatePolicy = value(json, "updatePolicy", UpdatePolicy.class);
            p.sourceType = value(json, "sourceType", PlaylistExpander.SourceType.class);
            // A missing key reads back as -1, meaning no current track.
            p.currentIndex = json.optInt("currentIndex", -1);
            JSONArray items = json.optJSONArray("items");
            if (items != null) {
                p.items = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    // source is read with getString, so an item without it throws JSONException
                    // and the load ends FAILED.
                    AudioItem item = new AudioItem(string(o, "title"), string(o, "description"), string(o, "url"),
                            AudioItem.Source.valueOf(o.getString("source")));
                    item.album = string(o, "album");
                    item.artist = string(o, "artist");
                    item.year = string(o, "year");
                    p.items.add(item);
                }
            }
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                p.shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    p.shuffleOrder.add(order.getInt(i));
                }
            }
            return p;
        }

        private static String name(Enum<?> e) {
            return e != null ? e.name() : null;
        }

        private static String string(JSONObject json, String key) throws JSONException {
            // isNull is true both for a missing key and for JSON null, so both read as null.
            return json.isNull(key) ? null : json.getString(key);
        }

        private static <E extends Enum<E>> E value(JSONObject json, String key, Class<E> type) throws JSONException {
            // An unknown name makes Enum.valueOf throw IllegalArgumentException, which load
            // catches as a failure.
            return json.isNull(key) ? null : Enum.valueOf(type, json.getString(key));
        }
    }

    /**
     * Builds a playlist from the track data arrays: setResources takes the entries as they are,
     * populate replaces each playlist file (.m3u or .pls) by the tracks it lists.
     */
    public static class PlaylistExpander {
        enum SourceType { RESOURCES }

        /**
         * Written by populate and cancel, possibly on different threads, and read by build.
         */
        enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** Opens the asset list files. */
        Context context;
        String playlistId;
        String title;
        String className;
        String kind;
        String baseDir;
        String folder;
        String suffix;
        /**
         * These defaults are copied into each built playlist, so the playlists it builds start
         * sequential, with repeat off.
         */
        SourceType sourceType = SourceType.RESOURCES;
        UpdatePolicy updatePolicy = UpdatePolicy.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        volatile State state = State.PENDING;
        /**
         * volatile so that a cancel from another thread reaches the populate loop.
         */
        private volatile boolean cancelled;
        /**
         * Reused by the expander and cleared at the start of each setResources and populate call.
         */
        private final List<AudioItem> items = new ArrayList<>();

        PlaylistExpander(String playlistId, String title) {
            // No context or folder is set, so only http(s) list entries can be read when populate
            // expands lists.
            this.playlistId = playlistId;
            this.title = title;
        }

        /**
         * The assets folder is named after the context's class.
         */
        PlaylistExpander(Context context) {
            this.context = context;
            // getSimpleName of the context's class: an activity class MainActivity gives the
            // folder "MainActivity".
            folder = context.getClass().getSimpleName();
        }

        /**
         * A running populate stops at its next entry; one not started yet ends at once.
         */
        void cancel() {
            cancelled = true;
            if (state == State.PENDING) {
                state = State.CANCELLED;
            }
        }

        boolean isCancelled() {
            return cancelled;
        }

        /**
         * One item per entry, nothing expanded.
         */
        void setResources(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The four arrays are read in parallel and each must be at least files.length long.
            // state is not touched, so a PENDING expander still builds.
            items.clear();
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.Source.fromType(types[i])));
            }
        }

        /**
         * One item per entry, except that a playlist entry gives one item per track its file
         * lists, each with the entry's description. A list that cannot be read ends FAILED.
         */
        PlaylistExpander populate(String[] files, String[] titles, String[] descriptions, String[] types) {
            // RUNNING is set even over an earlier CANCELLED; the cancelled flag then turns it
            // back.
            items.clear();
            state = State.RUNNING;
            try {
                for (int i = 0; i < files.length; i++) {
                    if (cancelled) {
                        state = State.CANCELLED;
                        return this;
                    }
                    AudioItem.Source source = AudioItem.Source.fromType(types[i]);
                    if (source == AudioItem.Source.PLAYLIST_FILE) {
                        // readList may fetch over HTTP on the calling thread, so this belongs off
                        // the main thread.
                        for (AudioItem item : readList(files[i])) {
                            // Listed items are made without a description, so the entry's
                            // description is filled in here.
                            item.description = descriptions[i];
                            items.add(item);
                        }
                    } else {
                        items.add(new AudioItem(titles[i], descriptions[i], files[i], source));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                state = State.FAILED;
                return this;
            }
            // A cancel that arrives after the last entry still ends CANCELLED.
            state = cancelled ? State.CANCELLED : State.FINISHED;
            return this;
        }

        /**
         * The playlist, or null when populate failed or was cancelled.
         */
        Playlist build() {
            // PENDING, RUNNING and FINISHED all build, so an expander filled only by setResources
            // works.
            if (state == State.FAILED || state == State.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.playlistId = playlistId;
            playlist.title = title;
            playlist.className = className;
            playlist.kind = kind;
            playlist.baseDir = baseDir;
            playlist.folder = folder;
            playlist.suffix = suffix;
            playlist.sourceType = sourceType;
            playlist.updatePolicy = updatePolicy;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Copied so that a later setResources or populate does not change a playlist already
            // built.
            playlist.items = new ArrayList<>(items);
            // A shuffle order is always made, even in SEQUENTIAL mode, so it is ready if shuffling
            // is switched on. The current index stays -1.
            playlist.shuffle();
            return playlist;
        }

        /**
         * Reads a list file: an http(s) URL over HTTP, anything else from the assets folder.
         */
        private List<AudioItem> readList(String file) throws IOException {
            String text;
            if (isHttp(file)) {
                HttpURLConnection connection = (HttpURLConnection) new URL(file).openConnection();
                try {
                    // 15 seconds each for connecting and for reading.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    int code = connection.getResponseCode();
                    // Integer division accepts only 2xx codes; anything else fails the populate
                    // through IOException.
                    if (code / 100 != 2) {
                        throw new IOException("HTTP " + code + " for " + file);
                    }
                    text = readText(connection.getInputStream());
                } finally {
                    connection.disconnect();
                }
            } else {
                // With folder "MainActivity" and file "list.m3u" the asset path is
                // "MainActivity/list.m3u"; a null or empty folder uses the file name as given.
                String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
                text = readText(context.getAssets().open(path));
            }
            // The content decides the format, not the file extension.
            return isPls(text) ? parsePls(text) : parseM3u(text);
        }

        private static boolean isHttp(String path) {
            // Locale.US keeps the lowercasing fixed whatever the device locale is.
            String lower = path.toLowerCase(Locale.US);
            return lower.startsWith("http://") || lower.startsWith("https://");
        }

        private static boolean isPls(String text) {
            // Splits on \r\n, \n or a lone \r.
            for (String line : text.split("\r?\n|\r")) {
                if (line.trim().length() > 0) {
                    // Only the first non-blank line decides, and leading spaces are allowed.
                    return "[playlist]".equalsIgnoreCase(line.trim());
                }
            }
            return false;
        }

        /**
         * #EXTINF:secs,title lines name the path that follows; other # lines are skipped.
         */
        private static List<AudioItem> parseM3u(String text) {
            List<AudioItem> list = new ArrayList<>();
            String title = null;
            String length = null;
            for (String line : text.split("\r?\n|\r")) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // The prefix "#EXTINF:" is 8 characters long. "#EXTINF:-1,Radio" gives length
                    // "-1" and title "Radio"; "#EXTINF:123" gives length "123" and no title.
                    length = comma >= 0 ? line.substring(8, comma) : line.substring(8);
                    title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    list.add(listedItem(line, title, length));
                    title = null;
                    length = null;
                }
            }
            return list;
        }

        /**
         * [playlist] with FileN=, TitleN=, LengthN=, in the order of N.
         */
        private static List<AudioItem> parsePls(String text) {
            // TreeMap sorts by the number, so File10 comes after File2 and not after File1.
            TreeMap<Integer, String[]> entries = new TreeMap<>();
            String[] keys = {"file", "title", "length"};
            for (String line : text.split("\r?\n|\r")) {
                int equals = line.indexOf('=');
                // Skips lines with no '=' or one at the very start, such as "[playlist]".
                if (equals <= 0) {
                    continue;
                }
                // Keys are matched case-insensitively, so "File1" and "FILE1" are the same.
                String key = line.substring(0, equals).trim().toLowerCase(Locale.US);
                for (int field = 0; field < keys.length; field++) {
                    if (key.startsWith(keys[field])) {
                        try {
                            // "file1" gives n = 1. A key such as "fileA", or a bare "file", fails
                            // to parse and is ignored.
                            int n = Integer.parseInt(key.substring(keys[field].length()));
                            String[] entry = entries.get(n);
                            if (entry == null) {
                                entry = new String[3];
                                entries.put(n, entry);
                            }
                            entry[field] = line.substring(equals + 1).trim();
                        } catch (NumberFormatException e) {
                            // Not a numbered entry key, such as NumberOfEntries.
                        }
                        // Only the first matching field name is tried.
                        break;
                    }
                }
            }
            List<AudioItem> list = new ArrayList<>();
            for (String[] entry : entries.values()) {
                // Numbers with only a Title or a Length and no File give no item.
                if (entry[0] != null && entry[0].length() > 0) {
                    list.add(listedItem(entry[0], entry[1], entry[2]));
                }
            }
            return list;
        }

        /**
         * A relative path is an asset of the same folder; an http URL is a remote file, or a live
         * stream when its length is -1. Without a title the file name stands in.
         */
        private static AudioItem listedItem(String path, String title, String length) {
            // Anything that is not http(s) is taken as an asset path.
            AudioItem.Source source = AudioItem.Source.ASSET;
            if (isHttp(path)) {
                // Only a length that parses to -1 marks a live stream; any other length, or none,
                // gives a remote file.
                source = isLive(length) ? AudioItem.Source.LIVE_STREAM : AudioItem.Source.REMOTE_FILE;
            }
            if (title == null || title.length() == 0) {
                // "music/song.mp3" gives "song.mp3". A path with no '/' is used whole, and a path
                // ending in '/' falls back to the full path.
                String name = path.substring(path.lastIndexOf('/') + 1);
                title = name.length() > 0 ? name : path;
            }
            // The description stays null here; populate fills it in from the entry.
            return new AudioItem(title, null, path, source);
        }

        private static boolean isLive(String length) {
            if (length == null) {
                return false;
            }
            // Only the first token counts, so "-1 " and "-1.0" are both live. An empty string does
            // not parse and gives false.
            String secs = length.trim().split("\\s+")[0];
            try {
                return Double.parseDouble(secs) == -1;
            } catch (NumberFormatException e) {
                return false;
            }
        }
    }
}
