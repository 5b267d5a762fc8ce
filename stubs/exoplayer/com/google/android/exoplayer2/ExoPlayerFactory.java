/*
 * Stand-in for ExoPlayer r2's ExoPlayerFactory (that API is not served): it makes the stand-in
 * SimpleExoPlayer, with only the call that AudioPlayer makes.
 */
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context, DefaultTrackSelector trackSelector,
            DefaultLoadControl loadControl) {
        return new SimpleExoPlayer();
    }
}
