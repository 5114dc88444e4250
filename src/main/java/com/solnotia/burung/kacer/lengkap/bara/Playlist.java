/*
 * Holds tracks as AudioItem entries in a fixed list order, with a current index and the shuffle
 * and repeat modes that decide how moveToNext and moveToPrevious walk it. Three nested helpers
 * make or keep a playlist: Builder copies a screen's resource arrays as they are, PlaylistExpander
 * also fetches .m3u and .pls files over HTTP and splices their entries in, and PlaylistFileStore
 * writes and reads the whole state as JSON in app-private files. Type strings map to
 * AudioItem.Type through a lazily filled static table that all of them share. Outside code sees
 * the tracks only through index-based accessors.
 */
package com.solnotia.burung.kacer.lengkap.bara;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An ordered list of tracks with a current index and the shuffle and repeat modes the player
 * follows. The list order never changes; shuffle() makes a separate play order.
 *
 * A screen's tracks come from four string arrays of the same length (Audio2033xx_track_files,
 * _titles, _descriptions, _types); each entry of the _types array is one of the TYPE_ strings.
 * Asset tracks are looked up in the playlist's folder: the part of its id before the last '/'
 * (id "Audio203349/playlist_1" gives assets/Audio203349/).
 */
public class Playlist {

    /** A file in the app's assets, named relative to the playlist's folder. */
    public static final String TYPE_ASSET = "asset";
    /** An audio file on the web (http/https URL); it can be downloaded to the cache. */
    public static final String TYPE_WEB_FILE = "file";
    /** A live stream URL (e.g. a Shoutcast/Icecast station). */
    public static final String TYPE_LIVE_STREAM = "stream";
    /**
     * The URL of a .m3u or .pls playlist file; expansion replaces it by the tracks the file lists.
     * A listed track of length -1 is a live stream, any other a web file.
     */
    public static final String TYPE_PLAYLIST = "playlist";

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum UpdateMode { AUTOMATIC }

    /** MANUAL: the user asked for the next track. AUTOMATIC: the current one has ended. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /**
     * Filled once by initStore under the class lock and only read afterwards; parseType calls
     * initStore first, so it is never null when used.
     */
    private static Map<String, AudioItem.Type> typeStore;

    public String id;
    public String title;
    public String description;
    public String artist;
    public String imageUrl;
    public String album;
    public String folder;
    public String activityClassName;
    /**
     * Defaults for a new playlist; Builder and the JSON store overwrite the three modes, while
     * playerState is neither written nor read by PlaylistFileStore.
     */
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * The list handed to the constructor is kept, not copied: Builder.build passes a fresh copy,
     * while PlaylistExpander and parse pass lists they built themselves.
     */
    private final List<AudioItem> items;
    /**
     * Starts at 0, or -1 for an empty list; setCurrentIndex stores any value without checks, so
     * the readers go through isValidIndex.
     */
    private int currentIndex;
    /**
     * The shuffled order of indexes; null until shuffle first runs, and rebuilt by order()
     * whenever its length no longer matches the track count.
     */
    private int[] playOrder;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
        this.folder = folderOf(id);
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    private static String folderOf(String id) {
        // Only a slash past position 0 counts: "Audio203349/playlist_1" gives "Audio203349", while
        // "playlist_1" or "/x" give null.
        int slash = (id != null) ? id.lastIndexOf('/') : -1;
        return (slash > 0) ? id.substring(0, slash) : null;
    }

    /** Fills the table of type strings, once. */
    public static synchronized void initStore() {
        if (typeStore == null) {
            // The map is filled completely before it is assigned, so typeStore never refers to a
            // partly built table.
            Map<String, AudioItem.Type> store = new HashMap<String, AudioItem.Type>();
            store.put(TYPE_ASSET, AudioItem.Type.ASSET);
            store.put(TYPE_WEB_FILE, AudioItem.Type.WEB_FILE);
            store.put(TYPE_LIVE_STREAM, AudioItem.Type.LIVE_STREAM);
            store.put(TYPE_PLAYLIST, AudioItem.Type.PLAYLIST);
            typeStore = store;
        }
    }

