/*
 * Stand-in for ExoPlayer r2's MediaSource: what the stand-in player loads when it is prepared.
 */
package com.google.android.exoplayer2.source;

import java.io.IOException;

public interface MediaSource {

    /**
     * Reads the whole media through its data source and returns its length in bytes; throws when
     * it can't be loaded.
     */
    long load() throws IOException;
}
