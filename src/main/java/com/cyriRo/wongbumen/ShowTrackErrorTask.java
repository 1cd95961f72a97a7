package com.cyriRo.wongbumen;

import android.widget.Toast;

final class ShowTrackErrorTask
implements Runnable {
    final Audioplayer_1613315972_edb543cf5b outer;

    ShowTrackErrorTask(Audioplayer_1613315972_edb543cf5b player) {
        this.outer = player;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
