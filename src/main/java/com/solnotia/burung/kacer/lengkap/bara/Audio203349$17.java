package com.solnotia.burung.kacer.lengkap.bara;

final class Audio203349$17 implements TrackInfoCallback {
    final Audio203349 owner;
    final AudioItem track;

    Audio203349$17(Audio203349 audio203349, AudioItem audioItem) {
        owner = audio203349;
        track = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed and progress hidden before the info dialog opens.
        owner.removeDialog(3);
        Audio203349.hideProgress(owner);

        owner.trackInfoTitle = track.title;
        // With no info, artist, album and year are blanked so an earlier track's values do not
        // linger.
        if(trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;

        Audio203349.refreshList(owner);

        
        // The flag is set before the seek bar refresh and before dialog 2 is shown.
        owner.showingTrackInfo = true;
        Audio203349.refreshSeekBar(owner);
        owner.showDialog(2);
    }
}
