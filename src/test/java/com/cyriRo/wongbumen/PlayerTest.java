/*
 * Starts the player activity, lets Host run the services it starts until three titles show and the
 * playlist status reads SAVED or FRESH, then checks the list, the details dialog, the toast and
 * error text, the download notification and how many requests reached the server. A server on
 * localhost port 8917 answers every path with 1000 bytes of audio/mpeg, except paths containing
 * "night", which get 404 with no body. Host.reset clears the app's static fields between starts
 * within one test, while files and preferences written by the first start stay.
 */
package com.cyriRo.wongbumen;

import static com.cyriRo.wongbumen.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The player screen, from the app's own start. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Counts every request to the server, so a test can tell a cached track from a fetched one.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // Serves the app's tracks where its arrays point; "night" is missing.
        server = HttpServer.create(new InetSocketAddress("localhost", 8917), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            boolean missing = exchange.getRequestURI().getPath().contains("night");
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // A length of -1 sends the 404 with no response body.
            exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : 1000);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(missing ? new byte[0] : new byte[1000]);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * A first start ends with the built playlist SAVED, and a start that finds it saved ends
     * FRESH; either status ends the wait.
     */
    private static Audioplayer_1613315972_edb543cf5b start() throws Exception {
        Audioplayer_1613315972_edb543cf5b player = Robolectric.buildActivity(Audioplayer_1613315972_edb543cf5b.class).setup().get();
        Host.runUntil(() -> titles(player).size() == 3 && Audioplayer_1613315968_f28bee1fab_PlaylistManager.readStatus(app()).name().matches("SAVED|FRESH"));
        return player;
    }

    /**
     * The titles in the list adapter, in order.
     */
    private static List<String> titles(Audioplayer_1613315972_edb543cf5b player) {
        ListView list = player.findViewById(android.R.id.list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add((String) list.getAdapter().getItem(i));
        }
        return titles;
    }

    /**
     * Starts a new player, clicks the track at position, and waits until its details are ready or
     * a toast appears. It returns the text of the detail view when the dialog shows ready details,
     * otherwise the player's error message.
     */
    private static String choose(int position, int detail) throws Exception {
        Audioplayer_1613315972_edb543cf5b player = start();
        ListView list = player.findViewById(android.R.id.list);
        // The click passes no view and uses the position as the id.
        list.performItemClick(null, position, position);
        Host.runUntil(() -> player.trackDetailsReady || ShadowToast.getTextOfLatestToast() != null);
        Dialog details = ShadowDialog.getLatestDialog();
        return details.isShowing() && player.trackDetailsReady ? ((TextView) details.findViewById(detail)).getText().toString() : player.trackErrorMessage;
    }

    @Test
    public void firstStartBuildsAndSavesThePlaylistAndASecondStartLoadsIt() throws Exception {
        assertEquals(Arrays.asList("Morning", "River", "Night"), titles(start()));
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1613315968_f28bee1fab_PlaylistManager.readStatus(app()));
        // Clears the static fields so the second start is like a new process, which then loads the
        // saved playlist and reads FRESH.
        Host.reset();
        assertEquals(Arrays.asList("Morning", "River", "Night"), titles(start()));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1613315968_f28bee1fab_PlaylistManager.readStatus(app()));
    }

    @Test
    public void choosingATaggedTrackShowsItsTags() throws Exception {
        // The cache path for the first track's URL, where the metadata retriever is given its
        // tags, so reading tags from the fetched file finds them.
        String path = new AudioCacheMap(1, null).createFilePath("http://localhost:8917/tracks/morning.mp3");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Lee");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        assertEquals("Ann Lee", choose(0, R.id.detail_artist));
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("1999", ((TextView) details.findViewById(R.id.detail_year)).getText().toString());
        // The title comes from the playlist, not from the file's tags.
        assertEquals("Morning", ((TextView) details.findViewById(R.id.detail_title)).getText().toString());
    }

    @Test
    public void choosingAnUntaggedTrackShowsTitleAndDescriptionOnly() throws Exception {
        // The second track has no tags, so the artist is empty and only title and description are
        // filled.
        assertEquals("", choose(1, R.id.detail_artist));
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("Water over stones", ((TextView) details.findViewById(R.id.detail_description)).getText().toString());
        assertEquals("", ((TextView) details.findViewById(R.id.detail_album)).getText().toString());
    }

    @Test
    public void choosingATrackAgainTakesItFromTheCache() throws Exception {
        // Each call starts a fresh player, yet the track is fetched once: the second choice is
        // served from the cache.
        assertEquals("", choose(1, R.id.detail_artist));
        assertEquals("", choose(1, R.id.detail_artist));
        assertEquals(1, requests.get());
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Neither choice leaves a download notification showing.
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void choosingATrackThatCannotBeFetchedShowsTheError() throws Exception {
        // The third track's URL contains "night", so the server's 404 reaches the returned error
        // message.
        assertTrue(choose(2, R.id.detail_artist).contains("404"));
        // The toast reports that the track's details could not be read.
        assertEquals(app().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
