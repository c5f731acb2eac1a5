/*
 * Holds a playlist's details and its tracks, with two helpers that produce one. PlaylistLoader
 * writes a playlist to an app-private file and reads it back in the same field order, putting a
 * boolean before each string so that nulls survive the round trip. PlaylistExpander gathers
 * details and parallel arrays of track fields, then copies them into a new Playlist. Both helpers
 * keep volatile progress and cancel flags, so other threads read current values, and in both a
 * cancel turns the result into null.
 */
package com.velbetor.app;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks with the details the playlist managers keep.
 */
class Playlist {

    String id;
    String name;
    String description;
    String author;
    String category;
    String artwork;
    long createdTime;
    long modifiedTime;
    /**
     * Final and created with the object, so tracks is never null; the helpers add to it rather
     * than replace it.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    /**
     * Reads and writes a playlist in the app's private files.
     */
    static class PlaylistLoader {

        enum LoadCancelState { NONE, CANCELLED }

        /**
         * Only this initializer and outside code write it; load checks it before each track and
         * again at the end, and nothing here sets it back to NONE.
         */
        volatile LoadCancelState cancelState = LoadCancelState.NONE;

        /** When the playlist read by load was saved. */
        long timestamp;

        private Playlist playlist;
        private volatile boolean loading;
        private volatile boolean saving;
        private volatile boolean failed;

        PlaylistLoader() {
        }

        /**
         * save reads this playlist, so with the no-argument constructor playlist stays null until
         * a load succeeds.
         */
        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when no playlist was saved under the filename.
         */
        void load(Context context, String filename) throws IOException {
            loading = true;
            // When the file is missing, opening it throws before timestamp is read, so timestamp
            // keeps its old value and failed is set.
            try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
                // File.lastModified gives milliseconds since the epoch, or 0 when the time can't
                // be read.
                timestamp = context.getFileStreamPath(filename).lastModified();
                Playlist read = new Playlist();
                read.id = readString(in);
                read.name = readString(in);
                read.description = readString(in);
                read.author = readString(in);
                read.category = readString(in);
                read.artwork = readString(in);
                read.createdTime = in.readLong();
                read.modifiedTime = in.readLong();
                // The count comes first in the file; a cancel stops the loop between tracks, so
                // with 3 tracks and a cancel after the first, one track is read and the rest of
                // the stream is left unread.
                for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
                    // Java evaluates arguments left to right, so the four strings come off the
                    // stream as file, title, description and type, the order save writes them.
                    read.tracks.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
                }
                // A cancel gives null even if every track was read, so createPlaylist then returns
                // null.
                playlist = isCancelled() ? null : read;
            } catch (IOException e) {
                // Nothing here clears failed, so it stays true for this loader after any failed
                // load or save.
                failed = true;
                throw e;
            } finally {
                // Runs after success, failure and cancel alike, so isLoading is false once load
                // returns or throws.
                loading = false;
            }
        }

        /**
         * Returns the playlist from the constructor or the last load, or null; the context goes
         * unused.
         */
        Playlist createPlaylist(Context context) {
            return playlist;
        }

        void save(Context context, String filename) throws IOException {
            saving = true;
            // MODE_PRIVATE replaces any existing file rather than appending, and every field below
            // must keep the order load reads them in.
            try (DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
                writeString(out, playlist.id);
                writeString(out, playlist.name);
                writeString(out, playlist.description);
                writeString(out, playlist.author);
                writeString(out, playlist.category);
                writeString(out, playlist.artwork);
                out.writeLong(playlist.createdTime);
                out.writeLong(playlist.modifiedTime);
                // The count goes before the tracks so that load knows how many groups of four
                // strings follow.
                out.writeInt(playlist.tracks.size());
                for (AudioItem track : playlist.tracks) {
                    writeString(out, track.file);
                    writeString(out, track.title);
                    writeString(out, track.description);
                    writeString(out, track.type);
                }
            } catch (IOException e) {
                failed = true;
                throw e;
            } finally {
                saving = false;
            }
        }

        boolean hasFailed() {
            return failed;
        }

        boolean isCancelled() {
            return cancelState == LoadCancelState.CANCELLED;
        }

        boolean isLoading() {
            return loading;
        }

        boolean isSaving() {
            return saving;
        }

        private static void writeString(DataOutputStream out, String value) throws IOException {
            // writeUTF can't write null, so a flag marks it; writeUTF also throws
            // UTFDataFormatException for a string over 65535 encoded bytes.
            out.writeBoolean(value != null);
            if (value != null) {
                out.writeUTF(value);
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            // Mirrors writeString: a false flag means null, and no string follows it.
            return in.readBoolean() ? in.readUTF() : null;
        }
    }

    /**
     * Builds a playlist with the given id and name from arrays of track details.
     */
    static class PlaylistExpander {

        /**
         * id and name are fixed at construction; the other details are set on the fields directly
         * before build.
         */
        final String id;
        final String name;
        String description;
        String author;
        String category;
        String artwork;
        long createdTime;
        long modifiedTime;

        /**
         * Collects tracks across addTracks calls; build copies the entries into a new list, so
         * tracks added later don't reach a playlist already built.
         */
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean addingTracks;
        private volatile boolean building;
        private volatile boolean cancelled;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track per entry; the four arrays run in step.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            addingTracks = true;
            // A cancel stops adding between entries; files sets the count, so a shorter titles,
            // descriptions or types array throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
            }
            // This isn't in a finally, so when an entry throws, addingTracks stays true.
            addingTracks = false;
            return this;
        }

        /**
         * Returns null once cancelled.
         */
        Playlist build() {
            building = true;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.createdTime = createdTime;
            playlist.modifiedTime = modifiedTime;
            playlist.tracks.addAll(tracks);
            building = false;
            // The playlist is built even when cancelled and then dropped; cancelled is read last,
            // so a cancel arriving during the copy also gives null.
            return cancelled ? null : playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isAddingTracks() {
            return addingTracks;
        }

        boolean isBuilding() {
            return building;
        }
    }
}
