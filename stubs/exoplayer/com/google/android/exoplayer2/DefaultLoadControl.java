/*
 * Stand-in for ExoPlayer r2's DefaultLoadControl: the stand-in player loads a source whole, so
 * there is nothing to control.
 */
package com.google.android.exoplayer2;

public final class DefaultLoadControl {
}
