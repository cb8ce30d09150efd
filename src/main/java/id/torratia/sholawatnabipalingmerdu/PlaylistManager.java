/*
 * Handles playlist requests on the worker thread. Work starts in onStartCommand, which acts on
 * CANCEL right away on the main thread, and then goes through onHandleIntent. LOAD reads a file
 * through loadPlaylist and reports loaded, not loaded or error. EXPAND rebuilds the current
 * playlist's tracks from four string-array resources and can then save it. SAVE writes the current
 * playlist. All of them share the static loadedPlaylist: SAVE and EXPAND read it, and a successful
 * LOAD or EXPAND replaces it. Because of that, SAVE and EXPAND need a prior successful LOAD or a
 * call to setLoadedPlaylist.
 */
package id.torratia.sholawatnabipalingmerdu;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs each queued action one at a time on the IntentService worker thread. Progress is written to
 * SharedPreferences so the static isLoading/isSaving/isExpanding checks can read it without an
 * instance. Results go out as local broadcasts.
 */
public class PlaylistManager extends IntentService {

  /**
   * Every action and broadcast name below starts with this prefix, and PREFS_NAME is derived from
   * it, so changing it also moves the stored status to another preferences file.
   */
  private static final String ACTION_PREFIX = "id.example.sholawatnabipalingmerdu.Audioplayer_1595557309_2f2cffdd3b.PlaylistManager.";

  /**
   * Actions handled in onHandleIntent; CANCEL is acted on in onStartCommand instead and does
   * nothing once it reaches the queue.
   */
  public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  /**
   * These go out through LocalBroadcastManager, so only receivers registered in this app's process
   * get them; each is sent with CATEGORY_DEFAULT added.
   */
  public static final String PLAYLIST_SAVED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  public static final String PLAYLIST_LOADED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  public static final String ERROR_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.ERROR";
  /**
   * FILENAME names the playlist file for LOAD, SAVE and EXPAND and is copied into most answering
   * broadcasts; the four *_RES_ID extras are string-array resource ids read only by EXPAND.
   */
  public static final String EXTRA_FILENAME = "id.example.sholawatnabipalingmerdu.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_TITLES_RES_ID = "id.example.sholawatnabipalingmerdu.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_FILES_RES_ID = "id.example.sholawatnabipalingmerdu.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "id.example.sholawatnabipalingmerdu.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "id.example.sholawatnabipalingmerdu.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * STATUS carries a PlaylistStatus constant name in error and not-loaded broadcasts; PLAYLIST_ID
   * carries Playlist.id.
   */
  public static final String EXTRA_STATUS = "id.example.sholawatnabipalingmerdu.PlaylistManager.extra.STATUS";
  public static final String EXTRA_PLAYLIST_ID = "id.example.sholawatnabipalingmerdu.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "id.example.sholawatnabipalingmerdu.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  /**
   * Read as a long; a value of 0 or less turns the file-age check off, and leaving it out means
   * DEFAULT_MAX_AGE_MILLISECS.
   */
  public static final String EXTRA_MAX_AGE_MILLISECS = "id.example.sholawatnabipalingmerdu.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /**
   * The action prefix without its trailing dot, so "...PlaylistManager." becomes
   * "...PlaylistManager".
   */
  public static final String PREFS_NAME = ACTION_PREFIX.substring(0, (ACTION_PREFIX.length() - 1));

  /**
   * Key under which setStatus writes the status name and readStatus reads it back.
   */
  public static final String PREFS_STATUS = "STATUS";

  /**
   * 24 * 60 * 60 * 1000 = 86,400,000 ms. This stays well inside int range, so the int product does
   * not overflow before widening to long.
   */
  public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 dia

  /**
   * Static so the playlist outlives this service instance, which is destroyed once its queue
   * drains.
   */
  private static Playlist loadedPlaylist;

  /**
   * Volatile because onStartCommand runs on the main thread while onHandleIntent reads these
   * fields on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by CANCEL and never reset in the shown code, so after a cancel every later LOAD or EXPAND
   * handled by this same instance ends as cancelled.
   */
  private volatile boolean cancelled;

