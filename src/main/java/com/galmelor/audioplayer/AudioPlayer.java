/*
 * Plays looping MP3 tracks on two ExoPlayer instances so one track can crossfade into another.
 * Each public command packs its arguments into a Bundle and posts it to a Handler on the main
 * looper. handleMessage then calls the matching Impl method, so commands and the 40 ms fade ticks
 * run on the main thread in the order they are posted. audioPlayerInitialize must run first, and
 * the other commands, apart from cleanup's resets, do nothing until a track has been played.
 * currentPlayerIndex marks the audible slot; a crossfade loads the other slot, matches its
 * position, ramps the shared volume fields and then swaps the index.
 */
package com.galmelor.audioplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.mp3.Mp3Extractor;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.AssetDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.FileDataSource;

class AudioPlayer {
    /**
     * Two slots, addressed through currentPlayerIndex and getFreePlayerIndex; both are null until
     * the first play and again after cleanup.
     */
    private SimpleExoPlayer players[];
    private Context currentContext;
    /**
     * Ramped by startCrossFade and set back to 1 and 0 by play, by cleanup and at the end of each
     * crossfade.
     */
    private float player1Volume = 1.0f;
    private float player2Volume = 0.0f;
    /**
     * Durations in seconds; each fade divides them into 40 ms volume steps.
     */
    private float crossFadeTime = 3.5f;
    private float fadeOutStopDuration = 3.0f;
    /**
     * Milliseconds added to the audible player's position when syncTracks seeks the incoming one.
     */
    private final int crossfadeOffset = 100;
    private int currentPlayerIndex = 0;

    /**
     * Created by audioPlayerInitialize, so fireMessageCallback throws NullPointerException while
     * it is still null; it also runs the delayed sync and fade ticks.
     */
    private Handler messageHandler;

    /**
     * Its ordinal travels in the message Bundle and handleMessage maps it back with values(), so
     * both sides always use the same enum order.
     */
    private enum ManagerCallback {
        MC_PLAY_TRACK,
        MC_CROSS_FADE_TRACK,
        MC_SET_VOLUME,
        MC_SET_CROSS_DURATION,
        MC_PAUSE,
        MC_RESUME,
        MC_STOP_HARD,
        MC_STOP_WITH_FADE,
        MC_CLEANUP,
    }

    public AudioPlayer() {
        players = new SimpleExoPlayer[2];
    }

