/*
 * Holds a playlist's metadata and tracks, and builds one in two ways. PlaylistFile reads or writes
 * it as one JSON object in the app's private files. PlaylistExpander fills it from parallel string
 * arrays. Both keep a state that another thread may set to CANCELLED; their loops check it between
 * tracks, and once it is CANCELLED no later state replaces it. The keys save writes are the keys
 * load reads, for the playlist and for each track.
 */
package com.galronor.how_you_like_that_offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * A playlist and its tracks.
 */
public class Playlist {

    /**
     * Any of these but id may be null; load sets a key that is absent to null.
     */
    public String id, name, description, author, album, artist, artwork, category;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's private files. CANCELLED set in state
     * cancels the work.
     */
    public static class PlaylistFile {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile, so a CANCELLED set from another thread is seen by the thread running load or
         * save.
         */
        public volatile LoaderState state = LoaderState.PENDING;

        /**
         * The file's modification time in milliseconds.
         */
        public long lastModified;

        private Playlist playlist;
        private boolean saving;

        public PlaylistFile() {}

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * CANCELLED sticks: once it is set, RUNNING, DONE and FAILED no longer overwrite it.
         */
        private void setState(LoaderState newState) {
            if (!isCancelled())
                state = newState;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        /**
         * RUNNING covers both loading and saving; the saving flag that save sets tells them apart.
         */
        public boolean isLoading() {
            return isRunning() && !saving;
        }

        public boolean isSaving() {
            return isRunning() && saving;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        /**
         * Reads the playlist and the file's modification time. A file that is not a playlist
         * leaves this loader FAILED; a missing one throws FileNotFoundException.
         */
        public void load(Context context, String filename) throws IOException {
            // The state becomes RUNNING before the existence check, so a missing file throws while
            // the state stays RUNNING.
            setState(LoaderState.RUNNING);
            File file = context.getFileStreamPath(filename);
            if (!file.exists())
                throw new FileNotFoundException(file.getPath());

            lastModified = file.lastModified();
            try (InputStream in = context.openFileInput(filename);
                 Scanner scanner = new Scanner(in, "UTF-8")) {
                // The \A delimiter makes the whole file a single token. An empty file has no token
                // and fails to parse, which ends in FAILED.
                JSONObject json = new JSONObject(scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "");
                // id and tracks are required, and either one missing throws JSONException and ends
                // in FAILED. The other keys fall back to null.
                Playlist read = new Playlist(json.getString("id"), json.optString("name", null));
                read.description = json.optString("description", null);
                read.author = json.optString("author", null);
                read.album = json.optString("album", null);
                read.artist = json.optString("artist", null);
                read.artwork = json.optString("artwork", null);
                read.category = json.optString("category", null);

                JSONArray tracks = json.getJSONArray("tracks");
                // A cancel stops the loop, but the tracks read so far are still stored as the
                // playlist, while the state stays CANCELLED.
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    read.tracks.add(new AudioItem(track.optString("title", null), track.optString("path", null),
                      track.optString("description", null), track.optString("type", null)));
                }
                playlist = read;
                setState(LoaderState.DONE);
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
            }
        }

        /**
         * The playlist that load read, or the one given to this file.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Needs a playlist, either from the constructor or from an earlier load. openFileOutput
         * with MODE_PRIVATE replaces the file's earlier content.
         */
        public void save(Context context, String filename) throws IOException {
            saving = true;
            setState(LoaderState.RUNNING);
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                // Android's JSONObject.put drops a key whose value is null. Null fields are
                // therefore left out of the file, and load reads them back as null.
                for (AudioItem track : playlist.tracks) {
                    tracks.put(new JSONObject().put("title", track.title).put("path", track.path)
                      .put("description", track.description).put("type", track.type));
                }
                JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                  .put("description", playlist.description)
                  .put("author", playlist.author).put("album", playlist.album)
                  .put("artist", playlist.artist).put("artwork", playlist.artwork)
                  .put("category", playlist.category).put("tracks", tracks);
                // UTF-8 matches the charset that load's Scanner decodes with.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                setState(LoaderState.DONE);
            } catch (JSONException | IOException e) {
                setState(LoaderState.FAILED);
                // The state is set to FAILED before the rethrow. A JSONException reaches the
                // caller wrapped in an IOException.
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist with the given id and name from the app's string arrays: one track for
     * each entry of files, with the title, description and track type at the same index.
     */
    public static class PlaylistExpander {

        public String author, album, artist, artwork, description, category;

        private final Playlist playlist;
        /**
         * volatile for the same reason as PlaylistFile's state; this one uses PENDING, RUNNING,
         * DONE and CANCELLED.
         */
        private volatile PlaylistFile.LoaderState state = PlaylistFile.LoaderState.PENDING;

        public PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        public boolean isCancelled() {
            return state == PlaylistFile.LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistFile.LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistFile.LoaderState.PENDING;
        }

        /**
         * May be called from another thread; expand stops before its next track.
         */
        public void cancel() {
            state = PlaylistFile.LoaderState.CANCELLED;
        }

        /**
         * Stops adding tracks once cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // As in PlaylistFile, a CANCELLED state is not overwritten.
            if (!isCancelled())
                state = PlaylistFile.LoaderState.RUNNING;

            // titles, descriptions and trackTypes must each be at least as long as files, or an
            // ArrayIndexOutOfBoundsException is thrown. For example, 3 files give 3 tracks, each
            // pairing files[i] with titles[i]. Tracks are appended, so a second expand adds to the
            // first.
            for (int i = 0; i < files.length && !isCancelled(); i++)
                playlist.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));

            if (!isCancelled())
                state = PlaylistFile.LoaderState.DONE;
            return this;
        }

        /**
         * Copies the public fields at the time of the call, so set them first. Every call returns
         * the same Playlist instance.
         */
        public Playlist build() {
            playlist.author = author;
            playlist.album = album;
            playlist.artist = artist;
            playlist.artwork = artwork;
            playlist.description = description;
            playlist.category = category;
            return playlist;
        }
    }
}