  /**
   * The file of the current load or save, kept in a field so onStartCommand and onDestroy can mark
   * it CANCELLED from the main thread.
   */
  private volatile Playlist.PlaylistFile playlistFile;
  /**
   * The builder of the latest EXPAND; it stays set afterwards, so a LOAD later in the same
   * instance also treats a cancelled expander as a cancelled load.
   */
  private volatile Playlist.PlaylistBuilder expander;

  private LocalBroadcastManager broadcaster;

  /**
   * The name passed to IntentService is used for its worker thread.
   */
  public PlaylistManager() {
    super(PlaylistManager.class.getSimpleName());
  }

  /**
   * Builds an explicit LOAD intent for this service; the caller still has to pass it to
   * startService.
   */
  static Intent createLoadIntent(final Context context, final String fileName) {
    Intent loadIntent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
    loadIntent.putExtra(EXTRA_FILENAME, fileName);

    // 0 turns off the age check in loadPlaylist, which only applies when the limit is > 0. Any
    // file age is accepted.
    loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
    return loadIntent;
  }

  /**
   * Sets the status to FRESH, STALE, NOT_FOUND or ERROR_LOADING and returns a Playlist only for
   * FRESH; it sends no broadcast, leaving that and the cancel check to onHandleIntent.
   */
  private Playlist loadPlaylist(final String fileName, final long maxAgeMillisesconds) {
    Playlist loadedPlaylist = null;
    // Stored in the field before reading starts, so a cancel arriving during the read can change
    // this object's state.
    this.playlistFile = new Playlist.PlaylistFile();
    try {
      // Carrega o playlist do arquivo.
      final long now = System.currentTimeMillis();
      // The clock is read just before loading, so time spent reading does not count toward the
      // file's age.
      this.playlistFile.load(this, fileName);
      // A cancelled or failed load returns null. A failed one is ERROR_LOADING; a cancelled one
      // gets its status from the caller.
      if (this.playlistFile.isCancelled() || this.playlistFile.state == Playlist.PlaylistFile.FileState.FAILED) {
        // Carregamento cancelado ou com falha. Não faz parte do resultado.
        loadedPlaylist = null;
        setStatus(PlaylistStatus.ERROR_LOADING);
      } else {
        // A negative age means the file timestamp is later than now; it counts as stale like an
        // old file. Example: with a limit of 86,400,000, a file written 90,000,000 ms ago is
        // STALE.
        final long fileAge = (now - this.playlistFile.timestamp);
        if (maxAgeMillisesconds > 0 && (fileAge < 0 || fileAge > maxAgeMillisesconds)) {
          // O arquivo é muito velho para ser usado.
          setStatus(PlaylistStatus.STALE);
          loadedPlaylist = null;
        } else {
          // Only built for a fresh file; the static loadedPlaylist is left alone here and is
          // replaced in onHandleIntent.
          loadedPlaylist = new Playlist(this.playlistFile, this);
          setStatus(PlaylistStatus.FRESH);
          // This runs before onHandleIntent checks for cancellation and before loadedPlaylist is
          // replaced.
          AudioService.onPlaylistLoaded(loadedPlaylist);
        }
      }
    } catch (FileNotFoundException e) {
      // Must stay ahead of the IOException catch, since FileNotFoundException is a subclass; a
      // missing file is reported as NOT_FOUND so receivers can tell it apart from a read error.
      loadedPlaylist = null;
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      loadedPlaylist = null;
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return loadedPlaylist;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * Installs the playlist that SAVE and EXPAND work on without a LOAD; the stored status is not
   * changed.
   */
  static void setLoadedPlaylist(final Playlist playlist) {
    loadedPlaylist = playlist;
  }

  /**
   * Called by SAVE and by EXPAND when it is asked to save afterwards; every path ends in exactly
   * one broadcast, saved or error.
   */
  private void savePlaylist(final Playlist playlist, final String fileName) {
    // A null playlist or a null or empty name is reported as ERROR_SAVING, and no file is written.
    if (playlist == null || fileName == null || "".equals(fileName)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the field with a file wrapping the given playlist, so a cancel from now on
      // reaches this save's file.
      this.playlistFile = new Playlist.PlaylistFile(playlist);
      try {
        this.playlistFile.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(fileName);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
      }
    }
  }

  /**
   * The status is stored before any broadcast that follows, because broadcastError and the
   * not-loaded broadcast send this.status.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    saveStatus(PREFS_STATUS, this.status);
  }

  private void broadcastPlaylistSaved(final String fileName) {
    Intent intent = new Intent();
    intent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, fileName);
    this.broadcaster.sendBroadcast(intent);
  }

  /**
   * If preferences or the editor are null, the write is skipped and only the status field holds
   * the new value.
   */
  private void saveStatus(String key, PlaylistStatus status) {
    final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit() writes synchronously, so readers in other components see the new status as soon
        // as this returns.
        editor.commit();
      }
    }
  }

