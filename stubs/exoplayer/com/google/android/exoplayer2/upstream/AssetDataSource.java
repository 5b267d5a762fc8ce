/*
 * Stand-in for ExoPlayer r2's AssetDataSource: it opens the asset at the Uri's path through the
 * Context's AssetManager.
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;

public final class AssetDataSource extends InputStreamDataSource {

    public static final class AssetDataSourceException extends IOException {
        public AssetDataSourceException(IOException cause) {
            super(cause);
        }
    }

    private final AssetManager assetManager;

    public AssetDataSource(Context context) {
        assetManager = context.getAssets();
    }

    @Override
    public void open(DataSpec dataSpec) throws AssetDataSourceException {
        String path = dataSpec.uri.getPath();
        // ExoPlayer also strips an /android_asset/ prefix here; this stub removes only a leading
        // slash.
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        try {
            opened(dataSpec.uri, assetManager.open(path));
        } catch (IOException e) {
            throw new AssetDataSourceException(e);
        }
    }
}
