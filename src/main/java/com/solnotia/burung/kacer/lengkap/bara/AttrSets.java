package com.solnotia.burung.kacer.lengkap.bara;

/**
 * The attribute sets that the app's custom views read.
 */
final class AttrSets {
    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
