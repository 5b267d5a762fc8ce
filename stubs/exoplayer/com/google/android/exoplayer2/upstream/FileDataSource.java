/*
 * Stand-in for ExoPlayer r2's FileDataSource: it opens the file at the Uri's path.
 */
package com.google.android.exoplayer2.upstream;

import java.io.FileInputStream;
import java.io.IOException;

public final class FileDataSource extends InputStreamDataSource {

    public static final class FileDataSourceException extends IOException {
        public FileDataSourceException(IOException cause) {
            super(cause);
        }
    }

    /**
     * Unlike ExoPlayer's, this open skips no position and returns no length.
     */
    @Override
    public void open(DataSpec dataSpec) throws FileDataSourceException {
        try {
            opened(dataSpec.uri, new FileInputStream(dataSpec.uri.getPath()));
        } catch (IOException e) {
            throw new FileDataSourceException(e);
        }
    }
}
