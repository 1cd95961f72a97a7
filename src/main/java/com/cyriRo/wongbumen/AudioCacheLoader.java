/*
 * Loads a serialized cache map off the main thread and announces the outcome by a local broadcast.
 * FILENAME names a file in the app's private files directory. When that file exists, its items are
 * read into a fresh map sized by AudioCacheService.getDefaultCacheSize, and the map is registered
 * under the same name. The MERGE_AND_DELETE flag is copied into the answer unchanged, for the
 * receiver to act on.
 */
package com.cyriRo.wongbumen;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files directory into a map, registers it with
 * AudioCacheService and answers LOADED, FILE_NOT_FOUND or ERROR, passing MERGE_AND_DELETE on.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.cyriRo.wongbumen.extra.FILENAME");
        File source = getFileStreamPath(file);
        // The default stands when the file is missing, so every request gets exactly one answer.
        String result = "FILE_NOT_FOUND";
        if (source.exists()) {
            try {
                AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                map.load(source);
                AudioCacheService.registerCacheMap(file, map);
                result = "LOADED";
            }
            catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // The outcome is the action's suffix, so a receiver registers one action per outcome;
        // FILENAME tells it which file was meant.
        Intent answer = new Intent("com.cyriRo.wongbumen.AudioCacheLoader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.cyriRo.wongbumen.extra.FILENAME", file);
        answer.putExtra("com.cyriRo.wongbumen.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.cyriRo.wongbumen.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
