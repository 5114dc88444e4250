package com.solnotia.burung.kacer.lengkap.bara;

final class Audio203356$17 implements TrackTagsListener {
    final Audio203356 owner;
    final AudioItem item;

    Audio203356$17(Audio203356 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTagsLoaded(TrackTags tags) {
        this.owner.removeDialog(3);
        Audio203356.access$5000(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // Null tags still open the info dialog, with artist, album and year blanked rather than
        // left from the previous track.
        if (tags != null) {
            this.owner.trackInfoArtist = tags.artist;
            this.owner.trackInfoAlbum = tags.album;
            this.owner.trackInfoYear = tags.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio203356.access$4800(this.owner);
        this.owner.showingTrackInfo = true;
        Audio203356.access$5200(this.owner);
        // Dialog 2 is shown only after every track info field holds this item's values.
        this.owner.showDialog(2);
    }
}
