package com.cyriRo.wongbumen;

final class PrepareTrackTask
implements Runnable {
    final Audioplayer_1613315972_edb543cf5b outer;
    final AudioItem item;

    PrepareTrackTask(Audioplayer_1613315972_edb543cf5b player, AudioItem audioItem) {
        this.outer = player;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audioplayer_1613315972_edb543cf5b.finishTrackInfoRequest(this.outer);
        // Here the dialog is prepared before the fields are set, unlike the info listener, which
        // fills them first.
        Audioplayer_1613315972_edb543cf5b.prepareTrackDetailsDialog(this.outer);
        this.outer.detailTitle = this.item.title;
        // Used when no track info is available: only the title and description come from the item.
        this.outer.detailArtist = "";
        this.outer.detailAlbum = "";
        this.outer.detailYear = "";
        this.outer.detailComment = "";
        this.outer.detailDescription = this.item.description;
        Audioplayer_1613315972_edb543cf5b.updateTrackDetails(this.outer);
        this.outer.trackDetailsReady = true;
        this.outer.showDialog(2);
    }
}
