/*
 * Runs a game's sequence of AudioPlayer calls: an asset track, a crossfade to a file, a volume
 * change, pause and resume, a faded stop, a hard stop and cleanup. Between calls it advances the
 * Robolectric main looper's clock, so the player's timed fades and ticks run before the next call.
 */
package com.galmelor.audioplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The engine's part for the music player: the calls a game makes, with the frames between them
 * run by idling the main looper. The stand-in players print what would be heard.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerExample {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void playAsAGameDoes() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The asset is copied out to a real file so that the crossfade targets a track given by
        // file path rather than by asset name.
        File fileTrack = new File(folder.newFolder("loomscapes"), "night.mp3");
        try (InputStream in = activity.getAssets().open("music/battle.mp3")) {
            Files.copy(in, fileTrack.toPath());
        }

        AudioPlayer player = new AudioPlayer();
        player.audioPlayerInitialize(activity);

        System.out.println("game: play music/theme.mp3 from the assets");
        player.audioPlayerPlayTrack("music/theme.mp3");
        frames(1000);
        System.out.println("game: crossfade over 1 s to " + fileTrack);
        player.audioPlayerSetCrossfadeDuration(1.0f);
        player.audioPlayerCrossfadeTrack(fileTrack.getPath());
        // Each wait is longer than the fade before it, such as 1500 ms after the 1 s crossfade, so
        // the fade ends before the next call.
        frames(1500);
        System.out.println("game: volume 0.5");
        player.audioPlayerSetVolume(0.5f);
        frames(100);
        System.out.println("game: pause, then resume");
        player.audioPlayerPause();
        frames(500);
        player.audioPlayerResume();
        frames(500);
        System.out.println("game: stop with a 1 s fade");
        player.audioPlayerStopWithFade(1.0f);
        frames(1500);
        System.out.println("game: play music/theme.mp3 again, then stop hard");
        player.audioPlayerPlayTrack("music/theme.mp3");
        frames(500);
        player.audioPlayerStopHard();
        frames(100);
        System.out.println("game: cleanup");
        player.audioPlayerCleanup();
        frames(100);
    }

    /**
     * idleFor moves the main looper's clock forward by the given time and runs every task that
     * falls due within it.
     */
    private static void frames(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }
}
