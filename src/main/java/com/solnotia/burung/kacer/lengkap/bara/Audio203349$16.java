package com.solnotia.burung.kacer.lengkap.bara;

/**
 * Track-load callback bound to one owner screen and one track.
 */
final class Audio203349$16 implements LookupTask.TrackLoadCallback {
    final Audio203349 owner;
    final AudioItem track;

    Audio203349$16(Audio203349 audio203349, AudioItem audioItem) {
        owner = audio203349;
        track = audioItem;
    }

    @Override
    public final void onTrackReady(ResolvedTrack resolvedTrack) {
        Audio203349.showTrackInfo(owner, track, resolvedTrack);
    }

    @Override
    public final void onStatusChanged(String message, int code) {
        // Keeps the message only for codes -3 and -1; all other codes are ignored.
        if(!(code != -3  &&  code != -1)) {
            owner.lastHtml = message;
        }
    }
}
