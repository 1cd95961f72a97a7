/*
 * Holds a playlist's identity, metadata and ordered tracks, with two helpers that produce one.
 * PlaylistLoader writes a playlist as one JSON object with its tracks and a dateSaved time to the
 * app's files directory, and reads such a file back into a new Playlist. Its volatile flags tell
 * whether it is loading, saving, cancelled or failed. PlaylistBuilder fills a playlist from
 * parallel arrays, copies its metadata in on build, and returns null once cancelled.
 */
package com.cyriRo.wongbumen;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks with its metadata.
 */
final class Playlist {
    final String id;
    final String name;
    String description;
    String version;
    String owner;
    String category;
    String author;
    String artwork;
    String genre;
    /**
     * The field is final but the list is mutable, so loaders and builders add tracks to it
     * directly.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Writes a playlist to a file in the app's files directory, with the time it was saved, and
     * reads it back.
     */
    static final class PlaylistLoader {
        enum CancelMode {
            NONE,
            /** A load that is running stops, and the loader reports itself cancelled. */
            CANCEL,
            /** The loader runs on to the end, so what it has read or written is kept. */
            SAVE_TO_PREFERENCES
        }

        /**
         * Only CANCEL is acted on, between tracks during load; NONE and SAVE_TO_PREFERENCES both
         * let the load run to the end.
         */
        volatile CancelMode cancelMode = CancelMode.NONE;
        /** Wall-clock millis at which the file that was loaded or saved last was saved. */
        long dateSaved;
        /**
         * The source for save, and after a load the result that createPlaylist returns; load
         * clears it first, so a failed or cancelled load leaves it null.
         */
        private Playlist playlist;
        private volatile boolean loading;
        private volatile boolean saving;
        private volatile boolean cancelled;
        private volatile boolean failed;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        void save(Context context, String filename) throws IOException {
            // failed is reset on each call and set only by an exception, and saving is cleared in
            // finally whatever happens.
            saving = true;
            failed = false;
            try (OutputStream out = new FileOutputStream(context.getFileStreamPath(filename))) {
                // JSONObject.put with a null value leaves the key out, so unset metadata is simply
                // absent and load's optString turns it back into null.
                JSONObject json = new JSONObject()
                    .put("id", playlist.id).put("name", playlist.name)
                    .put("description", playlist.description).put("version", playlist.version)
                    .put("owner", playlist.owner).put("category", playlist.category)
                    .put("author", playlist.author).put("artwork", playlist.artwork)
                    .put("genre", playlist.genre);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", item.file).put("title", item.title)
                        .put("description", item.description).put("trackType", item.trackType));
                }
                // The same time goes into the file and into dateSaved, and dateSaved changes only
                // after the write has succeeded.
                long now = System.currentTimeMillis();
                json.put("tracks", tracks).put("dateSaved", now);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                dateSaved = now;
            }
            catch (JSONException | IOException e) {
                failed = true;
                // A JSONException is wrapped, so callers need to catch only IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            finally {
                saving = false;
            }
        }

        /**
         * Reads the named file. Throws FileNotFoundException when there is none.
         */
        void load(Context context, String filename) throws IOException {
            loading = true;
            failed = false;
            cancelled = false;
            // Cleared before reading, so an earlier playlist never survives a failed or cancelled
            // load.
            playlist = null;
            try (InputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The whole file is read into memory before parsing; read returns -1 at the end.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // id, name, tracks and dateSaved are required and throw when absent; every other
                // playlist or track field may be missing and becomes null.
                Playlist loaded = new Playlist(json.getString("id"), json.getString("name"));
                loaded.description = json.optString("description", null);
                loaded.version = json.optString("version", null);
                loaded.owner = json.optString("owner", null);
                loaded.category = json.optString("category", null);
                loaded.author = json.optString("author", null);
                loaded.artwork = json.optString("artwork", null);
                loaded.genre = json.optString("genre", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    // Checked before each track, so a cancel stops at a track boundary, leaves
                    // playlist null and keeps the old dateSaved; finally still clears loading.
                    if (cancelMode == CancelMode.CANCEL) {
                        cancelled = true;
                        return;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(track.optString("file", null), track.optString("title", null),
                        track.optString("description", null), track.optString("trackType", null)));
                }
                dateSaved = json.getLong("dateSaved");
                // Published only after every track and dateSaved have been read.
                playlist = loaded;
            }
            catch (JSONException | IOException e) {
                failed = true;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            finally {
                loading = false;
            }
        }

        boolean isLoading() {
            return loading;
        }

        boolean isSaving() {
            return saving;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean hasFailed() {
            return failed;
        }

        /**
         * Returns the playlist held now: the one passed to the constructor, or what the last load
         * produced, which is null when that load failed or was cancelled.
         */
        Playlist createPlaylist(Context context) {
            return playlist;
        }
    }

    /**
     * Builds a playlist from parallel arrays of track files, titles, descriptions and types.
     */
    static final class PlaylistBuilder {
        String description;
        String version;
        String owner;
        String category;
        String author;
        String artwork;
        String genre;
        private final Playlist playlist;
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        PlaylistBuilder(String id, String name) {
            playlist = new Playlist(id, name);
        }

        /**
         * All four arrays are read at the same index and files sets the count, so the others must
         * be at least as long. A cancel stops adding at the next index and keeps the tracks
         * already added, and another call appends more.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            running = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            running = false;
            return this;
        }

        /**
         * Returns the playlist, or null when the builder was cancelled.
         */
        Playlist build() {
            // A cancel made any time before build, even after every track was added, makes it
            // return null.
            if (cancelled) {
                return null;
            }
            // Metadata is copied only at build time, so fields set after addTracks still reach the
            // playlist.
            playlist.description = description;
            playlist.version = version;
            playlist.owner = owner;
            playlist.category = category;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.genre = genre;
            return playlist;
        }

        boolean isStarted() {
            return started;
        }

        boolean isRunning() {
            return running;
        }

        boolean isCancelled() {
            return cancelled;
        }

        void cancel() {
            cancelled = true;
        }
    }
}
