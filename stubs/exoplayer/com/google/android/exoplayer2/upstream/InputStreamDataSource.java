/*
 * Part of the ExoPlayer r2 stand-in: what AssetDataSource and FileDataSource share once open gave
 * them a stream.
 */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

abstract class InputStreamDataSource implements DataSource {

    private Uri uri;
    private InputStream inputStream;

    final void opened(Uri uri, InputStream inputStream) {
        this.uri = uri;
        this.inputStream = inputStream;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        return inputStream.read(buffer, offset, readLength);
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws IOException {
        uri = null;
        if (inputStream != null) {
            inputStream.close();
            inputStream = null;
        }
    }
}
