package com.solnotia.burung.kacer.lengkap.bara;

/**
 * Hands the fetched page back to the owner together with the item captured when the fetch began.
 */
final class Audio203356$16 implements PageFetcher.Listener {
    final Audio203356 owner;
    final AudioItem item;

    Audio203356$16(Audio203356 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(PageResult result) {
        Audio203356.access$3000(this.owner, this.item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only these error codes keep the returned text
        switch (code) {
            case -3:
            case -1:
                // A later error with either code overwrites the previously kept text.
                this.owner.lastBadHtml = message;
                return;
            default:
                return;
        }
    }
}
