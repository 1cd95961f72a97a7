/*
 * Runs an Android service that keeps a map of audio items, keyed by source URI, for one named
 * cache file at a time, and coordinates helper services through process-local broadcasts. Requests
 * arrive as start intents or through the AudioCacheControl methods. Downloads go to
 * FileDownloader, cache files are written by AudioCacheSaver and read by AudioCacheLoader, and
 * finished downloads tagged with a cache file other than the current one are passed to
 * AudioCacheUpdater. Each helper reports back to an inner receiver, which updates the current map,
 * clears the savingFile or loadingFile guard and rebroadcasts the outcome under an AudioCache
 * action. A count of outstanding downloads keeps the service in the foreground with a progress
 * notification, and when that count reaches zero the service saves if anything changed.
 */
package com.cyriRo.wongbumen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.cyriRo.wongbumen.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients call the AudioCacheControl methods directly, and those calls act on whichever map
 * is current in cache at the time.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
	/**
	 * Name of the cache file whose map is held in cache, empty until the first selectFile.
	 * Downloads are tagged with it so their results can be matched to the current map.
	 */
	private String currentFile = "";
	/**
	 * Set when loadFile is asked for the file being saved. Each saver result for savingFile starts
	 * that load and clears this field.
	 */
	private String queuedFile = "";
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Assigned in onCreate, so the broadcast methods and the receiver registrations depend on
	 * onCreate having run.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Wall-clock millis of the last status change or merge. For example, a change at 5000 after a
	 * save at 4000 makes hasUnsavedChanges true.
	 */
	private long lastChangeTime;
	/**
	 * Set only when AudioCacheSaver reports SAVED for savingFile, so a cancelled or failed save
	 * leaves earlier changes counted as unsaved.
	 */
	private long lastSaveTime;

	/**
	 * Name of the file a save was started for, or empty. startSaving drops a second request for
	 * the same name until a saver result clears it.
	 */
	private String savingFile;
	/**
	 * Name given to the running plain load, or empty. loadFile drops repeats of it, and loader
	 * results for other names leave it unchanged.
	 */
	private String loadingFile;

	/**
	 * Size argument passed to each AudioCacheMap the service creates.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}	

	/**
	 * Source URIs handed to the downloader or reported as DOWNLOADING. The set is created lazily
	 * and reset to null when emptied, so isPending treats null as empty.
	 */
	private Set<String> pendingUrls;
	/**
	 * Downloads started by download() that have not yet finished. Each terminal result for a
	 * pending or current-file URI lowers it, with a floor of zero, and reaching zero triggers
	 * saveIfChanged and stopForeground.
	 */
	private int foregroundCount;
	/**
	 * Kept so that progress updates rebuild the same builder instead of creating a new one each
	 * time.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	// Cache maps registered by file name.
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Adds or replaces the entry for a name, and removes it when cacheMap is null. A null or empty
	 * name does nothing. The registry is created on the first call, so getCacheMap returns null
	 * before then.
	 */
	public static void registerCacheMap(String sourceUri, AudioCacheMap cacheMap) {
		if (sourceUri == null || sourceUri.length() <= 0) { return; }

		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
		}

		if (cacheMaps == null) { return; }

		if (cacheMap != null) {
			cacheMaps.put(sourceUri, cacheMap);
		}
		else {
			cacheMaps.remove(sourceUri);
		}
	}

	/**
	 * Returns null for a null or empty name, before any registration, or when nothing is stored
	 * under the name.
	 */
	public static AudioCacheMap getCacheMap(String sourceUri) {
		if (sourceUri == null || sourceUri.length() <= 0 || cacheMaps == null) { return null; }
		return cacheMaps.get(sourceUri);
	}

	/**
	 * Sets the preference notfound_ plus the name to true. loadCache reads the same key and starts
	 * no merge load for a flagged name. apply() updates memory at once and writes to disk
	 * asynchronously.
	 */
	private static void markNotFound(Context context, String sourceUri) {
		if (sourceUri == null || sourceUri.length() <= 0) { return; }
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs == null) { return; }
		
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) { return; }
		
		editor.putBoolean("notfound_"+ sourceUri, true);
		editor.apply();
	}
	
	/**
	 * Returns a ServiceBinder built around this instance, through which clients reach the control
	 * methods.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Each receiver is created and registered only while its field is null, so every field is
	 * paired with exactly one registration that onDestroy undoes.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		NetworkChecker.init(this);
		
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist from Android O on. This silent, low-importance, badge-free
		// channel carries the id that getNotificationBuilder uses.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		
		// The field initializer has already built a map. This line replaces it only if it is
		// missing or is the shared Null map, and the next line attaches serviceListener so that
		// status changes are timed and broadcast.
		if (cache == null || cache == AudioCacheMap.Null) cache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
		cache.statusListener = serviceListener;

		// Receives every FileDownloader result so that downloads update the current map, the
		// notification and foregroundCount.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cyriRo.wongbumen.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.cyriRo.wongbumen.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.cyriRo.wongbumen.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.cyriRo.wongbumen.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.cyriRo.wongbumen.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		// Saver results clear savingFile and start any load that was deferred while saving.
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cyriRo.wongbumen.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.cyriRo.wongbumen.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.cyriRo.wongbumen.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				savingFile = "";
			}
		}

		// Loader results either merge a loaded file into the current map or adopt the loaded map
		// when its file is current.
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cyriRo.wongbumen.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.cyriRo.wongbumen.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.cyriRo.wongbumen.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.cyriRo.wongbumen.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}

		// Updater results report downloads that were recorded in a cache file other than the
		// current one.
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cyriRo.wongbumen.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.cyriRo.wongbumen.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.cyriRo.wongbumen.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}

	}

	/**
	 * Receivers are unregistered first. Pending changes are then saved under currentFile, and
	 * finally the map's callbacks are detached before the map is dropped.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}

		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// savingFile was reset just above, so an earlier save of the same file still in flight
		// does not block this one.
		saveIfChanged();

		// The map may still be held in the static cacheMaps after this, so its listeners are
		// cleared to stop it calling into this service.
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteCallback = null;
		}
		cache = null;
		
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Returning true asks the system to call onRebind when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Dispatches on the intent's action. START and SET_ITEM do nothing beyond starting the
	 * service. START_NOT_STICKY keeps the system from restarting a killed service with a null
	 * intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.cyriRo.wongbumen.AudioCache.action.START")) {
			
		}
		else if (action.equals("com.cyriRo.wongbumen.AudioCache.action.SAVE_CACHE")) {
			String file = intent.getStringExtra("com.cyriRo.wongbumen.extra.FILENAME");
			// An empty FILENAME extra falls back to the current cache file. If both are empty,
			// startSaving ignores the request.
			if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
				file = currentFile;
			}
			
			// With ONLY_IF_CHANGED set, the save is skipped unless a change is newer than the last
			// successful save.
			if (!intent.getBooleanExtra("com.cyriRo.wongbumen.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
				saveCache(file);
			}
		}
		else if (action.equals("com.cyriRo.wongbumen.AudioCache.action.LOAD_CACHE")) {
			String file = intent.getStringExtra("com.cyriRo.wongbumen.extra.FILENAME");
			if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
				file = currentFile;
			}

			// Does not change currentFile. The loaded map replaces the current one only when the
			// file is already current when LOADED arrives.
			loadFile(file);
		}
		else if (action.equals("com.cyriRo.wongbumen.AudioCache.action.SET_ITEM")) {
		}
		else if (action.equals("com.cyriRo.wongbumen.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.cyriRo.wongbumen.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.cyriRo.wongbumen.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.cyriRo.wongbumen.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyriRo.wongbumen.extra.AUTOPLAY_INTENT");

			download(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.cyriRo.wongbumen.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.cyriRo.wongbumen.extra.FROM_URI");
			deleteCachedFile(fromUri);
		}
		
		return START_NOT_STICKY;
	}

	/**
	 * Given to every map the service creates or adopts. It turns deletion results into DELETED or
	 * ERROR broadcasts.
	 */
	private AudioCacheMap.DeleteCallback mapListener = new AudioCacheMap.DeleteCallback() {
		@Override
		public final void onDeleted(final String key, final String filePath, final boolean success) {			
			if (success) {
				broadcastDeleted(key, filePath);
			}
			else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};

	/**
	 * The current map. It is built at construction so the control methods have a map before
	 * selectFile. selectCache and merge loads replace it, and onDestroy nulls it, which is why
	 * every accessor checks for null.
	 */
	private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), mapListener);

	/**
	 * Attached to each map that becomes current. Every status change marks the cache as changed,
	 * is broadcast as STATUS_CHANGE with the status name and key, and is then forwarded to
	 * listener if one is set.
	 */
	private AudioCacheControl.StatusListener serviceListener = new AudioCacheControl.StatusListener() {
		@Override
		public final void onStatusChange(final String key, final CacheStatus status) {
			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction("com.cyriRo.wongbumen.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.cyriRo.wongbumen.extra.STATUS", status.name());
			intent.putExtra("com.cyriRo.wongbumen.extra.FILE", key);
			broadcastManager.sendBroadcast(intent);

			if (listener != null) {
				listener.onStatusChange(key, status);
			}
		}
	};

	/**
	 * Saves under currentFile only when hasUnsavedChanges is true. An empty currentFile makes
	 * startSaving return without saving.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaving(currentFile, cache);
		}
	}

	/**
	 * The comparison is strict, so a change stamped in the same millisecond as the save counts as
	 * saved.
	 */
	private boolean hasUnsavedChanges() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Builds the download notification once on the audio_cache channel. Because it is ongoing and
	 * alert-once, later progress updates do not alert again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
			.setContentTitle(getString(R.string.status_downloading))
			.setCategory(Notification.CATEGORY_SERVICE)
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setTicker("")
			.setOnlyAlertOnce(true)
			.setOngoing(true)
			.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void saveCache(String file) {
		startSaving(file, cache);
	}

	/**
	 * Registers the map under the file name before starting AudioCacheSaver, then records
	 * savingFile so that a repeat for the same name is dropped until the saver reports back.
	 */
	private void startSaving(String file, AudioCacheMap map) {
		if (file == null || file.length() <= 0 || map == null || file.equals(savingFile)) { return; }
		Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
		AudioCacheService.registerCacheMap(file, map);
		intent.putExtra("com.cyriRo.wongbumen.extra.FILENAME", file);
		savingFile = file;
		ContextCompat.startForegroundService(this, intent);
	}

	// Hands a finished download that belongs to another cache file over to AudioCacheUpdater.
	private void requestCacheUpdate(String cacheFilename, String key, String path, Intent source) {
		// Nothing is sent unless the cache file name, the key and the path are all non-empty.
		if (cacheFilename == null || cacheFilename.isEmpty() || key == null || key.isEmpty() || path == null || path.isEmpty()) { return; }
		Intent intent = new Intent("com.cyriRo.wongbumen.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
		if (source != null) {
			// Carries every downloader extra, including AUTOPLAY and AUTOPLAY_INTENT, to the
			// updater. The three puts below then override any extras with the same names.
			intent.putExtras(source.getExtras());
		}
		intent.putExtra("com.cyriRo.wongbumen.extra.AUDIO_CACHE_FILENAME", cacheFilename);
		intent.putExtra("com.cyriRo.wongbumen.extra.KEY", key);
		intent.putExtra("com.cyriRo.wongbumen.extra.PATH", path);
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Starts a merge load of another cache file. AudioCacheLoader is told MERGE_AND_DELETE, and
	 * its LOADED result merges the current map into the loaded one. Nothing happens for the
	 * current file or for a name flagged by markNotFound.
	 */
	public final void loadCache(String file) {
		if (file.length() > 0) {
			boolean notFound = false;

			if (file != null && file.length() > 0) {
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (prefs != null) {
					notFound = prefs.getBoolean("notfound_"+ file, false);
				}
			}
			
			if (!notFound) {
				if (!file.equals(currentFile)) {
					Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
					intent.putExtra("com.cyriRo.wongbumen.extra.FILENAME", file);
					intent.putExtra("com.cyriRo.wongbumen.extra.MERGE_AND_DELETE", true);
					startService(intent);
				}
			}
		}
	}

	/**
	 * Makes the registered map for the file the current cache, or creates a new one and starts loading it.
	 * @param file The cache file name.
	 * @param fallbackToSaved Whether to merge the previous cache into the map that becomes current.
	 */
	private void selectCache(String file, boolean fallbackToSaved) {
		AudioCacheMap map = AudioCacheService.getCacheMap(file);
		// No map is registered yet, so a fresh map becomes current at once, with the previous
		// cache's items when asked, and loadFile fills it asynchronously. The loader's LOADED
		// result then reselects this file.
		if (map == null) {
			AudioCacheMap previous = cache;
			cache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
			cache.statusListener = serviceListener;
			if (fallbackToSaved && previous != null) cache.merge(previous);
			AudioCacheService.registerCacheMap(file, cache);
			loadFile(file);
		}
		else {
			// An already registered map is adopted as it is, after the service's callbacks are
			// attached so its changes reach this service.
			map.deleteCallback = mapListener;
			map.statusListener = serviceListener;
			// The merge is skipped when the registered map is already current, so a map is never
			// merged into itself.
			if (fallbackToSaved && cache != null && map != cache) {
				map.merge(cache);
			}
			cache = map;
		}
		// currentFile changes in both branches, so a later LOADED result for this name is
		// recognised as current.
		currentFile = file;
	}

	/**
	 * Selecting the current file again does nothing. The first selection, while currentFile is
	 * empty, merges the items already in the map into the new file's map. A later switch first
	 * registers and saves the outgoing map under its own name, then selects without merging. With
	 * no current map, it selects without merging.
	 */
	public final void selectFile(String file) {
		if (file.length() > 0) {
			if (cache != null) {
				if (file.equals(currentFile)) return;
				if (currentFile == null || currentFile.length() <= 0) {
					selectCache(file, true);
					return;
				}
				AudioCacheService.registerCacheMap(currentFile, cache);
				saveCache(currentFile);
			}

			selectCache(file, false);
		}
	}

	/**
	 * ArraySet holds each URI once, so a repeated add from a DOWNLOADING broadcast changes
	 * nothing.
	 */
	private void addPendingUrl(String fromUri) {
		if (pendingUrls == null) pendingUrls = new ArraySet<String>();
		pendingUrls.add(fromUri);
	}

	final void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.cyriRo.wongbumen.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyriRo.wongbumen.extra.FROM_URI", fromUri);
		intent.putExtra("com.cyriRo.wongbumen.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.cyriRo.wongbumen.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyriRo.wongbumen.extra.FROM_URI", fromUri);
		intent.putExtra("com.cyriRo.wongbumen.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends ERROR with an empty FILE and no ERROR_MESSAGE extra. broadcastErrorMessage carries the
	 * key and a message instead.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.cyriRo.wongbumen.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyriRo.wongbumen.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String fromUri, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.cyriRo.wongbumen.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyriRo.wongbumen.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.cyriRo.wongbumen.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.cyriRo.wongbumen.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyriRo.wongbumen.extra.FROM_URI", fromUri);
		intent.putExtra("com.cyriRo.wongbumen.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Puts the name under FILENAME, not FROM_URI as the download broadcasts do.
	 */
	final void broadcastCancelled(String fromUri) {
		Intent intent = new Intent();
		intent.setAction("com.cyriRo.wongbumen.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyriRo.wongbumen.extra.FILENAME", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String fromUri) {
		Intent intent = new Intent();
		intent.setAction("com.cyriRo.wongbumen.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyriRo.wongbumen.extra.FILENAME", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastSaved(String file) {
		Intent intent = new Intent();
		intent.setAction("com.cyriRo.wongbumen.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyriRo.wongbumen.extra.FILENAME", file);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent instead of DOWNLOADED when download() finds the file already on disk, so no downloader
	 * is started.
	 */
	private void broadcastAlreadyCached(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.cyriRo.wongbumen.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyriRo.wongbumen.extra.FROM_URI", fromUri);
		intent.putExtra("com.cyriRo.wongbumen.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final boolean isPending(String fromUri) {
		if (pendingUrls == null || fromUri == null) return false;
		return pendingUrls.contains(fromUri);
	}

	/**
	 * Starts AudioCacheLoader without MERGE_AND_DELETE, so its LOADED result goes to the branch
	 * that adopts the map for the current file. A request for the name already loading is dropped.
	 */
	final void loadFile(String file) {
		if (file == null || file.length() <= 0 || file.equals(loadingFile)) { return; }
		// A load of the file being saved waits for the saver's result, which starts it.
		if (file.equals(savingFile)) { queuedFile = file; return; }
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.cyriRo.wongbumen.extra.FILENAME", file);
		loadingFile = file;
		startService(intent);
		// This name has now been loaded directly, so a deferred load of it is no longer needed.
		if (file.equals(queuedFile)) queuedFile = "";
	}
	
	/**
	 * These setters write to whichever map is current at call time, and do nothing once onDestroy
	 * has nulled cache.
	 */
	@Override
	public final void setProgress(final String fromUri, final int progress) {
		if (cache != null) {
			cache.setProgress(fromUri, progress);
		}
	}

	@Override
	public final void updateItem(final String fromUri, final int audioId, final CacheStatus status) {
		if (cache != null) {
			cache.update(fromUri, audioId, status);
		}
	}

	@Override
	public final void setItemFlag(final String fromUri, final boolean value) {
		if (cache != null) {
			cache.setDownloaded(fromUri, value);
		}
	}

	@Override
	public final void setItemStatus(final String fromUri, final CacheStatus status) {
		if (cache != null) {
			cache.setStatus(fromUri, status);
		}
	}

	@Override
	public final boolean download(String fromUri, boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
		if (isPending(fromUri)) { return true; }
		
		if (cache == null || fromUri == null || fromUri.length() <= 0) { return false; }

		// A cached entry counts only if its file still exists. Otherwise the download goes ahead
		// and a new path is stored.
		if (!overwrite && cache.isCached(fromUri)) {
			String toPath = cache.getFilePath(fromUri);
			if (new File(toPath).exists()) {
				cache.setStatus(fromUri, CacheStatus.READY);
				broadcastAlreadyCached(fromUri, toPath);
				return true;
			}
		}

		if (NetworkChecker.isConnected()) {
			cache.setStatus(fromUri, CacheStatus.QUEUED);
			
			// The media directory must exist before the downloader writes to the path created
			// below.
			File mediaDir = new File(cache.getDirectory());
			mediaDir.mkdirs();
			
			String toPath = cache.createFilePath(fromUri);
			cache.setFilePath(fromUri, toPath);
			
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.cyriRo.wongbumen.extra.FROM_URI", fromUri);
			intent.putExtra("com.cyriRo.wongbumen.extra.TO_PATH", cache.getFilePath(fromUri));
			intent.putExtra("com.cyriRo.wongbumen.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.cyriRo.wongbumen.extra.AUTOPLAY", autoplay);
			// Tagging the request with currentFile lets FileDownloaderReceiver tell whether the
			// result belongs to the current map. A result tagged with another file is passed to
			// AudioCacheUpdater.
			intent.putExtra("com.cyriRo.wongbumen.extra.AUDIO_CACHE_FILENAME", currentFile);
			intent.putExtra("com.cyriRo.wongbumen.extra.TIMESTAMP", System.currentTimeMillis());
			if (autoplayIntent != null) {
				intent.putExtra("com.cyriRo.wongbumen.extra.AUTOPLAY_INTENT", autoplayIntent);
			}
			intent.putExtra("com.cyriRo.wongbumen.extra.OVERWRITE", false);

			// Lists the MIME types the downloader is told to reject; here only text/html.
			ArrayList<String> unacceptableTypes = new ArrayList<String>();
			unacceptableTypes.add("text/html");
			intent.putStringArrayListExtra("com.cyriRo.wongbumen.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

			// Only a download handed to the downloader raises the count and enters the foreground,
			// so that its completion broadcast lowers it again.
			foregroundCount++;
			// Enters the foreground with empty text. PROGRESS broadcasts later fill in the file
			// name and progress under the same id.
			startForeground(R.id.audio_download_notification, getNotificationBuilder().setContentText("").build());
			startService(intent);
			// From here on isPending is true, so repeated requests for this URI return early.
			addPendingUrl(fromUri);
			
			return true;
		}
		
		return false;
	}

	
	@Override
	public final boolean downloadFile(String fromUri) {
		return download(fromUri, false, false, null);
	}

	@Override
	public final void cancelDownload(String fromUri) {
		if (cache == null || fromUri == null || fromUri.length() <= 0) { return; }
		
		CacheStatus status = cache.getStatus(fromUri);
		if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
			Intent intent = new Intent("com.cyriRo.wongbumen.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.cyriRo.wongbumen.extra.FROM_URI", fromUri);
			intent.putExtra("com.cyriRo.wongbumen.extra.TIMESTAMP", System.currentTimeMillis());
			intent.putExtra("com.cyriRo.wongbumen.extra.AUDIO_CACHE_FILENAME", currentFile);
			startService(intent);
		}
	}

	@Override
	public final boolean deleteCachedFile(final String fromUri) {
		if (cache == null || fromUri == null || fromUri.length() <= 0 || !NetworkChecker.isConnected() || !cache.isCached(fromUri)) { return false; }
		
		final String filePath = cache.getFilePath(fromUri);
		if (filePath != null && filePath.length() > 0) {
			File mediaFile = new File(filePath);
			if (mediaFile.exists()) {
				// FileDeleteTask performs the delete and hands its result to onResult, which
				// updates the map and broadcasts.
				new FileDeleteTask(new FileDeleteTask.DeleteListener() {
						@Override
						public final void onResult(boolean success) {
							if (success) {
								cache.setDownloaded(fromUri, false);
								cache.setStatus(fromUri, CacheStatus.READY);
								broadcastDeleted(fromUri, filePath);
							}
							else {
								broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
							}
						}
					}).execute(filePath);
			}
			else {
				// A file that is already gone needs no delete, so the item is reset to not
				// downloaded and READY at once, with no DELETED broadcast.
				cache.setDownloaded(fromUri, false);
				cache.setStatus(fromUri, CacheStatus.READY);
			}
		}
		
		return true;
	}

	@Override
	public final CacheItem getCacheItem(String fromUri) {
		// With no map, an empty CacheItem is returned in place of null.
		return (cache == null ? CacheItem.empty() : cache.getItem(fromUri));
	}

	/**
	 * Optional receiver of status changes, called by serviceListener after the local broadcast.
	 */
	private AudioCacheControl.StatusListener listener;

	@Override
	public final String getCacheDirectory() {
		return (cache != null ? cache.getDirectory() : "");
	}

	@Override
	public final boolean isAvailable(String fromUri) {
		return (cache == null ? false : cache.isAvailable(fromUri));
	}

	@Override
	public final boolean isCached(String fromUri) {
		return (cache == null ? false : cache.isCached(fromUri));
	}

	@Override
	public final String getFilePath(String fromUri) {
		return (cache == null ? "" : cache.getFilePath(fromUri));
	}

	@Override
	public final String getFileName(String fromUri) {
		return (cache == null ? "" : cache.getFileName(fromUri));
	}

	/**
	 * Acts only on results whose FILENAME equals savingFile. Every outcome clears savingFile and
	 * starts the load that loadFile deferred while this file was being saved.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cyriRo.wongbumen.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String file = intent.getStringExtra("com.cyriRo.wongbumen.extra.FILENAME");
				if (file != null && file.equals(savingFile)) {
					// Only a successful save moves lastSaveTime forward, which settles every
					// change made before now.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(file);
					savingFile = "";
					
					if (queuedFile != null && queuedFile.length() > 0) {
						// savingFile has been cleared above, so loadFile does not defer this load
						// a second time.
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			}
			else if ("com.cyriRo.wongbumen.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra("com.cyriRo.wongbumen.extra.FILENAME");
				if (file != null && file.equals(savingFile)) {
					broadcastCancelled(file);
					savingFile = "";
					
					if (queuedFile != null && queuedFile.length() > 0) {
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			}
			else if ("com.cyriRo.wongbumen.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra("com.cyriRo.wongbumen.extra.FILENAME");
				if (file != null && file.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					
					if (queuedFile != null && queuedFile.length() > 0) {
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles two kinds of load: merge loads from loadCache, which set MERGE_AND_DELETE, and plain
	 * loads from loadFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cyriRo.wongbumen.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String file = intent.getStringExtra("com.cyriRo.wongbumen.extra.FILENAME");
				if (file == null || file.length() <= 0) return;
				
				boolean mergeAndDelete = intent.getBooleanExtra("com.cyriRo.wongbumen.extra.MERGE_AND_DELETE", false);
				// Merge branch: the old current map is merged into the loaded map, which becomes
				// current and is registered under currentFile. Its source file is then deleted and
				// flagged so loadCache skips it, and its registry entry is dropped.
				if (mergeAndDelete) {
					boolean ok = false;

					// Merge the loaded map into the current cache and discard its saved file.
					if (file != null && file.length() > 0 && !file.equals(currentFile)) {
						AudioCacheMap map = AudioCacheService.getCacheMap(file);
						if (map != null) {
							map.deleteCallback = mapListener;
							map.statusListener = serviceListener;
							if (map != cache && cache != null) {
								map.merge(cache);
							}
							cache = map;
							registerCacheMap(currentFile, cache);

							// getFileStreamPath resolves the name in the app's private files
							// directory. The result of the delete is ignored.
							File mapFile = getFileStreamPath(file);
							final String filePath = mapFile.getAbsolutePath();
							if (mapFile.exists()) {
								new FileDeleteTask(new FileDeleteTask.DeleteListener() {
										@Override
										public final void onResult(boolean success) {
										}
									}).execute(filePath);
							}

							markNotFound(AudioCacheService.this, file);

							if (file != null && file.length() > 0 && AudioCacheService.cacheMaps != null) {
								AudioCacheService.cacheMaps.remove(file);
							}

							ok = true;
						}
					}

					if (ok) {
						// A merge replaces the map without a status event, so the change time is
						// set here to make the next saveIfChanged write the merged map.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(file);
					}
				}
				else {
					// Plain branch: the map is adopted only if the file is still current. A result
					// for a file the user has switched away from leaves the current map alone, but
					// loadingFile is still cleared.
					if (file.equals(currentFile)) {
						// selectCache takes the map registered under the name and, because
						// fallbackToSaved is true, merges the current map's items into it unless
						// it already is the current map.
						selectCache(file, true);
						
						if (file.equals(queuedFile)) {
							queuedFile = "";
						}
						
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(file);
					}
					if (file.equals(loadingFile)) loadingFile = "";
				}
			}
			else if ("com.cyriRo.wongbumen.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra("com.cyriRo.wongbumen.extra.FILENAME");
				if (file != null && file.equals(loadingFile)) {
					broadcastCancelled(file);
					loadingFile = "";
				}
			}
			else if ("com.cyriRo.wongbumen.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String file = intent.getStringExtra("com.cyriRo.wongbumen.extra.FILENAME");
				
				boolean mergeAndDelete = intent.getBooleanExtra("com.cyriRo.wongbumen.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, file);
				}
				else {
					if (file != null && file.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
			else if ("com.cyriRo.wongbumen.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				// Errors from merge loads are not reported. Only a plain load of loadingFile
				// broadcasts ERROR.
				String file = intent.getStringExtra("com.cyriRo.wongbumen.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.cyriRo.wongbumen.extra.MERGE_AND_DELETE", false);
				if (!mergeAndDelete) {
					if (file != null && file.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}
	
	/**
	 * Handles results for downloads passed on by requestCacheUpdate. Pending bookkeeping and the
	 * foreground count change only if the key is still pending, because FileDownloaderReceiver may
	 * already have released it for a URI the current map holds.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cyriRo.wongbumen.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.cyriRo.wongbumen.extra.KEY");
				if (key == null || key.length() <= 0) return;

				String filePath = intent.getStringExtra("com.cyriRo.wongbumen.extra.PATH");
				
				boolean autoplay = intent.getBooleanExtra("com.cyriRo.wongbumen.extra.AUTOPLAY", false);
				// Autoplay fires before the pending check, so it also runs for a key that is no
				// longer pending.
				if (autoplay) {
					final PendingIntent pIntent = intent.getParcelableExtra("com.cyriRo.wongbumen.extra.AUTOPLAY_INTENT");
					if (pIntent != null) {
						try {
							pIntent.send();
						}
						catch (PendingIntent.CanceledException ex) {
						}
					}
				}

				if (isPending(key)) {
					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty()) pendingUrls = null;
					}

					broadcastDownloaded(key, filePath);

					// The count has a floor of zero. The last outstanding download saves pending
					// changes and removes the notification through stopForeground(true).
					--foregroundCount;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
				else {
					broadcastDownloaded(key, filePath);
				}
			}
			else if ("com.cyriRo.wongbumen.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.cyriRo.wongbumen.extra.KEY");
				if (key == null || key.length() <= 0) return;

				if (isPending(key)) {
					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty()) pendingUrls = null;
					}
					
					--foregroundCount;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if ("com.cyriRo.wongbumen.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.cyriRo.wongbumen.extra.KEY");
				if (key == null || key.length() <= 0) return;

				if (isPending(key)) {
					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty()) pendingUrls = null;
					}
					
					--foregroundCount;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}


	/**
	 * Each result is first classified by the cache file it was tagged with: forCurrentFile is true
	 * when that name equals currentFile. The map is updated for the current file, or for any URI
	 * the current map still holds according to isAvailable.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean forCurrentFile = false;
			String action = intent.getAction();

			String filename = intent.getStringExtra("com.cyriRo.wongbumen.extra.AUDIO_CACHE_FILENAME");
			if (filename != null && filename.equals(currentFile)) {
				forCurrentFile = true;
			}

			if ("com.cyriRo.wongbumen.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.cyriRo.wongbumen.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) return;

				// Adding the URI here means download() returns early for it, including for
				// downloads that this instance did not start.
				if (forCurrentFile || cache.isAvailable(fromUri)) {
					String toPath = intent.getStringExtra("com.cyriRo.wongbumen.extra.TO_PATH");
					
					cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
					
					addPendingUrl(fromUri);
					
					broadcastDownloading(fromUri, toPath);
				}
			}

			if ("com.cyriRo.wongbumen.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.cyriRo.wongbumen.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) return;

				if (forCurrentFile || cache.isAvailable(fromUri)) {
					String toPath = intent.getStringExtra("com.cyriRo.wongbumen.extra.TO_PATH");
					cache.setDownloaded(fromUri, true);
					cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
					
					boolean autoplay = intent.getBooleanExtra("com.cyriRo.wongbumen.extra.AUTOPLAY", false);

					if (autoplay) {
						final PendingIntent pIntent = intent.getParcelableExtra("com.cyriRo.wongbumen.extra.AUTOPLAY_INTENT");
						if (pIntent != null) {
							try {
							pIntent.send();
							}
							catch (PendingIntent.CanceledException ex) {
							}
						}
					}

					// pendingUrls is read here, before the removal below. Doing the removal first
					// would make isPending false and skip the decrement.
					boolean isPending = false;
					if (forCurrentFile || isPending(fromUri)) {
						isPending = true;
					}

					if (pendingUrls != null) {
						pendingUrls.remove(fromUri);
						if (pendingUrls.isEmpty()) pendingUrls = null;
					}

					broadcastDownloaded(fromUri, toPath);

					if (isPending) {
						--foregroundCount;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				
				// A result tagged with another cache file is always passed to AudioCacheUpdater,
				// even when the current map was updated above. A result with no tag is dropped by
				// requestCacheUpdate.
				if (!forCurrentFile) {
					String toPath = intent.getStringExtra("com.cyriRo.wongbumen.extra.TO_PATH");
					requestCacheUpdate(filename, fromUri, toPath, intent);
				}
			}
			else if ("com.cyriRo.wongbumen.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.cyriRo.wongbumen.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) return;
				
				if (forCurrentFile || cache.isAvailable(fromUri)) {
					// Byte counts become the notification's maximum and progress. The shown name
					// is the part of TO_PATH after the last '/', or else after the last '\\'. For
					// example, /data/a/song.mp3 shows song.mp3.
					long progress = intent.getLongExtra("com.cyriRo.wongbumen.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.cyriRo.wongbumen.extra.TOTAL_BYTES", 0);
					String toPath = intent.getStringExtra("com.cyriRo.wongbumen.extra.TO_PATH");
	
					String displayName = "";
					if (toPath != null) {
						displayName = toPath;
						int slashIndex = toPath.lastIndexOf('/');
						if (slashIndex < 0) slashIndex = toPath.lastIndexOf('\\');
						if (slashIndex >= 0) displayName = toPath.substring(slashIndex + 1);
					}

					Notification notification = getNotificationBuilder().setContentText(displayName).setProgress((int)total, (int)progress, false).build();
					// Posting under the foreground notification's id updates that notification in
					// place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.cyriRo.wongbumen.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.cyriRo.wongbumen.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) return;
				
				if (forCurrentFile || cache.isAvailable(fromUri)) {
					cache.setStatus(fromUri, CacheStatus.CANCELLED);
				}
				
				// A download counted here is released even when the user has switched files since.
				if (forCurrentFile || isPending(fromUri)) {
					if (pendingUrls != null) {
						pendingUrls.remove(fromUri);
						if (pendingUrls.isEmpty()) pendingUrls = null;
					}

					--foregroundCount;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if ("com.cyriRo.wongbumen.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.cyriRo.wongbumen.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) return;
				
				// An ERROR_MESSAGE extra is forwarded with the URI. Without one, a plain ERROR
				// with an empty FILE is sent.
				if (forCurrentFile || cache.isAvailable(fromUri)) {
					cache.setStatus(fromUri, CacheStatus.ERROR);
					
					String errorMessage = intent.getStringExtra("com.cyriRo.wongbumen.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						broadcastErrorMessage(fromUri, errorMessage);
					}
					else {
						broadcastError();
					}
				}
				
				// A download counted here is released even when the user has switched files since.
				if (forCurrentFile || isPending(fromUri)) {
					if (pendingUrls != null) {
						pendingUrls.remove(fromUri);
						if (pendingUrls.isEmpty()) pendingUrls = null;
					}

					--foregroundCount;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}
}
