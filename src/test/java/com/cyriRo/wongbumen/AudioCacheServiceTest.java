/*
 * Drives AudioCacheService through startCommand intents and through its binder, against a local
 * HTTP server, and checks the local broadcasts it posts, the files it writes, its notification and
 * its foreground state. setUp clears static state through Host, starts the server, records every
 * AudioCache broadcast in seen, and creates and binds the service. Host.runUntil then runs started
 * services and the main looper until a condition holds. Any "/slow" path stalls mid-body on a
 * latch, so a test can catch a download while it is running.
 */
package com.cyriRo.wongbumen;

import static com.cyriRo.wongbumen.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.cyriRo.wongbumen.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The audio cache's jobs, through AudioCacheService as a started and bound service. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String EXTRA = "com.cyriRo.wongbumen.extra.";
    private static final String ACTION = "com.cyriRo.wongbumen.AudioCache.action.";
    /**
     * Holds every "/slow" response after its first 20000 bytes; tearDown always opens it, so a
     * stalled handler thread finishes.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private List<Intent> seen;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // Port 0 lets the system pick a free port, which url reads back from the running server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Paths starting "/page" are served as text/html, a type the service refuses with
            // "Unacceptable content type: text/html".
            boolean page = exchange.getRequestURI().getPath().startsWith("/page");
            exchange.getResponseHeaders().add("Content-Type", page ? "text/html" : "audio/mpeg");
            // Declares 50000 bytes and sends them as 20000 plus 30000, so a slow path can pause
            // between the two writes and a finished file is 50000 bytes long.
            exchange.sendResponseHeaders(200, 50000);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(new byte[20000]);
                body.flush();
                if (exchange.getRequestURI().getPath().startsWith("/slow")) {
                    // Waits at most ten seconds, so a test that never opens the latch still ends.
                    slowRelease.await(10, TimeUnit.SECONDS);
                }
                body.write(new byte[30000]);
            }
            catch (InterruptedException e) {
                // The handler may throw only IOException, so the checked InterruptedException is
                // wrapped.
                throw new RuntimeException(e);
            }
        });
        server.start();
        // Each broadcast kind the tests read; the loop turns each suffix into the full action
        // name.
        String[] actions = {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "CANCELLED", "LOADED",
            "SAVED", "STATUS_CHANGE"};
        for (int i = 0; i < actions.length; i++) {
            actions[i] = "com.cyriRo.wongbumen.AudioCache.broadcast." + actions[i];
        }
        // Recording starts before the service exists, so none of its broadcasts are missed.
        seen = Host.record(actions);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = bind(controller);
    }

    @After
    public void tearDown() {
        slowRelease.countDown();
        server.stop(0);
    }

    @SuppressWarnings("unchecked")
    private static AudioCacheService bind(ServiceController<AudioCacheService> controller) {
        // onBind hands back a ServiceBinder, from which the bound instance is taken; the cast is
        // unchecked.
        return ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * For each recorded broadcast of that kind, in arrival order, picks the one string extra it
     * carries: STATUS for STATUS_CHANGE, ERROR_MESSAGE for ERROR, FILENAME for LOADED and SAVED,
     * and TO_PATH for the rest.
     */
    private List<String> seen(String what) {
        List<String> extras = new ArrayList<>();
        for (Intent intent : seen) {
            // The leading dot keeps "LOADED" from matching ".DOWNLOADED", which also ends in
            // "LOADED".
            if (intent.getAction().endsWith("." + what)) {
                extras.add(intent.getStringExtra(EXTRA + (what.equals("STATUS_CHANGE") ? "STATUS" : what.equals("ERROR") ? "ERROR_MESSAGE"
                    : what.equals("LOADED") || what.equals("SAVED") ? "FILENAME" : "TO_PATH")));
            }
        }
        return extras;
    }

    private void await(String what) throws Exception {
        Host.runUntil(() -> !seen(what).isEmpty());
    }

    private void command(String action, String extra, String value) {
        // Delivers a single string extra as a start command with start id 1.
        controller.withIntent(new Intent(ACTION + action).putExtra(EXTRA + extra, value)).startCommand(0, 1);
    }

    @Test
    public void downloadFetchesTheFileOnceAndSendsTheAutoplayIntent() throws Exception {
        String song = url("song.mp3");
        // The autoplay PendingIntent sends a plain "play" broadcast once the file is ready.
        controller.withIntent(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", song).putExtra(EXTRA + "AUTOPLAY", true)
            .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(app(), 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE)))
            .startCommand(0, 1);
        await("DOWNLOADED");
        assertEquals(Arrays.asList(service.getFilePath(song)), seen("DOWNLOADED"));
        assertEquals(50000, new File(service.getFilePath(song)).length());
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), seen("STATUS_CHANGE"));
        assertTrue(service.isCached(song));
        // The autoplay intent's "play" is the first app-wide broadcast sent.
        assertEquals("play", shadowOf(app()).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());

        // A second request for a cached file is accepted and answered with ALREADY_IN_CACHE
        // instead of a new download.
        assertTrue(service.downloadFile(song));
        await("ALREADY_IN_CACHE");
        // That answer starts no service.
        assertNull(shadowOf(app()).getNextStartedService());
        // Neither that answer nor a refused request keeps the service in the foreground.
        assertFalse(service.downloadFile(""));
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void refusedTypeAndMissingNetworkFailTheDownload() throws Exception {
        String page = url("page.mp3");
        assertTrue(service.downloadFile(page));
        await("ERROR");
        assertEquals(Arrays.asList("Unacceptable content type: text/html"), seen("ERROR"));
        assertEquals(CacheStatus.ERROR, service.getCacheItem(page).status);
        // The refused download leaves no partial file behind.
        assertFalse(new File(service.getFilePath(page)).exists());

        // With no active network, downloadFile refuses at once and returns false.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.downloadFile(url("song.mp3")));
    }

    @Test
    public void cancelStopsARunningDownloadThatShowsItsProgress() throws Exception {
        String slow = url("slow.mp3");
        service.downloadFile(slow);
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The progress notification shows the file's name.
        Host.runUntil(() -> service.getFileName(slow).equals(shadowOf(notifications)
            .getNotification(R.id.audio_download_notification).extras.getString(Notification.EXTRA_TEXT)));
        // Cancelled while the server is stalled after 20000 bytes.
        service.cancelDownload(slow);
        // One pass lets the cancel be handled before the latch opens and the rest of the body
        // arrives.
        Host.runUntil(() -> true);
        slowRelease.countDown();
        // The download ends as CANCELLED and its file is gone.
        Host.runUntil(() -> service.getCacheItem(slow).status == CacheStatus.CANCELLED);
        assertFalse(new File(service.getFilePath(slow)).exists());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        String song = url("song.mp3");
        service.downloadFile(song);
        await("DOWNLOADED");
        String path = service.getFilePath(song);
        // A DELETE command for a downloaded URI.
        command("DELETE", "FROM_URI", song);
        await("DELETED");
        // DELETED carries the path of the removed file.
        assertEquals(Arrays.asList(path), seen("DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(song));
        // The item stays in the map, reset to READY but no longer cached.
        assertEquals(CacheStatus.READY, service.getCacheItem(song).status);
    }

    @Test
    public void changesThroughTheBinderAreSavedAndLoadBack() throws Exception {
        // Audio id 7 and QUEUED; the binder's later calls change the same key.
        service.updateItem("k", 7, CacheStatus.QUEUED);
        service.setItemStatus("k", CacheStatus.DOWNLOADED);
        service.setProgress("k", 40);
        service.setItemFlag("k", true);
        // Exactly two status changes arrive, QUEUED and DOWNLOADED, from the first two calls.
        Host.runUntil(() -> seen("STATUS_CHANGE").size() == 2);
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADED"), seen("STATUS_CHANGE"));
        assertTrue(service.isCached("k") && service.isAvailable("k") && !service.isAvailable("other"));
        assertEquals(40, service.getCacheItem("k").progress);
        assertTrue(service.getCacheDirectory().endsWith("/files/Music"));

        // A save of the changed map writes the file and broadcasts SAVED.
        controller.withIntent(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved")
            .putExtra(EXTRA + "ONLY_IF_CHANGED", true)).startCommand(0, 1);
        await("SAVED");
        assertTrue(app().getFileStreamPath("saved").exists());
        // The same save with the extras in the other order and start id 2: the map has not changed
        // since, so no saving service is started.
        controller.withIntent(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true)
            .putExtra(EXTRA + "FILENAME", "saved")).startCommand(0, 2);
        assertNull(shadowOf(app()).getNextStartedService());

        // A new process: nothing registered, the saved file is read back.
        AudioCacheService.registerCacheMap("saved", null);
        // A fresh service instance with nothing registered for "saved".
        AudioCacheService second = bind(Robolectric.buildService(AudioCacheService.class).create());
        second.selectFile("saved");
        await("LOADED");
        // The audio id set through the binder is read back from the file.
        assertEquals(7, second.getCacheItem("k").audioId);
        assertTrue(second.isCached("k"));
        // Loading a file that does not exist ends in an ERROR broadcast.
        command("LOAD_CACHE", "FILENAME", "missing");
        await("ERROR");
    }

    @Test
    public void aLoadOfTheFileBeingSavedWaitsForTheSave() throws Exception {
        service.selectFile("f");
        // Nothing is saved under "f" yet: its first load ends in ERROR.
        await("ERROR");
        // A save and a load of the same file, queued back to back.
        command("SAVE_CACHE", "FILENAME", "f");
        command("LOAD_CACHE", "FILENAME", "f");
        // Only the saver is started; the load waits and starts no service of its own yet.
        Intent saver = shadowOf(app()).getNextStartedService();
        assertNull(shadowOf(app()).getNextStartedService());
        // Running the saver by hand lets the waiting load follow it, so LOADED arrives after
        // SAVED.
        Host.start(saver);
        await("LOADED");
        assertEquals(Arrays.asList("f"), seen("SAVED"));
    }

    @Test
    public void firstSelectedFileKeepsTheItemsSetBeforeIt() throws Exception {
        // A map of size 10 saved straight to file "g", holding an item the service has not seen.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setStatus("y", CacheStatus.READY);
        saved.save(app().getFileStreamPath("g"));
        service.setItemStatus("x", CacheStatus.READY);
        service.selectFile("g");
        await("LOADED");
        // Selecting the first file merges the saved items with those already set instead of
        // replacing them.
        assertTrue(service.isAvailable("x") && service.isAvailable("y"));
    }

    @Test
    public void loadOfAFileThatIsNotCurrentCanBeAskedAgain() throws Exception {
        new AudioCacheMap(10, null).save(app().getFileStreamPath("h"));
        // The loader's own LOADED broadcast, under its own prefix.
        List<Intent> loaded = Host.record("com.cyriRo.wongbumen.AudioCacheLoader.broadcast.LOADED");
        command("LOAD_CACHE", "FILENAME", "h");
        Host.runUntil(() -> loaded.size() == 1);
        // "h" never became the current file, so asking for it again starts the loader again.
        command("LOAD_CACHE", "FILENAME", "h");
        assertNotNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void loadCacheMergesAnotherFileOnceAndDeletesIt() throws Exception {
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("y", CacheStatus.READY);
        File file = app().getFileStreamPath("old");
        other.save(file);
        service.setItemStatus("x", CacheStatus.READY);
        // Loading a file that is not current merges its items into the current map.
        service.loadCache("old");
        await("LOADED");
        assertTrue(service.isAvailable("x") && service.isAvailable("y"));
        // The merged file is then deleted.
        Host.runUntil(() -> !file.exists());
        service.loadCache("old");
        // A second load of the deleted file starts nothing.
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void downloadForAFileThatIsNoLongerCurrentIsRecordedThere() throws Exception {
        service.selectFile("one");
        // One pass so the selection of "one" is handled before the downloads start.
        Host.runUntil(() -> true);
        String slow = url("slow.mp3");
        service.downloadFile(slow);
        // Queued behind the slow one, it fails once "two" is current.
        service.downloadFile(url("page.mp3"));
        // Records the downloader's error broadcast for the refused page.
        List<Intent> failed = Host.record("com.cyriRo.wongbumen.FileDownloader.broadcast.ERROR");
        // The slow download must be running before "two" becomes current.
        Host.runUntil(() -> service.getCacheItem(slow).status == CacheStatus.DOWNLOADING);
        service.selectFile("two");
        slowRelease.countDown();
        await("DOWNLOADED");
        Host.runUntil(() -> failed.size() == 1);
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        // The finished download is recorded in "one", where it started, and not in the map of
        // "two".
        assertFalse(service.isAvailable(slow));
        AudioCacheMap one = new AudioCacheMap(10, null);
        one.load(app().getFileStreamPath("one"));
        assertTrue(one.isCached(slow));
    }

    @Test
    public void mapPastItsSizeDropsItsOldestEntryAndDeletesItsFile() throws Exception {
        File kept = app().getFileStreamPath("a");
        assertTrue(kept.createNewFile());
        File busy = new File(app().getFilesDir(), "dir");
        assertTrue(new File(busy, "inner").mkdirs());
        List<String> results = new ArrayList<>();
        // Size 1: each entry added past it drops the oldest entry and reports its key, path and
        // whether deleting the file worked.
        AudioCacheMap map = new AudioCacheMap(1, (key, path, success) -> results.add(key + " " + success));
        map.setFilePath("a", kept.getPath());
        // Adding "b" drops "a", whose empty file is deleted: "a true".
        map.setFilePath("b", busy.getPath());
        // Adding "c" drops "b", a directory that still holds "inner", so deleting it fails: "b
        // false".
        map.setFilePath("c", "");
        Host.runUntil(() -> results.size() == 2);
        assertEquals(Arrays.asList("a true", "b false"), results);
        assertFalse(kept.exists() || map.isAvailable("a") || map.isAvailable("b"));
    }
}
