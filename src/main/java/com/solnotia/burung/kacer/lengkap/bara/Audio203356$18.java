package com.solnotia.burung.kacer.lengkap.bara;

/**
 * Fallback that opens the track info dialog with just the item's title and description, blanking
 * artist, album, year and shoutcast.
 */
final class Audio203356$18 implements Runnable {
    final Audio203356 owner;
    final AudioItem item;

    Audio203356$18(Audio203356 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio203356.access$5000(this.owner);
        Audio203356.access$5200(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio203356.access$4800(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
