/*
 * Stand-in for ExoPlayer r2's DefaultTrackSelector: the stand-in player has one audio track, so
 * there is nothing to select.
 */
package com.google.android.exoplayer2.trackselection;

import android.os.Handler;

public final class DefaultTrackSelector {

    public DefaultTrackSelector(Handler eventHandler) {
    }
}
