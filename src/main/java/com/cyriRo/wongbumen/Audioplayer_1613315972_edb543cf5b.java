/*
 * Shows the current playlist as a list of titles and, when one is tapped, fetches that track and
 * shows its details in a dialog. On create it registers for the playlist manager's loaded,
 * not-loaded and expanded broadcasts. It then shows whatever playlist is current and asks the
 * manager to load the saved one; a not-loaded answer makes it build the playlist from the app's
 * track resources instead. Tapping a track shows the wait dialog and starts a TrackLoader.
 * handleTrackResult and the static helpers bring the result back to the main thread, reading tags
 * on a worker thread when there is a file, and copy the detail fields into the inflated details
 * view.
 */
package com.cyriRo.wongbumen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The player screen: lists the current playlist's tracks and shows a chosen track's details.
 * Dialog 2 shows the details; dialog 3 is the wait while they are fetched.
 */
public class Audioplayer_1613315972_edb543cf5b extends Activity {
    static final String PLAYLIST_FILE = "playlist";
    /**
     * Cleared for each new request; when set and the result has no file, handleTrackResult shows
     * the error instead of the details.
     */
    String trackErrorMessage;
    String detailTitle;
    String detailArtist;
    String detailAlbum;
    String detailYear;
    String detailComment;
    String detailDescription;
    /**
     * prepareTrackDetailsDialog copies the detail fields into the view only when this is true;
     * showTrackDetails resets it for every new track.
     */
    boolean trackDetailsReady;
    private ArrayAdapter<String> trackTitles;
    private View trackDetails;
    /**
     * Kept so onDestroy can release it; finishTrackInfoRequest sets it back to null.
     */
    private TrackLoader trackLoader;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Loaded and expanded both just redraw the list from whatever playlist is now current.
            if (Audioplayer_1613315968_f28bee1fab_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                // No saved playlist: build it from the app's own tracks, and save it for the next start.
                Audioplayer_1613315968_f28bee1fab_PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_FILE, getString(R.string.app_name)));
                startService(Audioplayer_1613315968_f28bee1fab_PlaylistManager.createExpandIntent(Audioplayer_1613315972_edb543cf5b.this,
                    PLAYLIST_FILE, R.array.track_files, R.array.track_titles, R.array.track_descriptions, R.array.track_types));
            }
            else {
                showPlaylist();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackTitles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        list.setAdapter(trackTitles);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes straight into the current playlist's tracks, which matches
                // only because showPlaylist adds one title per track, in order, from that same
                // playlist.
                showTrackDetails(Audioplayer_1613315968_f28bee1fab_PlaylistManager.getCurrentPlaylist().tracks.get(position));
            }
        });
        setContentView(list);

        IntentFilter filter = new IntentFilter(Audioplayer_1613315968_f28bee1fab_PlaylistManager.ACTION_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1613315968_f28bee1fab_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1613315968_f28bee1fab_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load is started, so its answer cannot arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // Fills the list at once from the current playlist, which stays empty when there is none
        // yet.
        showPlaylist();
        startService(Audioplayer_1613315968_f28bee1fab_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Unregistered so no broadcast reaches a destroyed activity, and a loader still held is
        // released.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        if (trackLoader != null) {
            trackLoader.release();
        }
        super.onDestroy();
    }

    private void showPlaylist() {
        Playlist playlist = Audioplayer_1613315968_f28bee1fab_PlaylistManager.getCurrentPlaylist();
        // Cleared first, so each redraw replaces the titles rather than appending to them.
        trackTitles.clear();
        if (playlist != null) {
            for (AudioItem item : playlist.tracks) {
                trackTitles.add(item.title);
            }
        }
    }

    private void showTrackDetails(AudioItem item) {
        // Resets the error and ready flags, so an earlier track's outcome is not shown for this
        // one.
        trackErrorMessage = null;
        trackDetailsReady = false;
        showDialog(3);
        // Each tap replaces the held loader with a new one, and the listener is given both the
        // player and the tapped item.
        trackLoader = new TrackLoader(this, new TrackLoadListener(this, item));
        trackLoader.load(item.file);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // A managed dialog is created once per id, so the view is inflated once and reused;
            // filling it here covers details that were ready before the dialog was first made.
            prepareTrackDetailsDialog(this);
            return new AlertDialog.Builder(this).setTitle(R.string.track_details).setView(trackDetails)
                .setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            ProgressDialog wait = new ProgressDialog(this);
            wait.setMessage(getString(R.string.fetching_track_info));
            // Not cancelable, so Back cannot close it while the fetch runs.
            wait.setCancelable(false);
            return wait;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Reads the tags of a fetched track off the main thread and hands them on, on the main thread;
     * with no file it shows the error, or the item's own details when there is no error.
     */
    static void handleTrackResult(final Audioplayer_1613315972_edb543cf5b player, final AudioItem item, final TrackResult result) {
        if (result.file == null) {
            player.runOnUiThread(player.trackErrorMessage != null ? new ShowTrackErrorTask(player) : new PrepareTrackTask(player, item));
            return;
        }
        final InfoCallback callback = new TrackInfoListener(player, item);
        // Tag reading runs on a plain thread, and the callback is posted with runOnUiThread, so
        // the callback, like the no-file path, always runs on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final TrackInfo info = readTrackInfo(result.file);
                player.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onTrackInfo(info);
                    }
                });
            }
        }).start();
    }

    /** The file's artist, album and year, or null when it has none of them. */
    private static TrackInfo readTrackInfo(String file) {
        // The retriever is closed by try-with-resources, and any failure to open or read the file
        // counts as having no tags.
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(file);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // Only all three tags missing gives null; a missing single tag becomes an empty
            // string, so a file with just an artist yields artist, "", "".
            if (artist == null && album == null && year == null) {
                return null;
            }
            return new TrackInfo(artist != null ? artist : "", album != null ? album : "", year != null ? year : "");
        }
        catch (Exception e) {
            return null;
        }
    }

    static void finishTrackInfoRequest(Audioplayer_1613315972_edb543cf5b player) {
        // Dropping the reference keeps onDestroy from releasing a request that has already
        // finished.
        player.trackLoader = null;
    }

    static void prepareTrackDetailsDialog(Audioplayer_1613315972_edb543cf5b player) {
        // Inflated on first use and kept, so every later details dialog shows this same view.
        if (player.trackDetails == null) {
            player.trackDetails = player.getLayoutInflater().inflate(R.layout.track_details, null);
        }
        if (player.trackDetailsReady) {
            updateTrackDetails(player);
        }
    }

    static void updateTrackDetails(Audioplayer_1613315972_edb543cf5b player) {
        // Returns quietly when the view was never inflated; the fields keep their values and are
        // copied when prepareTrackDetailsDialog next runs with trackDetailsReady true.
        View details = player.trackDetails;
        if (details == null) {
            return;
        }
        ((TextView) details.findViewById(R.id.detail_title)).setText(player.detailTitle);
        ((TextView) details.findViewById(R.id.detail_artist)).setText(player.detailArtist);
        ((TextView) details.findViewById(R.id.detail_album)).setText(player.detailAlbum);
        ((TextView) details.findViewById(R.id.detail_year)).setText(player.detailYear);
        ((TextView) details.findViewById(R.id.detail_comment)).setText(player.detailComment);
        ((TextView) details.findViewById(R.id.detail_description)).setText(player.detailDescription);
    }
}