    /**
     * The argument is cast to Context, so any other object throws ClassCastException; the handler
     * is bound to the main looper whichever thread calls this.
     */
    public void audioPlayerInitialize(Object UIContext) {
        currentContext = (Context)UIContext;
        messageHandler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message inputMessage) {
                Bundle callbackData = inputMessage.getData();
                ManagerCallback managerCallback = ManagerCallback.values()[callbackData.getInt("manager")];

                // Both keys are always present, because commands that ignore them send an empty
                // string or 0.
                String value = callbackData.getString("value");
                float floatValue = callbackData.getFloat("float");

                switch(managerCallback) {
                    case MC_PLAY_TRACK: {
                        audioPlayerPlayTrackImpl(value);
                        break;
                    }
                    case MC_CROSS_FADE_TRACK: {
                        audioPlayerCrossfadeTrackImpl(value);
                        break;
                    }
                    case MC_SET_VOLUME: {
                        audioPlayerSetVolumeImpl(floatValue);
                        break;
                    }
                    case MC_SET_CROSS_DURATION: {
                        audioPlayerSetCrossfadeDurationImpl(floatValue);
                        break;
                    }
                    case MC_PAUSE: {
                        audioPlayerPauseImpl();
                        break;
                    }
                    case MC_RESUME: {
                        audioPlayerResumeImpl();
                        break;
                    }
                    case MC_STOP_HARD: {
                        audioPlayerStopHardImpl();
                        break;
                    }
                    case MC_STOP_WITH_FADE: {
                        audioPlayerStopWithFadeImpl(floatValue);
                        break;
                    }
                    case MC_CLEANUP: {
                        audioPlayerCleanupImpl();
                        break;
                    }
                }
            }
        };
    }

    public void audioPlayerPlayTrack(String filename) {
        fireMessageCallback(ManagerCallback.MC_PLAY_TRACK, filename, 0.0f);
    }

    /**
     * Releases and replaces both players, and a fade still running on the old ones ends at its
     * next tick. Only the current one gets the track; the free one stays unprepared until a
     * crossfade.
     */
    public void audioPlayerPlayTrackImpl(String filename) {
        // Releases only when both slots are filled, so the first play just creates the players.
        if (validPlayers()) {
            players[0].release();
            players[1].release();
        }
        player1Volume = 1.0f;
        player2Volume = 0.0f;
        players[0] = initAudioPlayer(messageHandler);
        players[1] = initAudioPlayer(messageHandler);

        // currentPlayerIndex is not reset here, so the track goes into whichever slot the last
        // crossfade left current.
        LoopingMediaSource source = createMediaSourceFromFile(filename);
        players[currentPlayerIndex].prepare(source);

        players[currentPlayerIndex].setPlayWhenReady(true);
    }

    public void audioPlayerSetVolume(float newVolume) {
        fireMessageCallback(ManagerCallback.MC_SET_VOLUME, "", newVolume);
    }

    /**
     * Sets both players directly without touching player1Volume or player2Volume, so the first
     * tick of a later crossfade replaces this level with the ramp from those fields.
     */
    public void audioPlayerSetVolumeImpl(float newVolume) {
        if (validPlayers()) {
            players[currentPlayerIndex].setVolume(newVolume);
            players[getFreePlayerIndex()].setVolume(newVolume);
        }
    }

    public void audioPlayerSetCrossfadeDuration(float duration) {
        fireMessageCallback(ManagerCallback.MC_SET_CROSS_DURATION, "", duration);
    }

    /**
     * Ignored until a track has been played; a running crossfade picks up the new value on its
     * next tick, because the step is recomputed on every tick.
     */
    public void audioPlayerSetCrossfadeDurationImpl(float duration) {
        if (validPlayers()) {
            crossFadeTime = duration;
        }
    }

    public void audioPlayerCrossfadeTrack(String trackName) {
        fireMessageCallback(ManagerCallback.MC_CROSS_FADE_TRACK, trackName, 0.0f);
    }

    /**
     * Does nothing before the first play, so a crossfade cannot bring in the first track.
     */
    public void audioPlayerCrossfadeTrackImpl(String trackName) {
        if (validPlayers()) {
            LoopingMediaSource source = createMediaSourceFromFile(trackName);

            int nextIndex = getFreePlayerIndex();
            // The free slot is stopped, rewound and loaded paused at volume 0, so it stays silent
            // until syncTracks starts it.
            players[nextIndex].stop();
            players[nextIndex].seekTo(0);
            players[nextIndex].prepare(source);
            players[nextIndex].setPlayWhenReady(false);
            players[nextIndex].setVolume(0.0f);

            // Gives the new source 200 ms to load before its position is matched.
            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    syncTracks();
                }
            }, 200);
        }
    }

    public void syncTracks() {
        if (validPlayers()) {
            int nextIndex = getFreePlayerIndex();
            // Example: if the audible player is at 12,000 ms, the incoming one seeks to 12,100 ms.
            players[nextIndex].seekTo(players[currentPlayerIndex].getCurrentPosition() + crossfadeOffset);
            players[nextIndex].setPlayWhenReady(true);
            startCrossFade(players[currentPlayerIndex], players[nextIndex]);
        }
    }

    public void audioPlayerPause() {
        fireMessageCallback(ManagerCallback.MC_PAUSE, "", 0.0f);
    }

    public void audioPlayerPauseImpl() {
        if (validPlayers()) {
            // Both slots change, so both halves of a crossfade pause together; the 40 ms fade
            // ticks keep running meanwhile.
            setPlayWhenReady(false);
        }
    }

    public void audioPlayerResume() {
        fireMessageCallback(ManagerCallback.MC_RESUME, "", 0.0f);
    }

    public void audioPlayerResumeImpl() {
        if (validPlayers()) {
            setPlayWhenReady(true);
        }
    }

    public void audioPlayerStopHard() {
        fireMessageCallback(ManagerCallback.MC_STOP_HARD, "", 0.0f);
    }

    public void audioPlayerStopHardImpl() {
        if (validPlayers()) {
            // Stops both players at once without resetting the volume fields or
            // currentPlayerIndex.
            int nextIndex = getFreePlayerIndex();
            players[currentPlayerIndex].stop();
            players[nextIndex].stop();
        }
    }

    public void audioPlayerStopWithFade(float duration) {
        fireMessageCallback(ManagerCallback.MC_STOP_WITH_FADE, "", duration);
    }

    /**
     * The duration stays in effect until cleanup. player1Volume is the audible player's and
     * player2Volume the free one's; outside a crossfade player2Volume is 0, so the free player
     * stops at once and only the audible one fades.
     */
    public void audioPlayerStopWithFadeImpl(float duration) {
        if (validPlayers()) {
            fadeOutStopDuration = duration;
            fadeOutAndStop(players[currentPlayerIndex], player1Volume);
            fadeOutAndStop(players[getFreePlayerIndex()], player2Volume);
        }
    }

    public void audioPlayerCleanup() {
        fireMessageCallback(ManagerCallback.MC_CLEANUP, "", 0.0f);
    }

    /**
     * Field defaults are restored even when no players exist; players are released only when both
     * slots are filled.
     */
    public void audioPlayerCleanupImpl() {
        player1Volume = 1.0f;
        player2Volume = 0.0f;
        crossFadeTime = 3.5f;
        fadeOutStopDuration = 3.0f;
        currentPlayerIndex = 0;

        if (validPlayers()) {
            players[0].release();
            players[1].release();
            players[0] = null;
            players[1] = null;
        }
    }

    /**
     * No validPlayers check here, so callers must ensure both slots are filled.
     */
    public void setPlayWhenReady(boolean newValue) {
        int nextIndex = getFreePlayerIndex();
        players[currentPlayerIndex].setPlayWhenReady(newValue);
        players[nextIndex].setPlayWhenReady(newValue);
    }

    public LoopingMediaSource createMediaSourceFromFile(String trackName) {
        DataSpec dataSpec = new DataSpec(Uri.parse(trackName));
        final DataSource dataSource;

        // Names containing this substring, in any case, are read as files; all others are read as
        // app assets through currentContext.
        if (trackName.toLowerCase().contains("loomscapes")) {
            dataSource = createFileDataSource(dataSpec);
        } else {
            dataSource = createAssetDataSource(dataSpec, currentContext);
        }

        // The factory hands back the same already opened source on every call.
        DataSource.Factory factory = new DataSource.Factory() {
            @Override
            public DataSource createDataSource() {
                return dataSource;
            }
        };

        // Only the MP3 extractor is supplied, and LoopingMediaSource repeats the track without
        // end.
        MediaSource audioSource = new ExtractorMediaSource(dataSource.getUri(), factory, Mp3Extractor.FACTORY, null, null);
        return new LoopingMediaSource(audioSource);
    }

    FileDataSource createFileDataSource(DataSpec dataSpec) {
        FileDataSource dataSource = new FileDataSource();

        // An open failure is only printed, and the unopened source is still returned.
        try {
            dataSource.open(dataSpec);
        } catch (FileDataSource.FileDataSourceException fileDataSourceException) {
            fileDataSourceException.printStackTrace();
        }

        return dataSource;
    }

    AssetDataSource createAssetDataSource(DataSpec dataSpec, Context currentContext) {
        AssetDataSource dataSource = new AssetDataSource(currentContext);

        // As in createFileDataSource, a failure is printed and the source is returned anyway.
        try {
            dataSource.open(dataSpec);
        } catch (AssetDataSource.AssetDataSourceException assetDataSourceException) {
            assetDataSourceException.printStackTrace();
        }

        return dataSource;
    }

    public SimpleExoPlayer initAudioPlayer(Handler handler) {
        return ExoPlayerFactory.newSimpleInstance(currentContext, new DefaultTrackSelector(handler), new DefaultLoadControl());
    }

    public int getFreePlayerIndex() {
        // Returns the other slot: 0 gives 1 and 1 gives 0.
        return (currentPlayerIndex == 1) ? 0 : 1;
    }

    /**
     * Keys must match those read in handleMessage, and messages are handled in the order sent.
     */
    public void fireMessageCallback(ManagerCallback managerCallback, String value, float floatValue) {
        Bundle data = new Bundle();
        data.putInt("manager", managerCallback.ordinal());
        data.putString("value", value);
        data.putFloat("float", floatValue);

        Message msg = messageHandler.obtainMessage();
        msg.setData(data);
        messageHandler.sendMessage(msg);
    }

    public void fadeOutAndStop(final SimpleExoPlayer player, final float volume) {
        if (validPlayers()) {
            final int cycleTime = 40;
            // Example: with 3.0 s each step is 0.04 / 3.0 ≈ 0.0133, so a volume of 1.0 reaches 0
            // in about 75 ticks, or 3 s.
            final float volChange = (cycleTime / 1000.0f) / fadeOutStopDuration;

            // The next volume travels in the runnable instead of being read back from the player;
            // a volume at or below 0, including a starting 0, stops the player.
            if (volume > 0.0f) {
                float newVolume = volume - volChange;
                player.setVolume(newVolume);

                messageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fadeOutAndStop(player, newVolume);
                    }
                }, cycleTime);
            } else {
                player.stop();
            }
        }
    }

    /**
     * Moves the shared volume fields each 40 ms tick until player1 reaches 0 or below, then stops
     * player1, resets them and swaps currentPlayerIndex. player2 keeps the volume of its last tick.
     * It ends once player1 is no longer the current player, as after a new play or a cleanup.
     */
    public void startCrossFade(final SimpleExoPlayer player1, final SimpleExoPlayer player2) {
        if (validPlayers() && player1 == players[currentPlayerIndex]) {
            final int cycleTime = 40;
            // Example: with crossFadeTime 3.5 s each tick moves 0.04 / 3.5 ≈ 0.0114, so the swap
            // comes after about 88 ticks, or 3.5 s.
            final float volChange = (cycleTime / 1000.0f) / crossFadeTime;

            // The test reads the player's own volume, which the previous tick set from
            // player1Volume.
            if (player1.getVolume() > 0.0f) {
                player1Volume = player1Volume - volChange;
                player2Volume = player2Volume + volChange;

                player1.setVolume(player1Volume);
                player2.setVolume(player2Volume);

                messageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startCrossFade(player1, player2);
                    }
                }, cycleTime);
            } else {
                player1.stop();
                player1Volume = 1.0f;
                player2Volume = 0.0f;

                currentPlayerIndex = getFreePlayerIndex();
            }
        }
    }

    /**
     * Both slots are filled together by audioPlayerPlayTrackImpl and emptied by cleanup, so this is
     * false until a track has been played and after a cleanup.
     */
    public boolean validPlayers() {
        return players[0] != null && players[1] != null;
    }
}
