/*
 * Runs playlist work on the IntentService worker thread: loading a saved playlist file, expanding
 * the in-memory current playlist with tracks read from string-array resources, and saving a
 * playlist to a file. Each step records a PlaylistStatus both in the instance field and in shared
 * preferences, so the static isLoading/isSaving/getStatus helpers can read it from any context.
 * Results are sent as local broadcasts carrying the filename, playlist id or status name. The
 * static currentPlaylist is shared state: successful load and expand broadcasts replace it, and
 * expand and save read it. Cancel requests are caught in onStartCommand on the main thread, ahead
 * of any queued work.
 */
package com.cyriRo.wongbumen;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1613315972_edb543cf5b_PlaylistManager extends IntentService {
    /**
     * Prefix for the action and broadcast names, so receivers can build matching filters from
     * getNamePrefix.
     */
    private static final String namePrefix = "com.cyriRo.wongbumen.Audioplayer_1613315972_edb543cf5b.PlaylistManager.";
    /**
     * Name of the private shared-preferences file that holds the persisted status under
     * PREF_STATUS.
     */
    private static final String sharedPrefsId = "com.cyriRo.wongbumen.Audioplayer_1613315972_edb543cf5b.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = namePrefix + "action.LOAD";
    private static final String ACTION_EXPAND = namePrefix + "action.EXPAND";
    private static final String ACTION_SAVE = namePrefix + "action.SAVE";
    private static final String ACTION_CANCEL = namePrefix + "action.CANCEL";

    private static final String broadcastError = namePrefix + "broadcast.ERROR";
    private static final String broadcastPlaylistSaved = namePrefix + "broadcast.PLAYLIST_SAVED";
    private static final String broadcastPlaylistLoaded = namePrefix + "broadcast.PLAYLIST_LOADED";
    private static final String broadcastPlaylistNotLoaded = namePrefix + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String broadcastPlaylistExpanded = namePrefix + "broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME = "com.cyriRo.wongbumen.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.cyriRo.wongbumen.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.cyriRo.wongbumen.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.cyriRo.wongbumen.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.cyriRo.wongbumen.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.cyriRo.wongbumen.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cyriRo.wongbumen.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cyriRo.wongbumen.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE = "com.cyriRo.wongbumen.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 × 60 × 60 × 1000 = 86400000 ms, the age limit used when a load intent carries no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_FILE_AGE_MILLISECS = 86400000L;

    /**
     * Volatile because the worker thread assigns this while onStartCommand and onDestroy on the
     * main thread read it to set cancelMode.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by ACTION_CANCEL and never reset, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so it outlives the service instance and can be read through getCurrentPlaylist; it is
     * not volatile.
     */
    private static Playlist currentPlaylist;






    public Audioplayer_1613315972_edb543cf5b_PlaylistManager() {
        super("Audioplayer_1613315972_edb543cf5b_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1613315972_edb543cf5b_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file however old it is, unlike an intent
        // with no extra, which gets the 24-hour default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as both loading and saving, because an expand can be followed by a save
        // of the result.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Gets the status of the last playlist load/save/expand action.
     *
     * @param context The context from which to access the status
     * @return        The PlaylistStatus value
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the persisted value rather than the instance field, so it works while the service
        // is not running; it returns UNKNOWN if nothing was ever stored.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefsId, Context.MODE_PRIVATE);

        if (sharedPref != null && sharedPref.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // constant name.
            result = PlaylistStatus.valueOf(sharedPref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Saves the currently-loaded playlist to the named file.
     *
     * @param playlist The in-memory playlist object to save
     * @param filename The filename to save to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename ends the save with ERROR_SAVING and an error
        // broadcast, which may carry no filename.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Kept in the field so onStartCommand can set its cancelMode while the save runs.
        playlistFile = new Playlist.PlaylistLoader(playlist);

        if (playlistFile != null) {
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Load the named playlist into memory.
     *
     * @param filename       Name of the playlist file
     * @param maxAgeMillis   Threshold in milliseconds for how old the file can be before
     *                       we elect not to use it
     * @return               Playlist object, or null if it was not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        long currentTime, fileAge;
        Playlist result = null;
        playlistFile = new Playlist.PlaylistLoader();

        if (playlistFile != null) {
            try {
                // The time is taken before the load, so the file's age is measured from the start
                // of the request.
                currentTime = System.currentTimeMillis();
                playlistFile.load(this, filename);

                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // dateSaved is only meaningful once the loader has neither failed nor been
                    // cancelled, which is why this follows that check.
                    fileAge = currentTime - playlistFile.dateSaved;

                    // Example with the default 86400000: a file saved one hour earlier has fileAge
                    // 3600000 and is FRESH; one saved 25 hours earlier is STALE and returns null.
                    // A negative age, from a save time in the future, is also STALE unless
                    // maxAgeMillis is 0 or less.
                    if ( (maxAgeMillis <= 0) || (fileAge >= 0 && fileAge <= maxAgeMillis) ) {
                        result = playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before this method returns; the loaded broadcast
                        // and the currentPlaylist update happen later, in onHandleIntent.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else {
                    // The loader was cancelled or failed without throwing: nothing was loaded.
                    setStatus(playlistFile.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one, since FileNotFoundException is
                // a subclass and Java rejects the reverse order as unreachable.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Stores the value of PlaylistStatus in the app's shared preferences
     *
     * @param key     Key under which to store the value
     * @param status  The PlaylistStatus value to store
     */
    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences sharedPref = getSharedPreferences(sharedPrefsId, Context.MODE_PRIVATE);

        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a status read after this
                // call sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Sets this manager's status and writes it to the app's shared preferences store.
     *
     * @param status The status to set.
     */
    private void setStatus(PlaylistStatus status) {
        // The broadcasts read this field for EXTRA_STATUS, so the status must be set before each
        // broadcast.
        this.status = status;
        saveStatusPref(PREF_STATUS, status);
    }

    private void broadcastError(String playlistFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(broadcastError);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers can tell the failure kind (saving, loading, cancelled, expanding) from this
        // status name.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (playlistFilename != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // broadcastManager is assigned in onCreate, so every broadcast helper relies on onCreate
        // having run.
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction(broadcastPlaylistSaved);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left uncancelled while status is SAVING; otherwise any load or save still
        // in progress is flagged to stop.
        if ( (status != PlaylistStatus.SAVING) && (playlistFile != null) && (playlistFile.isLoading() || playlistFile.isSaving()) ) {
            playlistFile.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }

        if ( (expander != null) && (expander.isStarted() || expander.isRunning()) ) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Cancels the work being done by the service and stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once instead of waiting behind earlier work.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }

                if (expander != null) {
                    expander.cancel();
                }

                this.stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, and it reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Executes IntentService actions defined in this class. Note that only cancelling
     * of work is done through onStartCommand; everything else is here.
     *
     * The results of the actions are reported through local broadcasts.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Load a playlist file
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is validated, so an empty name briefly
                // reads as loading before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_FILE_AGE_MILLISECS );

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // The expander field survives from an earlier expand, so a cancelled expand also
                // makes this load report CANCELLED_LOADING.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled()) ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    // A null result means loadPlaylist left NOT_FOUND, STALE, ERROR_LOADING or
                    // CANCELLED_LOADING as the status, which this broadcast carries.
                    broadcastPlaylistNotLoaded(filename);
                }
            }

            // Expand a playlist in memory
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId       = currentPlaylist.id;
                    // The four resource ids default to 0 when the intent omits them.
                    int filesResId          = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId         = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId   = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId     = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename         = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save            = false;

                    // A null filename passes this check, so save can be true; savePlaylist then
                    // rejects the null name with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE, false);
                    }

                    // An early cancel skips building entirely and reports the current playlist's
                    // id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }

                    else if (currentPlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // while addTracks runs.
                            expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);

                            if (expander != null) {
                                //noinspection ConstantConditions
                                String[] files = resources.getStringArray(filesResId);
                                //noinspection ConstantConditions
                                String[] titles = resources.getStringArray(titlesResId);
                                //noinspection ConstantConditions
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                //noinspection ConstantConditions
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expanded playlist keeps the current playlist's metadata;
                                // only its tracks come from the resources.
                                expander.author = currentPlaylist.author;
                                expander.artwork = currentPlaylist.artwork;
                                expander.description = currentPlaylist.description;
                                expander.genre = currentPlaylist.genre;

                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during building takes precedence over any playlist that build
                    // returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The order is to notify AudioService, broadcast (which also replaces
                        // currentPlaylist), then optionally save the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);

                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    }

                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again and reports its own result; a null
                // currentPlaylist ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(broadcastPlaylistLoaded);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced here, so a load changes the shared playlist only when
            // this broadcast is sent.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(broadcastPlaylistNotLoaded);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(broadcastPlaylistExpanded);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, the expanded playlist becomes the shared current playlist before
            // receivers are told.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Lets other code set the shared playlist directly, for example before sending an expand or
     * save request.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    public static String getNamePrefix() {
        return namePrefix;
    }
}
