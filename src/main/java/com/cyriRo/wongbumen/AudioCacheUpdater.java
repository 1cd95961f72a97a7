/*
 * Records a completed download in a named cache file off the main thread. It uses the map
 * registered with AudioCacheService under that name; when there is none, it starts a fresh map and
 * fills it from the file if the file exists. It then sets the key's path, downloaded flag and
 * DOWNLOADED status and writes the whole map back. A local broadcast ending in SAVED or ERROR
 * carries every extra of the request.
 */
package com.cyriRo.wongbumen;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.cyriRo.wongbumen.CacheItem.CacheStatus;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME, which is not
 * the current one, and answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.cyriRo.wongbumen.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.cyriRo.wongbumen.extra.KEY");
        File target = getFileStreamPath(file);
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(file);
            if (map == null) {
                // A fresh map has no delete callback, so files evicted by trim while this key is
                // added are deleted with no one told.
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                if (target.exists()) {
                    map.load(target);
                }
            }
            map.setFilePath(key, intent.getStringExtra("com.cyriRo.wongbumen.extra.PATH"));
            map.setDownloaded(key, true);
            // The status is set last, so a statusListener on a registered map hears DOWNLOADED
            // only after the path and flag are recorded.
            map.setStatus(key, CacheStatus.DOWNLOADED);
            map.save(target);
        }
        catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent answer = new Intent("com.cyriRo.wongbumen.AudioCacheUpdater.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
