/*
 * Runnable that removes the player's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.cyriRo.wongbumen;

import android.widget.Toast;

final class ShowTrackErrorTask
implements Runnable {
    final Audioplayer_1613315972_edb543cf5b player;

    ShowTrackErrorTask(Audioplayer_1613315972_edb543cf5b player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
