/*
 * Callback that fills the player's track-detail fields when track info arrives and then shows
 * dialog 2, following the same steps as PrepareTrackTask but taking artist, album and year from
 * the info.
 */
package com.cyriRo.wongbumen;

final class TrackInfoListener
implements InfoCallback {
    final Audioplayer_1613315972_edb543cf5b player;
    final AudioItem item;

    TrackInfoListener(Audioplayer_1613315972_edb543cf5b player, AudioItem audioItem) {
        this.player = player;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.player.removeDialog(3);
        Audioplayer_1613315972_edb543cf5b.finishTrackInfoRequest(this.player);
        this.player.detailTitle = this.item.title;
        // A null info leaves artist, album and year empty, as PrepareTrackTask does; title and
        // description always come from the item.
        if (info != null) {
            this.player.detailArtist = info.artist;
            this.player.detailAlbum = info.album;
            this.player.detailYear = info.year;
        } else {
            this.player.detailArtist = "";
            this.player.detailAlbum = "";
            this.player.detailYear = "";
        }
        this.player.detailComment = "";
        this.player.detailDescription = this.item.description;
        Audioplayer_1613315972_edb543cf5b.updateTrackDetails(this.player);
        this.player.trackDetailsReady = true;
        // Unlike PrepareTrackTask, the dialog is prepared only after the fields and the ready flag
        // have been set.
        Audioplayer_1613315972_edb543cf5b.prepareTrackDetailsDialog(this.player);
        this.player.showDialog(2);
    }
}
