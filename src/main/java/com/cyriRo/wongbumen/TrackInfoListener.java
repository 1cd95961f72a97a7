package com.cyriRo.wongbumen;

final class TrackInfoListener
implements InfoCallback {
    final Audioplayer_1613315972_edb543cf5b outer;
    final AudioItem item;

    TrackInfoListener(Audioplayer_1613315972_edb543cf5b player, AudioItem audioItem) {
        this.outer = player;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Closes dialog 3 before filling in the details and showing dialog 2 with them.
        this.outer.removeDialog(3);
        Audioplayer_1613315972_edb543cf5b.finishTrackInfoRequest(this.outer);
        this.outer.detailTitle = this.item.title;
        // With no info, artist, album and year become empty strings rather than keeping values
        // from an earlier track.
        if (info != null) {
            this.outer.detailArtist = info.artist;
            this.outer.detailAlbum = info.album;
            this.outer.detailYear = info.year;
        } else {
            this.outer.detailArtist = "";
            this.outer.detailAlbum = "";
            this.outer.detailYear = "";
        }
        this.outer.detailComment = "";
        this.outer.detailDescription = this.item.description;
        Audioplayer_1613315972_edb543cf5b.updateTrackDetails(this.outer);
        // The ready flag is set before the dialog is prepared and shown, so dialog 2 can rely on
        // the fields.
        this.outer.trackDetailsReady = true;
        Audioplayer_1613315972_edb543cf5b.prepareTrackDetailsDialog(this.outer);
        this.outer.showDialog(2);
    }
}
