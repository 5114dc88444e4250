package com.solnotia.burung.kacer.lengkap.bara;

import android.widget.Toast;

final class Audio203356$19 implements Runnable {
    final Audio203356 owner;

    Audio203356$19(Audio203356 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Dialog 3 is closed before the failure toast; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
