/*
 * Stand-in for ExoPlayer r2's LoopingMediaSource: it loads its one child; the stand-in player's
 * position runs on without end, as a loop's does.
 */
package com.google.android.exoplayer2.source;

import java.io.IOException;

public final class LoopingMediaSource implements MediaSource {

    private final MediaSource childSource;

    public LoopingMediaSource(MediaSource childSource) {
        this.childSource = childSource;
    }

    @Override
    public long load() throws IOException {
        return childSource.load();
    }
}
