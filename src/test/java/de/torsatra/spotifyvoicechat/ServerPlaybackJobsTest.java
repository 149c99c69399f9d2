package de.torsatra.spotifyvoicechat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.maxhenkel.voicechat.StandInVoicechat;
import de.torsatra.spotifyvoicechat.network.c2s.MusicControlAction;
import de.torsatra.spotifyvoicechat.network.c2s.MusicControlPayload;
import de.torsatra.spotifyvoicechat.network.s2c.PlaybackStatusPayload;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_3222;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerPlaybackJobsTest {
    /**
     * JUnit creates a new instance for each test method, so each test gets a fresh player and an
     * empty received queue.
     */
    private final class_3222 player = new class_3222();

    @AfterEach
    void stop() {
        // Sent after every test. The test waits for "Stopped", so the server must answer STOP even
        // when nothing is playing.
        this.send(MusicControlAction.STOP, 1.0F);
        this.awaitStatus("Stopped");
    }

    @Test
    @Order(1)
    void startFailsBeforeVoiceChatHasStartedAndForALinkThatDoesNotResolve() throws Exception {
        this.start(TestHosts.SPOTIFY_LINK, 1.0F);
        // Before the voice chat server has started, a start request ends in an error status.
        assertTrue(this.awaitStatus("Simple Voice Chat API not ready").error());
        // Voice chat stays started for all later tests. This is why this test is ordered first.
        TestHosts.VOICECHAT.startServer();

        this.start("https://open.spotify.com/album/1qWcE7uVhN3mKsD9aXtB4f", 1.0F);
        // An album link is not a track, so the resolver's message comes back as an error.
        assertTrue(this.awaitStatus("Paste a Spotify track link or a YouTube link").error());
    }

    @Test
    void startPlaysTheTrackAtThePayloadVolumeAndASecondStartSwitches() throws Exception {
        this.start(TestHosts.SPOTIFY_LINK, 0.5F);
        // The status after "Resolving track..." already carries the resolved title.
        assertEquals("Harbor Lights", this.awaitStatus("Downloading audio...").songTitle());
        StandInVoicechat.Player first = this.awaitPlaying();
        Path firstFile = TestHosts.download();
        // The payload volume of 0.5 scales the samples the same way TestHosts.scaled does.
        short[] expected = TestHosts.scaled(TestHosts.frames(firstFile, 1).get(0), 0.5F);
        assertArrayEquals(expected, TestHosts.await(() -> first.played, played -> !played.isEmpty()).get(0));

        this.start(TestHosts.YOUTUBE_LINK, 1.0F);
        StandInVoicechat.Player second = this.awaitPlaying();
        assertFalse(first.isPlaying());
        // Switching to another track stops the first player and deletes its WAV.
        assertFalse(Files.exists(firstFile));
        short[] youtube = TestHosts.frames(TestHosts.download(), 1).get(0);
        assertArrayEquals(youtube, TestHosts.await(() -> second.played, played -> !played.isEmpty()).get(0));

        // A second start before the first one's download has finished.
        List<StandInVoicechat.Player> players = TestHosts.VOICECHAT.players;
        int before = players.size();
        this.start(TestHosts.SPOTIFY_LINK, 1.0F);
        this.start(TestHosts.YOUTUBE_LINK, 1.0F);
        // Two starts in quick succession create two more players. Index before + 1 is the second
        // one.
        StandInVoicechat.Player last = TestHosts.await(() -> players, all -> all.size() == before + 2).get(before + 1);
        TestHosts.await(() -> last.played, played -> played.size() > 5);
        // The first of the two is no longer playing.
        assertFalse(players.get(before).isPlaying());
        // download() asserts that exactly one WAV remains, so the first start's file is gone too.
        TestHosts.download();
    }

    @Test
    void controlsChangeWhatTheAudioPlayerPlays() throws Exception {
        this.start(TestHosts.SPOTIFY_LINK, 1.0F);
        StandInVoicechat.Player audio = this.awaitPlaying();
        short[] full = TestHosts.frames(TestHosts.download(), 1).get(0);

        this.send(MusicControlAction.PAUSE, 1.0F);
        // Progress is recorded at the pause, so the seeks can be checked against it.
        float pausedAt = this.awaitStatus("Paused").progress();
        // Two frames are skipped so that frames queued before the pause are not the ones checked.
        assertArrayEquals(new short[960], this.frameAfter(audio, 2));
        this.send(MusicControlAction.SEEK_FORWARD, 1.0F);
        // Five seconds of the twelve-second track adds 5/12 to progress.
        assertEquals(pausedAt + 5 / 12.0F, this.awaitStatus("Skipped 5 seconds forward").progress(), 1e-4F);
        this.send(MusicControlAction.SEEK_BACKWARD, 1.0F);
        assertEquals(pausedAt, this.awaitStatus("Skipped 5 seconds back").progress(), 1e-4F);
        this.send(MusicControlAction.SET_VOLUME, 2.0F);
        this.awaitStatus("Volume updated");

        this.send(MusicControlAction.RESUME, 1.0F);
        assertTrue(this.awaitStatus("Playing").playing());
        // After resuming at volume 2.0, a later frame's peak must be twice the first frame's peak,
        // within 40.
        assertEquals(2 * peak(full), peak(this.frameAfter(audio, 2)), 40);
    }

    @Test
    void stopEndsPlaybackAndTheEndOfTheTrackReportsFinished() throws Exception {
        this.start(TestHosts.SPOTIFY_LINK, 1.0F);
        StandInVoicechat.Player stopped = this.awaitPlaying();
        Path file = TestHosts.download();
        this.send(MusicControlAction.STOP, 1.0F);
        this.awaitStatus("Stopped");
        // Waits for the player to stop, then 100 ms more so that any late status would already
        // have arrived.
        TestHosts.await(() -> stopped.isPlaying(), playing -> !playing);
        Thread.sleep(100);
        // Stopping is never reported as "Playback finished".
        assertTrue(this.player.received.stream().noneMatch(status -> ((PlaybackStatusPayload) status).message().equals("Playback finished")));
        assertFalse(Files.exists(file));

        this.start(TestHosts.SPOTIFY_LINK, 1.0F);
        this.awaitPlaying();
        file = TestHosts.download();
        this.send(MusicControlAction.SEEK_FORWARD, 1.0F);
        // Two skips put playback about 10 s in, so the remaining two seconds play out and end the
        // track with progress 1.0.
        this.send(MusicControlAction.SEEK_FORWARD, 1.0F);
        assertEquals(1.0F, this.awaitStatus("Playback finished").progress());
        assertFalse(Files.exists(file));
    }

    @Test
    void aPlayerWhoDisconnectsHasTheirPlaybackStopped() throws Exception {
        this.start(TestHosts.SPOTIFY_LINK, 1.0F);
        StandInVoicechat.Player audio = this.awaitPlaying();
        Path file = TestHosts.download();
        // Fires the disconnect event as the server would when the player leaves.
        ServerPlayConnectionEvents.disconnect(TestHosts.SERVER, this.player);
        this.awaitStatus("Disconnected");
        assertFalse(audio.isPlaying());
        assertFalse(Files.exists(file));
    }

    private void start(String link, float volume) {
        // Delivers the payload as if the player had sent it. Waiting for "Resolving track..."
        // ensures each start is received before the test moves on.
        ServerPlayNetworking.receive(TestHosts.SERVER, this.player, new MusicControlPayload(MusicControlAction.START, link, volume));
        this.awaitStatus("Resolving track...");
    }

    private void send(MusicControlAction action, float volume) {
        // Only START uses the link, so the other actions send an empty one.
        ServerPlayNetworking.receive(TestHosts.SERVER, this.player, new MusicControlPayload(action, "", volume));
    }

    /**
     * Takes what the server sent the player, in order, up to the first status with this message.
     */
    private PlaybackStatusPayload awaitStatus(String message) {
        // Statuses before the wanted one are consumed and dropped. A null poll counts as "not
        // yet".
        return TestHosts.await(() -> (PlaybackStatusPayload) this.player.received.poll(), status -> status != null && status.message().equals(message));
    }

    private StandInVoicechat.Player awaitPlaying() {
        this.awaitStatus("Playing");
        List<StandInVoicechat.Player> players = TestHosts.VOICECHAT.players;
        // The newest voice chat player is taken to be the one created for the track that just
        // started.
        return players.get(players.size() - 1);
    }

    /**
     * The frame the audio player plays after the given number of further frames.
     */
    private short[] frameAfter(StandInVoicechat.Player audio, int frames) {
        // The index is counted from the number of frames played at the moment of the call.
        int index = audio.played.size() + frames;
        return TestHosts.await(() -> audio.played, played -> played.size() > index).get(index);
    }

    private static int peak(short[] frame) {
        int peak = 0;
        for (short sample : frame) {
            // Values are widened to int, so Math.abs(-32768) gives 32768 instead of staying
            // negative.
            peak = Math.max(peak, Math.abs(sample));
        }
        return peak;
    }
}
