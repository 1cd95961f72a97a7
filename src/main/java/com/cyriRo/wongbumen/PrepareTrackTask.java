/*
 * Runnable that fills the player's track-detail fields from the AudioItem alone, leaving artist,
 * album, year and comment empty, then shows dialog 2.
 */
package com.cyriRo.wongbumen;

final class PrepareTrackTask
implements Runnable {
    final Audioplayer_1613315972_edb543cf5b player;
    final AudioItem item;

    PrepareTrackTask(Audioplayer_1613315972_edb543cf5b player, AudioItem audioItem) {
        this.player = player;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and the pending info request is finished before the detail fields
        // change.
        this.player.removeDialog(3);
        Audioplayer_1613315972_edb543cf5b.finishTrackInfoRequest(this.player);
        Audioplayer_1613315972_edb543cf5b.prepareTrackDetailsDialog(this.player);
        this.player.detailTitle = this.item.title;
        this.player.detailArtist = "";
        this.player.detailAlbum = "";
        this.player.detailYear = "";
        this.player.detailComment = "";
        this.player.detailDescription = this.item.description;
        Audioplayer_1613315972_edb543cf5b.updateTrackDetails(this.player);
        // The ready flag is set only after updateTrackDetails has run.
        this.player.trackDetailsReady = true;
        this.player.showDialog(2);
    }
}
