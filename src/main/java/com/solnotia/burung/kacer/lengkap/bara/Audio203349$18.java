package com.solnotia.burung.kacer.lengkap.bara;

/**
 * Fallback that opens the info dialog using only the track's own title and description.
 */
final class Audio203349$18 implements Runnable {
    final Audio203349 owner;
    final AudioItem track;

    Audio203349$18(Audio203349 audio203349, AudioItem audioItem) {
        owner = audio203349;
        track = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio203349.hideProgress(owner);
        Audio203349.refreshSeekBar(owner);

        // The other fields are blanked so details of an earlier track are not shown.
        owner.trackInfoTitle = track.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;

        Audio203349.refreshList(owner);

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
