/*
 * Stand-in for ExoPlayer r2's Mp3Extractor: only its FACTORY, which the stand-in player hands on
 * without decoding.
 */
package com.google.android.exoplayer2.extractor.mp3;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;

public final class Mp3Extractor {

    public static final ExtractorsFactory FACTORY = new ExtractorsFactory() {
    };

    private Mp3Extractor() {
    }
}
