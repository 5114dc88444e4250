package com.solnotia.burung.kacer.lengkap.bara;

import android.widget.Toast;

final class Audio203349$19 implements Runnable {
    final Audio203349 owner;

    Audio203349$19(Audio203349 audio203349) {
        owner = audio203349;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and reports the failure with a long toast.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
