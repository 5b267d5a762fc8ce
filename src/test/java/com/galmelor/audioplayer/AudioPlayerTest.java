/*
 * Checks AudioPlayer's two-player behaviour under Robolectric. Each test starts from a player
 * initialized with a fresh activity, makes its calls, then advances the main looper's clock and
 * inspects the two SimpleExoPlayers read by reflection from AudioPlayer's private players array.
 * With a 0.4 s crossfade the volumes move 0.1 per 40 ms tick (0.04 / 0.4), so exact volumes can be
 * asserted after a known number of ticks.
 */
package com.galmelor.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.exoplayer2.SimpleExoPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final AudioPlayer audio = new AudioPlayer();

    @Before
    public void initialize() {
        audio.audioPlayerInitialize(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @Test
    public void playsTracksFromAssetsAndLoomscapesFiles() throws Exception {
        // An asset path plays on player 0, while player 1 stays silent until a crossfade.
        audio.audioPlayerPlayTrack("music/theme.mp3");
        frames(0);
        assertTrue(playing(0));
        assertFalse(playing(1));

        File track = new File(folder.newFolder("Loomscapes"), "night.mp3");
        Files.write(track.toPath(), new byte[] {1, 2, 3});
        // A path under a Loomscapes folder is played from the file system; the three bytes are
        // never decoded here.
        audio.audioPlayerPlayTrack(track.getPath());
        frames(0);
        assertTrue(playing(0));

        // An asset that does not exist leaves player 0 not playing, even though the earlier track
        // was playing on it.
        audio.audioPlayerPlayTrack("music/missing.mp3");
        frames(0);
        assertFalse(playing(0));
    }

    @Test
    public void crossfadeMovesBothVolumesEachTickThenSwapsPlayers() throws Exception {
        audio.audioPlayerPlayTrack("music/theme.mp3");
        audio.audioPlayerSetCrossfadeDuration(0.4f);
        audio.audioPlayerCrossfadeTrack("music/battle.mp3");
        // The first step has happened by 200 ms; each later 40 ms step moves 0.1 from player 0 to
        // player 1.
        frames(200);
        assertVolumes(0.9f, 0.1f);
        assertTrue(playing(0) && playing(1));
        frames(40);
        assertVolumes(0.8f, 0.2f);

        // After 1000 ms more, the 0.4 s crossfade has long finished.
        frames(1000);
        // the faded-out track stops, so a later volume change can't bring it back
        assertFalse(playing(0));
        audio.audioPlayerCrossfadeTrack("music/theme.mp3");
        frames(200);
        // player 1 is now the audible one, so player 0 takes the new track
        assertVolumes(0.1f, 0.9f);
    }

    @Test
    public void playingAgainReleasesTheOldPlayersAndEndsTheirFade() throws Exception {
        // Four steps so far (200 ms plus 3 ticks), so player 0 is at 0.6 and player 1 at 0.4 when
        // play is called again.
        crossfadeOver(0.4f, 3);
        SimpleExoPlayer old0 = player(0);
        SimpleExoPlayer old1 = player(1);
        audio.audioPlayerPlayTrack("music/theme.mp3");
        frames(1000);
        assertFalse(playing(old0) || playing(old1));

        // player 0 still holds the new track at full volume, so a stop fades it
        audio.audioPlayerStopWithFade(0.4f);
        frames(0);
        // The stop fade takes its first 0.1 step at once, with no 200 ms delay, so 1.0 drops to
        // 0.9 at frames(0).
        assertTrue(playing(0));
        assertEquals(0.9f, player(0).getVolume(), 1e-4f);
    }

    @Test
    public void setVolumeSetsBothPlayers() throws Exception {
        audio.audioPlayerPlayTrack("music/theme.mp3");
        audio.audioPlayerSetVolume(0.3f);
        frames(0);
        assertVolumes(0.3f, 0.3f);
    }

    @Test
    public void pauseAndResume() throws Exception {
        audio.audioPlayerPlayTrack("music/theme.mp3");
        audio.audioPlayerPause();
        frames(0);
        // The position is read after the pause has been processed, so 500 ms of idling must leave
        // it unchanged.
        long position = player(0).getCurrentPosition();
        frames(500);
        assertFalse(playing(0));
        assertEquals(position, player(0).getCurrentPosition());

        audio.audioPlayerResume();
        frames(500);
        assertTrue(playing(0));
        // After resuming, the position advances by exactly the 500 ms of idle time.
        assertEquals(position + 500, player(0).getCurrentPosition());
    }

    @Test
    public void stopHardStopsBothPlayers() throws Exception {
        // Thirteen steps of 0.1 is more than the ten a 0.4 s crossfade needs, so the crossfade has
        // finished and player 0 has stopped.
        crossfadeOver(0.4f, 12);
        audio.audioPlayerStopHard();
        frames(0);
        assertEquals(SimpleExoPlayer.STATE_IDLE, player(0).getPlaybackState());
        assertEquals(SimpleExoPlayer.STATE_IDLE, player(1).getPlaybackState());
    }

    @Test
    public void stopWithFadeFadesTheTrackThatPlays() throws Exception {
        audio.audioPlayerPlayTrack("music/theme.mp3");
        audio.audioPlayerStopWithFade(0.4f);
        frames(0);
        assertEquals(0.9f, player(0).getVolume(), 1e-4f);
        assertTrue(playing(0));
        frames(1000);
        assertFalse(playing(0));
    }

    @Test
    public void stopWithFadeAfterACrossfadeFadesTheNewTrack() throws Exception {
        crossfadeOver(0.4f, 12);
        audio.audioPlayerStopWithFade(0.4f);
        frames(0);
        // Player 0 was already stopped by the finished crossfade, so the fade applies only to
        // player 1.
        assertEquals(SimpleExoPlayer.STATE_IDLE, player(0).getPlaybackState());
        assertTrue(playing(1));
        assertEquals(0.9f, player(1).getVolume(), 1e-4f);
    }

    @Test
    public void cleanupReleasesAndRestoresTheDefaults() throws Exception {
        crossfadeOver(0.4f, 3);
        SimpleExoPlayer old0 = player(0);
        SimpleExoPlayer old1 = player(1);
        audio.audioPlayerCleanup();
        frames(1000);
        assertFalse(playing(old0) || playing(old1));
        // Cleanup stops the fade where it was: four steps in, old player 0 stays at 0.6.
        assertEquals(0.6f, old0.getVolume(), 1e-4f);

        // player 0 plays first again, and crossfades take the default 3.5 s
        audio.audioPlayerPlayTrack("music/theme.mp3");
        audio.audioPlayerCrossfadeTrack("music/battle.mp3");
        frames(200);
        // A default 3.5 s crossfade moves 0.04 / 3.5 ≈ 0.0114 per tick, so after the first step
        // the volumes are about 0.9886 and 0.0114.
        assertVolumes(1.0f - 0.04f / 3.5f, 0.04f / 3.5f);
    }

    /** Plays a track and crossfades to another, for the given number of 40 ms ticks. */
    private void crossfadeOver(float seconds, int ticks) {
        audio.audioPlayerPlayTrack("music/theme.mp3");
        audio.audioPlayerSetCrossfadeDuration(seconds);
        audio.audioPlayerCrossfadeTrack("music/battle.mp3");
        // 200 ms covers the first step, and each tick adds one more, so 3 ticks give four steps in
        // all.
        frames(200 + 40 * ticks);
    }

    private void assertVolumes(float volume0, float volume1) throws Exception {
        assertEquals(volume0, player(0).getVolume(), 1e-4f);
        assertEquals(volume1, player(1).getVolume(), 1e-4f);
    }

    private boolean playing(int index) throws Exception {
        return playing(player(index));
    }

    private static boolean playing(SimpleExoPlayer player) {
        // A player counts as playing only when it is ready and set to play when ready, so a paused
        // or stopped player fails the check.
        return player.getPlaybackState() == SimpleExoPlayer.STATE_READY && player.getPlayWhenReady();
    }

    private SimpleExoPlayer player(int index) throws Exception {
        // Reads the private players array; index 0 and 1 are the two players that crossfades move
        // between.
        Field players = AudioPlayer.class.getDeclaredField("players");
        players.setAccessible(true);
        return ((SimpleExoPlayer[]) players.get(audio))[index];
    }

    private static void frames(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }
}
