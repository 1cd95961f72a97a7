/*
 * Runs each job of two playlist manager services through the same tests, one parameter row per
 * manager. Each test starts intents as services on the app context, waits for that manager's
 * broadcasts, then checks the broadcast action and extras, the current playlist, the one
 * AudioService holds and the status the manager reports. The rows differ only in the service
 * class, the method that reads its status and its current-playlist getter and setter, so the tests
 * reach a manager only through these fields. Host.reset runs before each test, and saveAppPlaylist
 * writes list.json for the tests that load it.
 */
package com.cyriRo.wongbumen;

import static com.cyriRo.wongbumen.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertSame;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** Each job of both playlist managers, started as Android starts them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extra keys use this one fixed prefix for both managers, while actions and broadcasts use the
     * per-manager prefix built in the constructor.
     */
    private static final String EXTRA = "com.cyriRo.wongbumen.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each row holds the name shown in the test title, the service class, and method
        // references for its status, getter and setter.
        return Arrays.asList(
            new Object[] {"f28bee1fab", Audioplayer_1613315968_f28bee1fab_PlaylistManager.class,
                (Function<ContextWrapper, PlaylistStatus>) Audioplayer_1613315968_f28bee1fab_PlaylistManager::readStatus,
                (Supplier<Playlist>) Audioplayer_1613315968_f28bee1fab_PlaylistManager::getCurrentPlaylist,
                (Consumer<Playlist>) Audioplayer_1613315968_f28bee1fab_PlaylistManager::setCurrentPlaylist},
            new Object[] {"edb543cf5b", Audioplayer_1613315972_edb543cf5b_PlaylistManager.class,
                (Function<ContextWrapper, PlaylistStatus>) Audioplayer_1613315972_edb543cf5b_PlaylistManager::getStatus,
                (Supplier<Playlist>) Audioplayer_1613315972_edb543cf5b_PlaylistManager::getCurrentPlaylist,
                (Consumer<Playlist>) Audioplayer_1613315972_edb543cf5b_PlaylistManager::setCurrentPlaylist});
    }

    private final Class<? extends Service> manager;
    private final String prefix;
    private final Function<ContextWrapper, PlaylistStatus> status;
    private final Supplier<Playlist> current;
    private final Consumer<Playlist> setCurrent;

    public PlaylistManagersTest(String name, Class<? extends Service> manager, Function<ContextWrapper, PlaylistStatus> status,
                                Supplier<Playlist> current, Consumer<Playlist> setCurrent) {
        this.manager = manager;
        // For Audioplayer_1613315972_edb543cf5b_PlaylistManager this gives
        // "com.cyriRo.wongbumen.Audioplayer_1613315972_edb543cf5b.PlaylistManager.", so a LOAD
        // action becomes that prefix plus "action.LOAD".
        this.prefix = "com.cyriRo.wongbumen." + manager.getSimpleName().replace("_PlaylistManager", ".PlaylistManager.");
        this.status = status;
        this.current = current;
        this.setCurrent = setCurrent;
    }

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    private Intent intent(String action) {
        // An explicit intent naming the manager class, so startService reaches that service
        // directly; the action carries the job name.
        return new Intent(prefix + "action." + action, null, app(), manager);
    }

    private Intent expand(String file) {
        // Points the manager at the four track string arrays and a file name and asks it to save
        // after expanding, which is why a successful expand is awaited as two broadcasts, EXPANDED
        // then SAVED.
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
            .putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Sends the intents to the manager and waits for that many broadcasts of its own. */
    private List<Intent> run(int broadcasts, Intent... intents) throws Exception {
        // Only these five broadcasts, made specific to this manager, are recorded, and run counts
        // nothing else, so a job that sent none of them would leave the runUntil condition unmet.
        String[] actions = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "ERROR", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"};
        for (int i = 0; i < actions.length; i++) {
            actions[i] = prefix + "broadcast." + actions[i];
        }
        // Recording starts before any intent is sent, so a broadcast that comes at once is still
        // caught.
        final List<Intent> seen = Host.record(actions);
        for (Intent intent : intents) {
            app().startService(intent);
        }
        // Returns once at least that many have arrived; callers read the first ones by index.
        Host.runUntil(() -> seen.size() >= broadcasts);
        return seen;
    }

    private static String action(Intent broadcast) {
        // Keeps the text after the last dot: "...PlaylistManager.broadcast.PLAYLIST_SAVED" gives
        // "PLAYLIST_SAVED".
        return broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1);
    }

    /**
     * Writes list.json through an EXPAND with save, then clears the current playlist, so a later
     * load has to read the playlist back from the file rather than find it in memory.
     */
    private void saveAppPlaylist() throws Exception {
        Playlist playlist = new Playlist("mine", "My tracks");
        playlist.description = "kept";
        setCurrent.accept(playlist);
        run(2, expand("list.json"));
        setCurrent.accept(null);
    }

    @Test
    public void expandBuildsFromTheTrackArraysAndSaves() throws Exception {
        Playlist before = new Playlist("mine", "My tracks");
        before.description = "kept";
        setCurrent.accept(before);
        // The id, name and description come from the playlist that was current; the expand only
        // adds the tracks from the arrays.
        List<Intent> seen = run(2, expand("list.json"));
        assertEquals("PLAYLIST_EXPANDED", action(seen.get(0)));
        assertEquals("mine", seen.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("PLAYLIST_SAVED", action(seen.get(1)));
        Playlist expanded = current.get();
        assertEquals("My tracks", expanded.name);
        assertEquals("kept", expanded.description);
        // The three titles must match the title array in order, which also requires that array to
        // hold exactly three entries.
        assertEquals(Arrays.asList(app().getResources().getStringArray(R.array.track_titles)),
            Arrays.asList(expanded.tracks.get(0).title, expanded.tracks.get(1).title, expanded.tracks.get(2).title));
        assertEquals(PlaylistStatus.SAVED, status.apply(app()));
        // The manager hands AudioService the same object, not a copy.
        assertSame(expanded, AudioService.playlist);
    }

    @Test
    public void loadReadsASavedPlaylist() throws Exception {
        saveAppPlaylist();
        // The manager's own static createLoadIntent, called by reflection on whichever class this
        // row tests.
        Intent load = (Intent) manager.getDeclaredMethod("createLoadIntent", Context.class, String.class).invoke(null, app(), "list.json");
        Intent loaded = run(1, load).get(0);
        assertEquals("PLAYLIST_LOADED", action(loaded));
        assertEquals("list.json", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("mine", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("kept", current.get().description);
        // The second track's description comes from the descriptions array by way of the saved
        // file.
        assertEquals("Water over stones", current.get().tracks.get(1).description);
        assertSame(current.get(), AudioService.playlist);
        // A playlist loaded within its max age leaves the status FRESH.
        assertEquals(PlaylistStatus.FRESH, status.apply(app()));
    }

    @Test
    public void loadReportsStaleMissingAndUnnamedFiles() throws Exception {
        saveAppPlaylist();
        // The default max age is a day: a playlist saved just now is fresh.
        assertEquals("PLAYLIST_LOADED", action(run(1, intent("LOAD").putExtra(EXTRA + "FILENAME", "list.json")).get(0)));
        // Sleeping 5 ms makes the file older than the 1 ms max age given next, so that load
        // reports STALE.
        Thread.sleep(5);
        Intent stale = run(1, intent("LOAD").putExtra(EXTRA + "FILENAME", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)).get(0);
        assertEquals("PLAYLIST_NOT_LOADED", action(stale));
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        // A file that was never written gives NOT_FOUND in the STATUS extra.
        Intent missing = run(1, intent("LOAD").putExtra(EXTRA + "FILENAME", "none.json")).get(0);
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
        // An empty file name gives an ERROR broadcast, and the status left afterwards is
        // ERROR_LOADING.
        Intent unnamed = run(1, intent("LOAD").putExtra(EXTRA + "FILENAME", "")).get(0);
        assertEquals("ERROR", action(unnamed));
        assertEquals(PlaylistStatus.ERROR_LOADING, status.apply(app()));
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsAnError() throws Exception {
        // With no current playlist, SAVE fails with ERROR and a STATUS of ERROR_SAVING.
        Intent noPlaylist = run(1, intent("SAVE").putExtra(EXTRA + "FILENAME", "saved.json")).get(0);
        assertEquals("ERROR", action(noPlaylist));
        assertEquals("ERROR_SAVING", noPlaylist.getStringExtra(EXTRA + "STATUS"));
        setCurrent.accept(new Playlist("p", "P"));
        // A current playlist without a FILENAME extra fails as well; only with both does the save
        // below succeed and the status become SAVED.
        assertEquals("ERROR", action(run(1, intent("SAVE")).get(0)));
        assertEquals(PlaylistStatus.ERROR_SAVING, status.apply(app()));
        assertEquals("PLAYLIST_SAVED", action(run(1, intent("SAVE").putExtra(EXTRA + "FILENAME", "saved.json")).get(0)));
        assertEquals(PlaylistStatus.SAVED, status.apply(app()));
    }

    @Test
    public void expandWithoutACurrentPlaylistFails() throws Exception {
        // Without a current playlist the expand sends just the one ERROR, so only one broadcast is
        // awaited.
        assertEquals("ERROR", action(run(1, expand("list.json")).get(0)));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status.apply(app()));
    }

    @Test
    public void cancelStopsTheWorkQueuedBehindIt() throws Exception {
        saveAppPlaylist();
        // An empty current playlist, so the last assertion shows whether either cancelled job put
        // tracks into it; a completed load would have replaced it with the three-track list.json.
        setCurrent.accept(new Playlist("p", "P"));
        for (String work : new String[] {"LOAD", "EXPAND"}) {
            // Only ERROR is recorded here: each cancelled job is expected to end with an ERROR
            // broadcast, and the status is read only after it.
            List<Intent> seen = Host.record(prefix + "broadcast.ERROR");
            // A fresh service for each job, driven through the controller so the CANCEL (start id
            // 1) is delivered before the job (start id 2).
            ServiceController<? extends Service> service = Robolectric.buildService(manager).create();
            service.withIntent(intent("CANCEL")).startCommand(0, 1);
            service.withIntent(work.equals("LOAD") ? intent("LOAD").putExtra(EXTRA + "FILENAME", "list.json") : expand("other.json"))
                .startCommand(0, 2);
            Host.runUntil(() -> seen.size() >= 1);
            assertEquals(work.equals("LOAD") ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.CANCELLED_EXPANDING, status.apply(app()));
        }
        assertTrue(current.get().tracks.isEmpty());
    }
}