    /** An unknown type string gives WEB_FILE for an http(s) address, else ASSET. */
    static AudioItem.Type parseType(String type, String url) {
        initStore();
        // The lookup ignores case and outer spaces, so " Stream " gives LIVE_STREAM.
        AudioItem.Type result = (type != null) ? typeStore.get(type.trim().toLowerCase()) : null;
        if (result == null) {
            result = (url != null && url.matches("(?i)https?://.*")) ? AudioItem.Type.WEB_FILE : AudioItem.Type.ASSET;
        }
        return result;
    }

    /** True when the arrays hold an entry to expand (a playlist file). */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayId);
        String[] files = resources.getStringArray(filesArrayId);
        // Only positions present in both arrays are checked; extra entries of the longer array are
        // ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (parseType(types[i], files[i]) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    private static String entry(String[] values, int i) {
        // A null or short array gives "" rather than throwing; a "" type then falls back to the
        // url test in parseType.
        return (values != null && i < values.length) ? values[i] : "";
    }

    public int getTrackCount() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        return isValidIndex(index) ? items.get(index).url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // False whenever currentIndex is -1 or out of range, even when index equals it.
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first track that AudioItem.isSameTrack matches wins; -1 means none did.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null url finds the first track that
            // has none.
            if (TextUtils.equals(items.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    /** Same list: the same id, whatever its tracks. */
    public boolean isSameList(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same tracks in the same list order. */
    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same list with the same tracks and the same current index. */
    public boolean matches(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        // Compares the id, then the tracks pairwise, then currentIndex; modes, descriptive fields
        // and playOrder are not compared.
        return isSameList(playlist) && hasSameTracks(playlist) && currentIndex == playlist.currentIndex;
    }

    /** Makes a new random play order that starts at the current track. */
    public void shuffle() {
        // Every index except the current one is collected and shuffled, then the current one goes
        // first: with 4 tracks and current 2, an order such as [2, 0, 3, 1]. With no valid current
        // index, such as -1, all indexes are shuffled and none is pinned.
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
        playOrder = new int[order.size()];
        for (int i = 0; i < playOrder.length; i++) {
            playOrder[i] = order.get(i);
        }
    }

    private int[] order() {
        // SHUFFLE reuses the stored order, so moving forward and back retraces the same path, and
        // a change in track count forces a new shuffle; SEQUENTIAL builds the order 0 to n-1 on
        // each call.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (playOrder == null || playOrder.length != items.size()) {
                shuffle();
            }
            return playOrder;
        }
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    /**
     * Returns -1 when the index is absent, as for currentIndex -1; the callers then step from -1,
     * so next gives order[0] and previous gives the last entry.
     */
    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track of the play order. A track that ended repeats under ONE_TRACK. Past
     * the last track the order starts again under ALL_TRACKS or on a MANUAL move; otherwise the
     * index stays and false is returned (the end of the list).
     */
    public boolean moveToNext(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK acts only on AUTOMATIC advances: the index stays and true means play it again,
        // while a MANUAL move still advances.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int[] order = order();
        int position = positionOf(order, currentIndex);
        // E.g. SEQUENTIAL with 3 tracks at index 1 moves to 2; at index 2 the end is reached.
        if (position + 1 < order.length) {
            currentIndex = order[position + 1];
            return true;
        }
        // At the end a MANUAL move wraps to order[0] whatever the repeat mode, whereas an
        // AUTOMATIC one wraps only under ALL_TRACKS and otherwise returns false with the index
        // unchanged.
        if (mode == AdvanceMode.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[0];
            return true;
        }
        return false;
    }

    /** Moves to the previous track of the play order; before the first comes the last. */
    public boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        int[] order = order();
        int position = positionOf(order, currentIndex);
        // Always wraps, whatever the repeat mode: position 0 or an unknown current index goes to
        // the last entry of the order.
        currentIndex = (position > 0) ? order[position - 1] : order[order.length - 1];
        return true;
    }

    /**
     * Builds a playlist from the four track arrays of a screen, keeping every entry as it is.
     */
    public static class Builder {
        public String id;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        private final String title;
        /**
         * Tracks pile up across addTracks calls in call order, so several array sets can be joined
         * into one list.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public Builder(Context context) {
            // The playlist title is the activity's title when built from an Activity, and null
            // otherwise.
            CharSequence label = (context instanceof Activity) ? ((Activity) context).getTitle() : null;
            title = (label != null) ? label.toString() : null;
        }

        public Builder addTracks(Context context, int filesArrayId, int titlesArrayId, int descriptionsArrayId, int typesArrayId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesArrayId);
            String[] titles = resources.getStringArray(titlesArrayId);
            String[] descriptions = resources.getStringArray(descriptionsArrayId);
            String[] types = resources.getStringArray(typesArrayId);
            // The loop follows files: shorter titles, descriptions and types arrays are padded
            // with "" by entry, and longer ones are cut off.
            for (int i = 0; i < files.length; i++) {
                // PLAYLIST entries stay as single items here; only PlaylistExpander expands them.
                items.add(new AudioItem(entry(titles, i), entry(descriptions, i), files[i], parseType(entry(types, i), files[i])));
            }
            return this;
        }

        public Playlist build() {
            // Items are copied, so an addTracks after build leaves the built playlist unchanged
            // and each build gives an independent Playlist.
            Playlist playlist = new Playlist(id, title, new ArrayList<AudioItem>(items));
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            return playlist;
        }
    }

    /**
     * Builds a playlist from the track arrays, replacing each playlist-file entry by the tracks
     * that the file lists (.m3u or .pls, fetched from its URL). build() runs on the caller's thread
     * and can be cancelled from another.
     */
    public static class PlaylistExpander {
        /**
         * PENDING moves to RUNNING when build starts and to DONE when it ends, and cancel() sets
         * CANCELLED from any state, even after DONE.
         */
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        public String description;
        public String artist;
        public String imageUrl;
        public String album;
        private final String id;
        private final String title;
        /**
         * Empty by default, so a build without addTracks gives an empty playlist.
         */
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        /**
         * Volatile because cancel() reads and writes these from another thread while build() runs.
         */
        private volatile State state = State.PENDING;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The arrays are kept as given; only files must be non-null, since build reads its
            // length and entry() copes with the others.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            state = State.CANCELLED;
            // The connection is read once into a local, so a concurrent reset to null in expand
            // cannot cause a null dereference here; disconnecting cuts off a fetch that build may
            // be waiting on.
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        /** Returns null when cancelled or when a playlist file cannot be fetched. */
        public Playlist build() {
            // A second call, or any call after cancel(), returns null without doing any work.
            if (state != State.PENDING) {
                return null;
            }
            state = State.RUNNING;
            List<AudioItem> items = new ArrayList<AudioItem>();
            try {
                // Cancellation is checked between entries; a cancel during an expansion also ends
                // that file's line loop.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.Type type = parseType(entry(types, i), files[i]);
                    if (type == AudioItem.Type.PLAYLIST) {
                        expand(files[i], entry(titles, i), entry(descriptions, i), items);
                    } else {
                        items.add(new AudioItem(entry(titles, i), entry(descriptions, i), files[i], type));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A failed fetch of any playlist file throws away every track, including those
                // already collected, so the whole build returns null.
                items = null;
            } catch (RuntimeException e) {
                // A connection cut by cancel() can fail this way instead of with an IOException.
                if (!isCancelled()) {
                    throw e;
                }
            }
            // A cancel during the build makes it return null even if every fetch succeeded, and
            // state then stays CANCELLED.
            if (isCancelled()) {
                return null;
            }
            state = State.DONE;
            if (items == null) {
                return null;
            }
            // id and title come from the constructor, and the four public fields are copied as
            // they stand at this moment.
            Playlist playlist = new Playlist(id, title, items);
            playlist.description = description;
            playlist.artist = artist;
            playlist.imageUrl = imageUrl;
            playlist.album = album;
            return playlist;
        }

        private void expand(String address, String title, String description, List<AudioItem> items) throws IOException {
            URL url = new URL(address);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Published before the request so cancel() can disconnect it, and cleared in finally
            // so a later cancel finds nothing to cut.
            connection = conn;
            try {
                // 15000 ms limits for connecting and for each read, so a stalled server ends in a
                // timeout, which is an IOException.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                // Only exactly 200 is accepted, e.g. 204 throws, while FileDownloader accepts the
                // whole 2xx range.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + address);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                List<String> lines = new ArrayList<String>();
                String line;
                while (!isCancelled() && (line = reader.readLine()) != null) {
                    // Lines are trimmed, so the format test and both parsers see no outer spaces;
                    // lines read before a cancel are still parsed, though build then returns null.
                    lines.add(line.trim());
                }
                reader.close();
                // A file is PLS when its first line is [playlist] in any case; anything else, even
                // an empty file, is read as M3U, and an empty one adds no tracks.
                boolean pls = !lines.isEmpty() && "[playlist]".equalsIgnoreCase(lines.get(0));
                if (pls) {
                    readPls(url, lines, title, description, items);
                } else {
                    readM3u(url, lines, title, description, items);
                }
            } finally {
                connection = null;
                conn.disconnect();
            }
        }

        private static AudioItem listed(URL base, String file, String title, String length, String description) throws IOException {
            // A length of "-1" marks a live stream, and any other value or none gives WEB_FILE.
            // The entry is resolved against the playlist file's URL, so a relative "a.mp3" lands
            // in that file's folder and an absolute URL is kept; a malformed one throws and fails
            // the whole build.
            AudioItem.Type type = "-1".equals(length) ? AudioItem.Type.LIVE_STREAM : AudioItem.Type.WEB_FILE;
            return new AudioItem(title, description, new URL(base, file).toString(), type);
        }

        private static void readM3u(URL base, List<String> lines, String title, String description, List<AudioItem> items) throws IOException {
            String length = null;
            String name = null;
            for (String line : lines) {
                // An #EXTINF line sets the length and name for the next URL line only; both reset
                // after each track.
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // substring(8) skips the eight characters of "#EXTINF:": "#EXTINF:-1,Radio"
                    // gives length "-1" and name "Radio", and without a comma the whole rest
                    // becomes the length and the name is null.
                    length = (comma > 0) ? line.substring(8, comma).trim() : line.substring(8).trim();
                    name = (comma > 0) ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    items.add(listed(base, line, TextUtils.isEmpty(name) ? title : name, length, description));
                    length = null;
                    name = null;
                }
            }
        }

        private static void readPls(URL base, List<String> lines, String title, String description, List<AudioItem> items) throws IOException {
            Map<String, String> values = new HashMap<String, String>();
            List<String> numbers = new ArrayList<String>();
            for (String line : lines) {
                int equals = line.indexOf('=');
                // Keys are lowercased, so File1 and file1 match, and a repeated key keeps its last
                // value; [playlist] has no '=' and is skipped.
                if (equals > 0) {
                    String key = line.substring(0, equals).trim().toLowerCase();
                    values.put(key, line.substring(equals + 1).trim());
                    // Each fileN key records N in order of appearance, e.g. File2= gives "2",
                    // which then finds title2 and length2; NumberOfEntries is stored but never
                    // used.
                    if (key.startsWith("file")) {
                        numbers.add(key.substring(4));
                    }
                }
            }
            for (String number : numbers) {
                // A missing or empty titleN falls back to the title of the playlist-file entry.
                String name = values.get("title" + number);
                items.add(listed(base, values.get("file" + number), TextUtils.isEmpty(name) ? title : name, values.get("length" + number), description));
            }
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files, with the time it was saved.
     */
    public static class PlaylistFileStore {
        /**
         * A store object is single-use: start lets only the first readFile or writeFile leave
         * PENDING, and finish never overwrites CANCELLED, which another thread can set on the
         * public mode.
         */
        public enum PlaylistStoreMode { PENDING, READING, WRITING, DONE, FAILED, CANCELLED }

        public volatile PlaylistStoreMode mode = PlaylistStoreMode.PENDING;
        public long savedTimeMillis;
        private Playlist playlist;

        public PlaylistFileStore() {
        }

        public PlaylistFileStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return mode == PlaylistStoreMode.PENDING;
        }

        public boolean isRunning() {
            return mode == PlaylistStoreMode.READING || mode == PlaylistStoreMode.WRITING;
        }

        public boolean isCancelled() {
            return mode == PlaylistStoreMode.CANCELLED;
        }

        public boolean hasFailed() {
            return mode == PlaylistStoreMode.FAILED;
        }

        private synchronized boolean start(PlaylistStoreMode running) {
            if (mode != PlaylistStoreMode.PENDING) {
                return false;
            }
            mode = running;
            return true;
        }

        private synchronized void finish(PlaylistStoreMode end) {
            if (mode != PlaylistStoreMode.CANCELLED) {
                mode = end;
            }
        }

        /**
         * Throws FileNotFoundException when there is no such file and IOException when it cannot
         * be read; a file that holds no playlist leaves the store failed.
         */
        public void readFile(Context context, String filename) throws IOException {
            if (!start(PlaylistStoreMode.READING)) {
                return;
            }
            StringBuilder text = new StringBuilder();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
                try {
                    char[] buffer = new char[4096];
                    int count;
                    // Cancellation is polled between reads of up to 4096 characters.
                    while (!isCancelled() && (count = reader.read(buffer)) > 0) {
                        text.append(buffer, 0, count);
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                finish(PlaylistStoreMode.FAILED);
                throw e;
            }
            // A cancel during the read leaves mode CANCELLED and playlist untouched.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                // savedTime is required; a file without it fails just as malformed JSON does.
                savedTimeMillis = json.getLong("savedTime");
                playlist = parse(json);
                finish(PlaylistStoreMode.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                finish(PlaylistStoreMode.FAILED);
            }
        }

        public void writeFile(Context context, String filename) throws IOException {
            if (!start(PlaylistStoreMode.WRITING)) {
                return;
            }
            try {
                // savedTimeMillis is set even when the write then fails.
                savedTimeMillis = System.currentTimeMillis();
                JSONObject out = new JSONObject();
                out.put("savedTime", savedTimeMillis);
                // JSONObject.put with a null value stores no key, and parse reads a missing string
                // back as null through optString; playlist must be set, which only the
                // one-argument constructor or a read does.
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("description", playlist.description);
                out.put("artist", playlist.artist);
                out.put("imageUrl", playlist.imageUrl);
                out.put("album", playlist.album);
                out.put("activityClassName", playlist.activityClassName);
                out.put("updateMode", playlist.updateMode.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                // currentIndex goes out as it stands, -1 for an empty list; playOrder is not
                // stored, so a read playlist in SHUFFLE mode reshuffles on first use.
                out.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("url", item.url);
                    track.put("type", item.type.name());
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                out.put("tracks", tracks);
                // MODE_PRIVATE replaces any file of that name, and the JSON is written in one
                // piece as UTF-8 bytes.
                OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
                finish(PlaylistStoreMode.DONE);
            } catch (JSONException e) {
                finish(PlaylistStoreMode.FAILED);
                // A JSON error is rethrown wrapped in an IOException; mode is FAILED in both catch
                // branches.
                throw new IOException(e);
            } catch (IOException e) {
                finish(PlaylistStoreMode.FAILED);
                throw e;
            }
        }

        /** The playlist that was read, or the one given to write. */
        public Playlist toPlaylist(Context context) {
            // Returns the stored field only; the context is not used, and the result is null if
            // nothing was read or given.
            return playlist;
        }

        private static Playlist parse(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                // Missing optional strings come back as null; url and type are required, and a
                // type that is no AudioItem.Type constant throws IllegalArgumentException, which
                // readFile turns into FAILED.
                AudioItem item = new AudioItem(track.optString("title", null), track.optString("description", null),
                        track.getString("url"), AudioItem.Type.valueOf(track.getString("type")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                items.add(item);
            }
            // The constructor recomputes folder from the stored id and sets the index to 0 or -1,
            // and the saved currentIndex then overrides it.
            Playlist result = new Playlist(json.optString("id", null), json.optString("title", null), items);
            result.description = json.optString("description", null);
            result.artist = json.optString("artist", null);
            result.imageUrl = json.optString("imageUrl", null);
            result.album = json.optString("album", null);
            result.activityClassName = json.optString("activityClassName", null);
            result.updateMode = UpdateMode.valueOf(json.getString("updateMode"));
            result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            // Read back without a range check, so the value is whatever the file holds; for a file
            // that writeFile produced, it is the index that was saved.
            result.currentIndex = json.getInt("currentIndex");
            return result;
        }
    }
}
