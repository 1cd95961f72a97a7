/*
 * Runs playlist work on the IntentService worker thread: load intents read a cached playlist file
 * and can reject it when it is older than a given age, expand intents rebuild the current playlist
 * from four string-array resources and may then save it, and save intents write the current
 * playlist to a named file. The current playlist lives in a static field that load and expand
 * replace and that expand and save read. Each step records a PlaylistStatus both in a volatile
 * field and in private shared preferences, so other components can poll progress through
 * readStatus. Results go out as local broadcasts carrying the file name, the playlist id or the
 * status name. Cancel intents are acted on in onStartCommand on the main thread, which sets flags
 * that the worker checks between steps.
 */
package com.cyriRo.wongbumen;

import android.app.AlarmManager;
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
 * Helper IntentService to manage 
 * {@link Playlist} objects.
 * 
 */
public class Audioplayer_1613315968_f28bee1fab_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance; it is replaced only after a successful load
	 * or expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
	 * thread assigns a new loader for each load or save.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Set by a cancel intent, and nothing here resets it, so for the rest of this instance's life
	 * any later load or expand intent also ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast copy
	 * its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static final String ACTION_LOAD = "com.cyriRo.wongbumen.Audioplayer_1613315968_f28bee1fab.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.cyriRo.wongbumen.Audioplayer_1613315968_f28bee1fab.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.cyriRo.wongbumen.Audioplayer_1613315968_f28bee1fab.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.cyriRo.wongbumen.Audioplayer_1613315968_f28bee1fab.PlaylistManager.action.CANCEL";
	/**
	 * Broadcast actions are sent through LocalBroadcastManager, so only receivers registered in
	 * this process get them.
	 */
	static final String ACTION_PLAYLIST_LOADED = "com.cyriRo.wongbumen.Audioplayer_1613315968_f28bee1fab.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = "com.cyriRo.wongbumen.Audioplayer_1613315968_f28bee1fab.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_ERROR = "com.cyriRo.wongbumen.Audioplayer_1613315968_f28bee1fab.PlaylistManager.broadcast.ERROR";
	static final String ACTION_PLAYLIST_EXPANDED = "com.cyriRo.wongbumen.Audioplayer_1613315968_f28bee1fab.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = "com.cyriRo.wongbumen.Audioplayer_1613315968_f28bee1fab.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String EXTRA_FILENAME = "com.cyriRo.wongbumen.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_TITLES_RES_ID = "com.cyriRo.wongbumen.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "com.cyriRo.wongbumen.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cyriRo.wongbumen.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cyriRo.wongbumen.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cyriRo.wongbumen.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.cyriRo.wongbumen.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.cyriRo.wongbumen.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.cyriRo.wongbumen.PlaylistManager.extra.STATUS";
	/**
	 * Key of the status entry inside the PREFS preference file; readStatus and saveStatus must use
	 * the same key.
	 */
	private final static String STATUS = "STATUS";
	private static final String PREFS = "com.cyriRo.wongbumen.Audioplayer_1613315968_f28bee1fab.PlaylistManager";

	public Audioplayer_1613315968_f28bee1fab_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Audioplayer_1613315968_f28bee1fab_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Writes the playlist through a PlaylistLoader that wraps it; on success it records SAVED and
	 * broadcasts the file name, while a null playlist, a null or empty name, or an IOException all
	 * fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so that onStartCommand and onDestroy can change its cancel mode
			// while the write is running.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returning here skips the error status and broadcast below.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Loads the cached playlist from the given file.
	 * @return The playlist, or null if it is stale, missing or could not be read.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAgeMsecs) {
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader == null) {
			return playlist;
		}

		PlaylistStatus errorStatus;
		try {
			// The time is taken before the read starts, so a slow read does not add to the
			// computed age.
			long currentTimeMillis = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
				long playlistage = currentTimeMillis - playlistLoader.dateSaved;
				// A limit of zero or less turns the check off, which is what createLoadIntent asks
				// for. With a limit of 86400000 ms, a file saved 90000000 ms ago is stale, and a
				// save date in the future gives a negative age and is stale too.
				if ((maxPlaylistAgeMsecs > 0)
					&& ((playlistage < 0) || (playlistage > maxPlaylistAgeMsecs))) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = playlistLoader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told of the new playlist before onHandleIntent makes it current
				// and broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
			}
			else {
				// The loader was cancelled or failed without throwing: nothing was loaded.
				setStatus(playlistLoader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
			}
			return playlist;
		}
		catch (FileNotFoundException e) {
			errorStatus = PlaylistStatus.NOT_FOUND;
		}
		catch (IOException e) {
			e.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;
		}
		// Only the exception paths reach here, and they always return null.
		setStatus(errorStatus);
		return playlist;
	}

	/**
	 * Creates an intent that starts the service to load the named playlist.
	 * @param context
	 * @param fileToLoad
	 * @return
	 */
	static Intent createLoadIntent(Context context, String fileToLoad) {
		 Intent intent = new Intent(Audioplayer_1613315968_f28bee1fab_PlaylistManager.ACTION_LOAD, null, context,
		 Audioplayer_1613315968_f28bee1fab_PlaylistManager.class);
		 intent.putExtra(EXTRA_FILENAME, fileToLoad);
		 // A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
		 // onHandleIntent would default to one day.
		 intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		 return intent;
	}

	/**
	 * Creates an intent that starts the service to rebuild the current playlist from four
	 * string-array resources and save it under the given name.
	 */
	static Intent createExpandIntent(Context context, String fileToSave, int filesResId, int titlesResId,
			int descriptionsResId, int trackTypesResId) {
		Intent intent = new Intent(ACTION_EXPAND, null, context, Audioplayer_1613315968_f28bee1fab_PlaylistManager.class);
		intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
		intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
		intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
		intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
		intent.putExtra(EXTRA_FILENAME, fileToSave);
		// onHandleIntent saves the result only if this flag is true and the file name is not an
		// empty string.
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
		return intent;
	}

	/**
	 * Returns the key prefix of this manager's preference entries.
	 * @return this String.
	 */
	public static String getPrefix() {
		return PREFS + ".";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1613315968_f28bee1fab_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		// Reads the persisted status, not an instance field, so it works from any component even
		// when no service instance is running.
		PlaylistStatus status = Audioplayer_1613315968_f28bee1fab_PlaylistManager.readStatus(cw);
		if (status == PlaylistStatus.LOADING) {
			return true;
		}
		else if (status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = Audioplayer_1613315968_f28bee1fab_PlaylistManager.readStatus(cw);
		if (status == PlaylistStatus.SAVING) {
			return true;
		}
		else if (status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return (Audioplayer_1613315968_f28bee1fab_PlaylistManager.readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Same file and key that saveStatus writes; when no entry is stored the result stays
		// UNKNOWN.
		final SharedPreferences settings = cw.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if ((settings != null) && (settings.contains(STATUS))) {
			String name = settings.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(name);
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, because every broadcast helper sends through
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// During a save the loader keeps its cancel mode; otherwise a loader that is still loading
		// or saving is switched to SAVE_TO_PREFERENCES.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
					playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.SAVE_TO_PREFERENCES;
				}
			}
		}
		
		// A builder that has started or is still running is cancelled before the service goes
		// away.
		if (playlistBuilder != null && (playlistBuilder.isStarted() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save actions.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on its single worker thread, one intent at a time in arrival
		// order.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first, so isLoadingOrExpanding reports true for the whole
				// load, including the empty-name failure just below.
				setStatus(PlaylistStatus.LOADING);
				String fileToLoad = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the limit defaults to one day; createLoadIntent always
				// supplies 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					AlarmManager.INTERVAL_DAY);
				if (fileToLoad == null || "".equals(fileToLoad)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileToLoad, null);
					return;
				}
				Playlist loaded = loadPlaylist(fileToLoad, maxAgeMillisecs);
				// This check overrides whatever status loadPlaylist set, even when a playlist was
				// read. The builder check can match a builder left over from an earlier expand on
				// this instance.
				if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistBuilder != null && playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileToLoad, null);
					return;
				}
				if (loaded != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist becomes current before the broadcast, so receivers that call
					// getCurrentPlaylist see it.
					setCurrentPlaylist(loaded);
					loadedIntent.putExtra(Audioplayer_1613315968_f28bee1fab_PlaylistManager.EXTRA_FILENAME, fileToLoad);
					loadedIntent.putExtra(Audioplayer_1613315968_f28bee1fab_PlaylistManager.EXTRA_PLAYLIST_ID, loaded.id);
					broadcastManager.sendBroadcast(loadedIntent);
					return;
				}

				// Stale, missing and unreadable files end here; receivers tell these cases apart
				// by the status name in EXTRA_STATUS.
				Intent intentNotLoaded = new Intent();
				intentNotLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
				intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				intentNotLoaded.putExtra(Audioplayer_1613315968_f28bee1fab_PlaylistManager.EXTRA_STATUS, status.name());
				intentNotLoaded.putExtra(Audioplayer_1613315968_f28bee1fab_PlaylistManager.EXTRA_FILENAME, fileToLoad);
				broadcastManager.sendBroadcast(intentNotLoaded);
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the current playlist, which supplies the id, name and
				// metadata; without one it fails at once.
				Playlist playlist = currentPlaylist;
				int expandTracksResId = 0, expandTitlesResId = 0, expandTrackDescriptionsResId = 0, expandTrackTypesResId = 0;
				boolean saveAfterExpanding = false;
				String playlistId = null;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else {
					playlistId = playlist.id;
					expandTracksResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					expandTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					expandTrackDescriptionsResId = intent
						.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					expandTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String expandedFilenameToSaveAs = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test, so saving is still attempted;
					// savePlaylist then reports ERROR_SAVING for it.
					saveAfterExpanding = !"".equals(expandedFilenameToSaveAs)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				Playlist expanded = null;
				// Catches a cancel that arrived before the build starts.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
						if (playlistBuilder != null) {
							// The four arrays are read using the resource ids from the intent, and
							// each id defaults to 0 when its extra is absent.
							String[] files = resources.getStringArray(expandTracksResId);
							String[] titles = resources.getStringArray(expandTitlesResId);
							String[] descriptions = resources.getStringArray(expandTrackDescriptionsResId);
							String[] trackTypes = resources.getStringArray(expandTrackTypesResId);
							// copy meta data from previous version of the playlist
							playlistBuilder.description = playlist.description;
							playlistBuilder.version = playlist.version;
							playlistBuilder.owner = playlist.owner;
							playlistBuilder.category = playlist.category;
							expanded = (playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build());
						}
					}
				}
				// A cancel that arrives during the build wins over the result, even when a
				// playlist was built.
				if (playlistBuilder != null && playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService is told of the expanded playlist before it becomes current and
					// is broadcast.
					AudioService.onPlaylistExpanded(expanded);
					
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(expanded);
					expandedIntent.putExtra(Audioplayer_1613315968_f28bee1fab_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.id);
					broadcastManager.sendBroadcast(expandedIntent);
					// The save runs after the expanded broadcast, so receivers get EXPANDED first
					// and then either a saved broadcast or an error broadcast.
					if (saveAfterExpanding) {
						savePlaylist(expanded, intent.getStringExtra(EXTRA_FILENAME));
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, and it turns a null current playlist or a null
				// file name into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread, so the cancel takes effect while the worker is still
			// busy with an earlier intent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.SAVE_TO_PREFERENCES;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				this.stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass, and onHandleIntent does nothing
		// with it.
		return (super.onStartCommand(intent, flags, startId));
	}

	/**
	 * Sets the status and stores it in the shared preferences.
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is read from the field, so each caller must set the status before
		// broadcasting.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String savedFilename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, savedFilename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		final SharedPreferences settings = getSharedPreferences(Audioplayer_1613315968_f28bee1fab_PlaylistManager.PREFS,
			Context.MODE_PRIVATE);
		if (settings == null) {
			return;
		}

		final SharedPreferences.Editor editor = settings.edit();
		if (editor != null) {
			editor.putString(key, value.name());
			// commit writes synchronously, so a readStatus call made right after setStatus returns
			// sees the new value.
			editor.commit();
		}
	}
}
