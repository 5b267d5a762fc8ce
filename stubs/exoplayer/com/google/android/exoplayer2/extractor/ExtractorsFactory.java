/*
 * Stand-in for ExoPlayer r2's ExtractorsFactory: the stand-in player decodes nothing, so a factory
 * is only handed on.
 */
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {
}
