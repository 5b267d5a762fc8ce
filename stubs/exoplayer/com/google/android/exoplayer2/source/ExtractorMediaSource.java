/*
 * Stand-in for ExoPlayer r2's ExtractorMediaSource: it reads the media's bytes through the data
 * source that its factory makes, and decodes nothing.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public final class ExtractorMediaSource implements MediaSource {

    /**
     * Listener of load events; nothing in the stand-in calls it.
     */
    public interface EventListener {
    }

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;

    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory,
            Handler eventHandler, EventListener eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public long load() throws IOException {
        if (uri == null) {
            throw new IOException("no media: the data source did not open");
        }
        DataSource dataSource = dataSourceFactory.createDataSource();
        byte[] buffer = new byte[4096];
        long length = 0;
        int read;
        while ((read = dataSource.read(buffer, 0, buffer.length)) != -1) {
            length += read;
        }
        dataSource.close();
        return length;
    }
}
