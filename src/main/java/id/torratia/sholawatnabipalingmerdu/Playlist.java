/*
 * Holds an immutable playlist and two helpers for it. PlaylistFile turns a playlist into flat
 * properties and back: keys like "track.0.title" sit alongside a "tracks" count, and the
 * properties are saved to and loaded from an app file with a timestamp. PlaylistBuilder collects
 * tracks from parallel arrays and builds a playlist unless it was cancelled. Both helpers keep a
 * volatile state that another thread can read or set.
 */
package id.torratia.sholawatnabipalingmerdu;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * A playlist: its description and its tracks. PlaylistFile keeps it among the app's files and
 * PlaylistBuilder makes one with new tracks.
 */
public class Playlist {

  /**
   * One track: the file or address it plays, its title, description and type.
   */
  public static class Track {
    public final String file;
    public final String title;
    public final String description;
    public final String type;

    public Track(String file, String title, String description, String type) {
      this.file = file;
      this.title = title;
      this.description = description;
      this.type = type;
    }
  }

  public final String id;
  public final String name;
  public final String author;
  public final String coverImage;
  public final String category;
  public final String description;
  public final List<Track> tracks;

  private Playlist(String id, String name, String author, String coverImage, String category, String description,
      List<Track> tracks) {
    this.id = id;
    this.name = name;
    this.author = author;
    this.coverImage = coverImage;
    this.category = category;
    this.description = description;
    // The copy keeps later changes to the builder's list out of this playlist, and callers cannot
    // change the result.
    this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
  }

  public Playlist(PlaylistFile file, Context context) {
    // Missing keys give null fields.
    this(file.get("id"), file.get("name"), file.get("author"), file.get("coverImage"), file.get("category"),
        file.get("description"), file.tracks());
  }

  /**
   * A playlist in a file of the app's files, as a properties file. A file that is not one ends
   * FAILED.
   */
  public static class PlaylistFile {

    public enum FileState {
      PENDING, RUNNING, DONE, CANCELLED, FAILED
    }

    /**
     * Volatile, so a state set by another thread, such as CANCELLED, is seen here.
     */
    public volatile FileState state = FileState.PENDING;

    /**
     * When the file was saved.
     */
    public long timestamp;

    private final Properties properties = new Properties();

    public PlaylistFile() {
    }

    public PlaylistFile(Playlist playlist) {
      // Null fields are left out, so loading gives them back as null.
      put("id", playlist.id);
      put("name", playlist.name);
      put("author", playlist.author);
      put("coverImage", playlist.coverImage);
      put("category", playlist.category);
      put("description", playlist.description);
      // The count tells tracks() how many indices to read.
      put("tracks", Integer.toString(playlist.tracks.size()));
      for (int i = 0; i < playlist.tracks.size(); i++) {
        Track track = playlist.tracks.get(i);
        // Example: the first track's file is stored under "track.0.file".
        put("track." + i + ".file", track.file);
        put("track." + i + ".title", track.title);
        put("track." + i + ".description", track.description);
        put("track." + i + ".type", track.type);
      }
    }

    private void put(String key, String value) {
      if (value != null) {
        this.properties.setProperty(key, value);
      }
    }

    String get(String key) {
      return this.properties.getProperty(key);
    }

    List<Track> tracks() {
      List<Track> tracks = new ArrayList<>();
      // The count must parse, and load checks that it does; a missing track key becomes a null
      // field.
      for (int i = 0; i < Integer.parseInt(get("tracks")); i++) {
        tracks.add(new Track(get("track." + i + ".file"), get("track." + i + ".title"),
            get("track." + i + ".description"), get("track." + i + ".type")));
      }
      return tracks;
    }

    public boolean isCancelled() {
      return this.state == FileState.CANCELLED;
    }

    public void load(Context context, String fileName) throws IOException {
      this.state = FileState.RUNNING;
      try (InputStream in = context.openFileInput(fileName)) {
        this.properties.load(in);
        // A missing or malformed timestamp throws NumberFormatException, which is an
        // IllegalArgumentException, so the file ends FAILED.
        this.timestamp = Long.parseLong(get("timestamp"));
        // The count is parsed only to check it, so tracks() will not throw on the count later.
        Integer.parseInt(get("tracks"));
      } catch (IllegalArgumentException e) {
        // Malformed escapes in the file also throw IllegalArgumentException and end here, while an
        // IOException propagates and leaves the state RUNNING.
        this.state = FileState.FAILED;
        return;
      }
      // Only RUNNING becomes DONE, so a CANCELLED set by another thread in the meantime is kept.
      if (this.state == FileState.RUNNING) {
        this.state = FileState.DONE;
      }
    }

    public void save(Context context, String fileName) throws IOException {
      this.state = FileState.RUNNING;
      this.timestamp = System.currentTimeMillis();
      // The timestamp is stored as a property so that load can read it back.
      put("timestamp", Long.toString(this.timestamp));
      try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
        // store writes ISO 8859-1 with escapes, which is what load reads back.
        this.properties.store(out, null);
      }
      // An IOException skips this line and leaves the state RUNNING.
      this.state = FileState.DONE;
    }
  }

  /**
   * Makes a playlist with the given tracks. A cancelled builder builds nothing.
   */
  public static class PlaylistBuilder {

    public enum ExpanderState {
      PENDING, RUNNING, DONE, CANCELLED
    }

    /**
     * Volatile, so a cancel from another thread stops the loop in setTracks and makes build return
     * null.
     */
    public volatile ExpanderState state = ExpanderState.PENDING;

    public String author;
    public String coverImage;
    public String category;
    public String description;

    private final String id;
    private final String name;
    private final List<Track> tracks = new ArrayList<>();

    public PlaylistBuilder(String id, String name) {
      this.id = id;
      this.name = name;
    }

    public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
      // Only PENDING moves to RUNNING, so a cancelled builder stays cancelled.
      if (this.state == ExpanderState.PENDING) {
        this.state = ExpanderState.RUNNING;
      }
      // Each call replaces the tracks rather than adding to them.
      this.tracks.clear();
      // The title, description and type arrays must be at least as long as files. A cancel during
      // the loop stops adding and leaves a partial list.
      for (int i = 0; i < files.length && !isCancelled(); i++) {
        this.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
      }
      return this;
    }

    public Playlist build() {
      if (isCancelled()) {
        // null, rather than a playlist, marks a cancelled build.
        return null;
      }
      this.state = ExpanderState.DONE;
      // The constructor copies the list, so the builder can change later without touching this
      // playlist.
      return new Playlist(this.id, this.name, this.author, this.coverImage, this.category, this.description, this.tracks);
    }

    public void cancel() {
      // This also overrides DONE, so a later build returns null.
      this.state = ExpanderState.CANCELLED;
    }

    public boolean isCancelled() {
      return this.state == ExpanderState.CANCELLED;
    }
  }
}