  /**
   * A null file name or id is left out of the intent; the status extra is always present.
   */
  private void broadcastError(final String fileName, final String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ERROR_BROADCAST_ACTION);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (fileName != null) intent.putExtra(EXTRA_FILENAME, fileName);
    if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    this.broadcaster.sendBroadcast(intent);
  }

  /**
   * EXPANDING counts as both loading and saving in the checks below.
   */
  static boolean isExpanding(final ContextWrapper contextWrapper) {
    return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }

  /**
   * Null until a LOAD succeeds, an EXPAND completes or setLoadedPlaylist is called.
   */
  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  /**
   * Reads the stored status rather than the instance field, so it can be asked from any component,
   * even after the service has stopped.
   */
  static boolean isLoading(final ContextWrapper contextWrapper) {
    final PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(final ContextWrapper contextWrapper) {
    final PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  /**
   * valueOf throws IllegalArgumentException if the stored string is not a current PlaylistStatus
   * constant name.
   */
  private static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
    // With no preferences or no stored key, the answer is UNKNOWN.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME,
        Context.MODE_PRIVATE);
    if (preferences != null && preferences.contains(PREFS_STATUS)) {
      status =
          PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS,
              PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // onCreate runs before any onStartCommand or onHandleIntent, so every broadcast helper can
    // rely on this being set.
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is left to finish. Only a pending or running load is marked cancelled.
    if (this.status != PlaylistStatus.SAVING) {
      if (this.playlistFile != null) {
        if (this.playlistFile.state == Playlist.PlaylistFile.FileState.PENDING || this.playlistFile.state == Playlist.PlaylistFile.FileState.RUNNING) {
          this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
      }
    }
    // An expander is cancelled whatever the status, unlike the file above, which a save keeps.
    if (this.expander != null) {
      if (this.expander.state == Playlist.PlaylistBuilder.ExpanderState.PENDING || this.expander.state == Playlist.PlaylistBuilder.ExpanderState.RUNNING) {
        this.expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        /* Processa ação ACTION_LOAD */
        setStatus(PlaylistStatus.LOADING);
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra, files older than one day are rejected. createLoadIntent passes 0
        // explicitly.
        final long maxAgeMillisesconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        // An empty or missing name fails at once with ERROR_LOADING, and loadPlaylist is never
        // called.
        if (fileName == null || "".equals(fileName)) {
          /* Nome do arquivo não especificado. */
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        } else {
          /* Tenta carregar o playlist. */
          Playlist playlist = loadPlaylist(fileName, maxAgeMillisesconds);
          // Cancellation takes priority over the load result. A cancelled load is reported through
          // the error broadcast, never as loaded or not loaded.
          if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
            /* Operação cancelada. */
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          } else {
            // A null playlist means STALE, NOT_FOUND or ERROR_LOADING; the status extra tells
            // receivers which.
            if (playlist == null) {
              /* Falha ao tentar carregar playlist. */
              Intent playlistNotLoadedIntent = new Intent();
              playlistNotLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
              playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              playlistNotLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
              playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
              this.broadcaster.sendBroadcast(playlistNotLoadedIntent);
            } else {
              Intent playlistLoadedIntent = new Intent();
              playlistLoadedIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
              playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaced only on success. A failed or stale load keeps the previously loaded
              // playlist.
              loadedPlaylist = playlist;
              playlistLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
              // Receivers get only the id; the Playlist itself is read through getLoadedPlaylist,
              // which was updated just before.
              playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              this.broadcaster.sendBroadcast(playlistLoadedIntent);
            }
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        /* Processa ação ACTION_EXPAND */
        setStatus(PlaylistStatus.EXPANDING);
        /* Recupera o playlist atualmente carregado. */
        Playlist playlist = loadedPlaylist;
        // Stays null if the cancel flag was already set or getResources returned null; the checks
        // after the build sort out which case it was.
        Playlist expandedPlaylist = null;
        if (playlist == null) {
          /* Nenhum playlist carregado para expandir. */
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          // There is neither a playlist id nor a file name to report, so the broadcast carries
          // only the status.
          broadcastError(null, null);
        } else {
          // Kept so the cancel and error broadcasts below can name the source playlist.
          final String playlistId = playlist.id;
          // The four array ids default to 0, which is not a valid resource id. getStringArray
          // throws Resources.NotFoundException for it, and that is not caught here.
          final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          // The same name is the save target when saveAfterExpanding is true.
          final String fileName =  intent.getStringExtra(EXTRA_FILENAME);
          // An empty name disables saving. A null name still passes here and ends in ERROR_SAVING
          // inside savePlaylist.
          final boolean saveAfterExpanding = !("".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (this.cancelled) {
            /* A ação foi cancelada. */
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
          } else {
            final Resources resources = getResources();
            if (resources != null) {
              // Assigned to the field before the arrays are read and the build runs, so a cancel
              // arriving during either one reaches this builder.
              expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
              final String[] files = resources.getStringArray(filesResourceId);
              final String[] titles = resources.getStringArray(titlesResourceId);
              final String[] descriptions = resources.getStringArray(descriptionsResourceId);
              final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
              // Only the id, name and these four fields come from the current playlist; setTracks
              // supplies the tracks from the four arrays.
              expander.author = playlist.author;
              expander.coverImage = playlist.coverImage;
              expander.category = playlist.category;
              expander.description = playlist.description;
              expandedPlaylist = expander.setTracks(files, titles, descriptions, trackTypes).build();
            }
          }
          // Checked after build so a cancel that arrived during expansion overrides a completed
          // result.
          if ((expander != null) && expander.isCancelled()) {
            /* A ação foi cancelada. */
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            /* A fase de expansiva foi realizada sem problemas. */
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist, which also becomes loadedPlaylist below.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            /* Avisa que o playlist foi expandido */
            Intent playlistExpandedIntent = new Intent();
            playlistExpandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before the broadcast so receivers calling getLoadedPlaylist already get the
            // expanded playlist.
            loadedPlaylist = expandedPlaylist;

            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            this.broadcaster.sendBroadcast(playlistExpandedIntent);
            // Runs after the EXPANDED broadcast. The save then overwrites the stored status with
            // SAVING and SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              /* Salva o playlist no arquivo. */
              savePlaylist(expandedPlaylist, fileName);
            }
          } else if (!this.cancelled) {
            /* Ocorreu um erro durante a expansão do playlist. */
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            // Reached with a null result and the flag still clear, as when getResources returned
            // null. A flag set before the build already sent CANCELLED_EXPANDING, and the
            // condition keeps a second error from following it.
            broadcastError(null, playlistId);
          }
        }
      } else if (ACTION_SAVE.equals(action)) {
        /* Processa ação ACTION_SAVE */
        setStatus(PlaylistStatus.SAVING);
        // SAVING is stored before the name and playlist are checked; savePlaylist then stores its
        // own outcome.
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        /* Recupera o playlist atualmente carregado. */
        final Playlist playlist = loadedPlaylist;
        // SAVE always writes the static loadedPlaylist; no extra selects another playlist.
        savePlaylist(playlist, fileName);
      } else if (ACTION_CANCEL.equals(action)) {
        /* ACTION_CANCEL é tratada em onStartCommand. */
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Only CANCEL is acted on here; every intent, CANCEL included, then goes to super.
    if (intent != null) {
      String action = intent.getAction();
      // onStartCommand runs on the main thread before the intent is queued. This lets a cancel
      // reach work already running on the worker thread instead of waiting behind it.
      if (ACTION_CANCEL.equals(action)) {
        /* Processa ação ACTION_CANCEL, alterando a flag cancelled para true. */
        this.cancelled = true;
        // Setting the file's state makes playlistFile.isCancelled true, which loadPlaylist and
        // onHandleIntent check on the worker thread.
        if (this.playlistFile != null) {
          this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (this.expander != null) {
          this.expander.cancel();
        }
        // Stopping the service leads to onDestroy, which repeats the cancel marking for a file or
        // expander still PENDING or RUNNING.
        stopSelf();
      }
    }
    // The cancel intent is still queued, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
}
