package com.cyriRo.wongbumen;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files directory and
 * answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must enter the foreground; it uses the
     * channel that AudioCacheService creates.
     */
    static void startForeground(Service service) {
        // The notification id is a resource id, shared with AudioCacheUpdater, which calls this
        // too.
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
            .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
            .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // In onCreate, so it is done before the first intent is handled.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.cyriRo.wongbumen.extra.FILENAME");
        // An unregistered file name gives ERROR, the same answer as a failed write.
        AudioCacheMap map = AudioCacheService.getCacheMap(file);
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(getFileStreamPath(file));
                result = "SAVED";
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent answer = new Intent("com.cyriRo.wongbumen.AudioCacheSaver.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.cyriRo.wongbumen.extra.FILENAME", file);
        // The answer carries only the file name, not the request's other extras.
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
