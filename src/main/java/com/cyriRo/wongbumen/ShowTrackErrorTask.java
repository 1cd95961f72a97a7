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
        // The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
