/*
 * Stand-in for ExoPlayer r2's SimpleExoPlayer: a plain stand-in for the audio engine, with the
 * calls that AudioPlayer makes. It decodes nothing: prepare loads the source's bytes (a source
 * that can't be loaded leaves the player idle, as a load error would), the position runs on
 * SystemClock.uptimeMillis while it plays, and each prepare, play or pause, seek, stop and release
 * is printed with the player's volume, so that a run shows what would be heard.
 */
package com.google.android.exoplayer2;

import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.Locale;

public class SimpleExoPlayer {

    public static final int STATE_IDLE = 1;
    public static final int STATE_READY = 3;

    private static int playersMade = 0;

    private final int number = ++playersMade;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady = false;
    private float volume = 1.0f;
    /** The position when the player last started or stopped moving. */
    private long position = 0;
    private long positionTime = 0;

    SimpleExoPlayer() {
    }

    public void prepare(MediaSource mediaSource) {
        try {
            long length = mediaSource.load();
            moveTo(0);
            playbackState = STATE_READY;
            print("prepare, " + length + " bytes");
        } catch (IOException e) {
            moveTo(0);
            playbackState = STATE_IDLE;
            print("prepare failed, idle: " + e.getMessage());
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        moveTo(getCurrentPosition());
        this.playWhenReady = playWhenReady;
        print(playWhenReady ? "play" : "pause");
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    public void seekTo(long positionMs) {
        moveTo(positionMs);
        print("seek to " + positionMs + " ms");
    }

    public long getCurrentPosition() {
        boolean playing = playbackState == STATE_READY && playWhenReady;
        return playing ? position + SystemClock.uptimeMillis() - positionTime : position;
    }

    public void stop() {
        moveTo(getCurrentPosition());
        playbackState = STATE_IDLE;
        print("stop");
    }

    public void release() {
        moveTo(getCurrentPosition());
        playbackState = STATE_IDLE;
        print("release");
    }

    private void moveTo(long positionMs) {
        position = positionMs;
        positionTime = SystemClock.uptimeMillis();
    }

    private void print(String what) {
        System.out.println(String.format(Locale.ROOT, "[player %d] %s (volume %.2f)", number, what, volume));
    }
}
