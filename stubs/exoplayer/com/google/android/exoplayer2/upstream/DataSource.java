/*
 * Stand-in for ExoPlayer r2's DataSource: a source of bytes that is opened, read to its end (-1)
 * and closed.
 */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

public interface DataSource {

    interface Factory {
        DataSource createDataSource();
    }

    void open(DataSpec dataSpec) throws IOException;

    int read(byte[] buffer, int offset, int readLength) throws IOException;

    /**
     * The Uri that was opened; null until an open succeeds and after close.
     */
    Uri getUri();

    void close() throws IOException;
}
