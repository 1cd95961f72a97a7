/*
 * Checks Playlist.PlaylistLoader against a file it has just written: a loader set to CANCEL
 * reports itself cancelled after load and creates no playlist, one set to SAVE_TO_PREFERENCES
 * creates the saved playlist with its track, and loading a file that does not exist throws
 * FileNotFoundException.
 */
package com.cyriRo.wongbumen;

import static com.cyriRo.wongbumen.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileNotFoundException;

@RunWith(RobolectricTestRunner.class)
public class PlaylistLoaderTest {
    @Test
    public void cancelModeStopsALoadOrLetsItFinish() throws Exception {
        Playlist playlist = new Playlist("p", "P");
        playlist.tracks.add(new AudioItem("f", "t", "d", "audio/mpeg"));
        // Both loaders below read this file from the app context, so the save has to come before
        // them.
        new Playlist.PlaylistLoader(playlist).save(app(), "p.json");

        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        cancelled.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        cancelled.load(app(), "p.json");
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.createPlaylist(app()));

        Playlist.PlaylistLoader kept = new Playlist.PlaylistLoader();
        kept.cancelMode = Playlist.PlaylistLoader.CancelMode.SAVE_TO_PREFERENCES;
        kept.load(app(), "p.json");
        assertEquals("t", kept.createPlaylist(app()).tracks.get(0).title);
    }

    @Test(expected = FileNotFoundException.class)
    public void loadingAMissingFileThrowsFileNotFound() throws Exception {
        new Playlist.PlaylistLoader().load(app(), "missing.json");
    }
}
