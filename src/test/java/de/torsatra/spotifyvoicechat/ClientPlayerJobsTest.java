/*
 * Drives the client-side player the way a user would. Each test opens the screen with key I, types
 * a link, presses buttons by their label, and reads two things: the frame voice chat merges into
 * the microphone and the status in PlaybackStatusStore. Expected audio is read by TestHosts.frames
 * from the same WAV the mod downloaded, in 960-sample frames of 20 ms at 48 kHz. The local monitor
 * is checked through a file that grows by 1,920 bytes per frame. Every test ends with Stop and
 * audience Everyone, because the controller singleton keeps its state between tests.
 */
package de.torsatra.spotifyvoicechat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.torsatra.spotifyvoicechat.client.ClientPlaybackController;
import de.torsatra.spotifyvoicechat.client.MusicPlayerScreen;
import de.torsatra.spotifyvoicechat.client.PlaybackStatusStore;
import de.torsatra.spotifyvoicechat.network.s2c.PlaybackStatusPayload;
import de.torsatra.spotifyvoicechat.voicechat.PlaybackAudience;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import net.minecraft.class_357;

class ClientPlayerJobsTest {
    /**
     * One 20 ms frame of silence: 960 zero samples at 48 kHz.
     */
    private static final short[] SILENCE = new short[960];
    /**
     * The variable must be set before this class loads. The output-cycling and end-of-track tests
     * read and delete this file.
     */
    private static final Path MONITOR = Path.of(System.getenv("SPOTIFYVOICECHAT_MONITOR_FILE"));

    private MusicPlayerScreen screen;

    @BeforeEach
    void openPlayer() {
        TestHosts.CLIENT.pressKey(GLFW.GLFW_KEY_I);
        TestHosts.CLIENT.tick();
        // The cast assumes the key press and tick opened the music player screen.
        this.screen = (MusicPlayerScreen) TestHosts.CLIENT.field_1755;
    }

    @AfterEach
    void stopAndHearEveryone() {
        // Stop runs after every test, even one that already stopped, so no track or temporary WAV
        // carries over. Resetting to Everyone lets the next test start with the track going to
        // voice chat.
        this.press("Stop");
        this.chooseAudience(PlaybackAudience.EVERYONE);
    }

    @Test
    void playMergesTheTrackAndASecondLinkReplacesIt() throws Exception {
        assertEquals("Harbor Lights", this.play(TestHosts.SPOTIFY_LINK).songTitle());
        Path first = TestHosts.download();
        // Reads 101 frames: the first 100 are compared here, and the 101st is consumed by the
        // merge after the wait.
        List<short[]> track = TestHosts.frames(first, 101);
        for (int i = 0; i < 100; i++) {
            assertArrayEquals(track.get(i), merge());
        }
        // Progress is reported at most twice a second.
        Thread.sleep(600);
        // After the 600 ms wait this 101st merge is allowed to publish a new progress value.
        merge();
        // 101 frames × 960 samples = 96,960 of 576,000 samples (12 s × 48 kHz), which is a
        // progress of about 0.1683.
        assertEquals(101 * 960 / 576_000.0F, current().progress(), 1e-4F);

        assertEquals(TestHosts.YOUTUBE_LINK, this.play(TestHosts.YOUTUBE_LINK).songTitle());
        // Switching to a second link deletes the first track's WAV.
        assertFalse(Files.exists(first));
        // download() asserts that exactly one WAV exists, so this is the new track's file.
        short[] second = TestHosts.frames(TestHosts.download(), 1).get(0);
        // The two tracks' first frames differ, so the next assertion shows the switch really
        // happened.
        assertFalse(Arrays.equals(track.get(0), second));
        assertArrayEquals(second, merge());
    }

    @Test
    void pauseSilencesTheTrackUntilResumeGoesOnFromTheSamePlace() throws Exception {
        this.play(TestHosts.SPOTIFY_LINK);
        // Ten frames are played before the pause, and frame index 10 is expected right after
        // resume.
        List<short[]> track = TestHosts.frames(TestHosts.download(), 11);
        for (int i = 0; i < 10; i++) {
            merge();
        }
        this.screen.renderImage();
        this.press("Pause");
        PlaybackStatusPayload paused = current();
        assertEquals("Paused", paused.message());
        // While paused, voice chat gets silence.
        assertArrayEquals(SILENCE, merge());
        // A silent merge does not change the published status.
        assertEquals(paused, current());

        this.screen.renderImage();
        this.press("Resume");
        // Resume continues at frame 10, so no audio was skipped during the pause.
        assertArrayEquals(track.get(10), merge());
        this.press("Stop");
        this.screen.renderImage();
        assertFalse(this.screen.button("Pause").field_22763);
    }

    @Test
    void seekMovesFiveSecondsBothWaysWithinTheTrack() {
        this.play(TestHosts.SPOTIFY_LINK);
        // 100 frames of 20 ms is two seconds into the twelve-second track.
        for (int i = 0; i < 100; i++) {
            merge();
        }
        this.press("+5s");
        assertEquals("Skipped 5 seconds forward", current().message());
        // 2 s + 5 s = 7 s of 12.
        assertEquals(7 / 12.0F, current().progress(), 1e-4F);
        this.press("-5s");
        assertEquals("Skipped 5 seconds back", current().message());
        // 7 s − 5 s = 2 s of 12.
        assertEquals(2 / 12.0F, current().progress(), 1e-4F);
        this.press("-5s");
        // 2 s − 5 s would be negative, so the position stops at the start.
        assertEquals(0.0F, current().progress());
        for (int i = 0; i < 3; i++) {
            this.press("+5s");
        }
        // Three skips of +5 s from 0 s reach 15 s, which is capped at the end, giving progress
        // 1.0.
        assertEquals(1.0F, current().progress());
    }

    @Test
    void theVolumeSliderScalesTheFramesThatFollow() throws Exception {
        this.play(TestHosts.SPOTIFY_LINK);
        List<short[]> track = TestHosts.frames(TestHosts.download(), 2);
        class_357 slider = this.screen.slider();
        // A slider position of 0.25 reads 50%, and 1.0 reads 200%. Each following frame is the
        // track frame scaled and rounded as in TestHosts.scaled.
        slider.slide(0.25);
        assertEquals("Volume: 50%", slider.method_25369().getString());
        assertArrayEquals(TestHosts.scaled(track.get(0), 0.5F), merge());
        slider.slide(1.0);
        assertEquals("Volume: 200%", slider.method_25369().getString());
        assertArrayEquals(TestHosts.scaled(track.get(1), 2.0F), merge());
    }

    @Test
    void outputCyclesWhoHearsTheTrack() throws Exception {
        this.play(TestHosts.SPOTIFY_LINK);
        List<short[]> track = TestHosts.frames(TestHosts.download(), 4);
        assertArrayEquals(track.get(0), merge());
        // With Everyone, the local monitor also writes the whole track. After all 600 frames its
        // first frame equals track frame 0.
        assertArrayEquals(track.get(0), monitored(600));

        this.press("Output: Everyone");
        assertEquals("Output changed to Others only", current().message());
        // Others only still feeds voice chat.
        assertArrayEquals(track.get(1), merge());

        this.screen.renderImage();
        this.press("Output: Others only");
        assertEquals("Output changed to Self only", current().message());
        // Self only sends silence to voice chat.
        assertArrayEquals(SILENCE, merge());
        // The local monitor picks the track up where it was switched on.
        assertArrayEquals(track.get(2), monitored(598));

        this.screen.renderImage();
        this.press("Output: Self only");
        this.screen.renderImage();
        // The button is only looked up, not pressed. Its label must read Everyone again after the
        // cycle.
        this.screen.button("Output: Everyone");
        // Back on Everyone, voice chat continues with frame 3.
        assertArrayEquals(track.get(3), merge());
    }

    @Test
    void stopEndsTheTrackAndDeletesItsFile() throws Exception {
        this.play(TestHosts.SPOTIFY_LINK);
        Path file = TestHosts.download();
        merge();
        this.press("Stop");
        assertEquals("Stopped", current().message());
        assertArrayEquals(SILENCE, merge());
        // Stop removes the track's temporary WAV.
        assertFalse(Files.exists(file));
    }

    @Test
    void theEndOfTheTrackIsReportedInEveryAudience() throws Exception {
        // Repeats for each audience. The monitor file is deleted first, so its existence
        // afterwards shows whether local monitoring ran.
        for (PlaybackAudience audience : PlaybackAudience.values()) {
            this.chooseAudience(audience);
            Files.deleteIfExists(MONITOR);
            this.play(TestHosts.SPOTIFY_LINK);
            Path file = TestHosts.download();
            // 700 merges is more than the track's 600 frames, which leaves room for the end to be
            // reported.
            for (int i = 0; i < 700 && !current().message().equals("Playback finished"); i++) {
                merge();
            }
            assertEquals(new PlaybackStatusPayload("Harbor Lights", "Playback finished", 1.0F, false, false, false), current(), audience.label());
            assertFalse(Files.exists(file));
            // The monitor file exists only for audiences whose localMonitoring() is true.
            assertEquals(audience.localMonitoring(), Files.exists(MONITOR), audience.label());
        }
    }

    @Test
    void anEmptyLinkShowsAnErrorAndPlaysNothing() throws Exception {
        // Play is pressed without typing a link.
        this.press("Play / Switch");
        PlaybackStatusPayload status = TestHosts.await(ClientPlayerJobsTest::current, PlaybackStatusPayload::error);
        assertEquals("Paste a Spotify track link or a YouTube link", status.message());
        // No download was started for the empty link.
        assertTrue(TestHosts.downloads().isEmpty());
        assertArrayEquals(SILENCE, merge());
    }

    private PlaybackStatusPayload play(String link) {
        this.screen.typeText(link);
        this.press("Play / Switch");
        // Waits for the "Playing" status, so the download is already on disk when the caller asks
        // for it.
        return TestHosts.await(ClientPlayerJobsTest::current, status -> status.message().equals("Playing"));
    }

    private void press(String label) {
        this.screen.button(label).press();
    }

    private void chooseAudience(PlaybackAudience audience) {
        // Cycles the output button until the controller reports the wanted audience. The button's
        // label names the current audience, so a render comes before each press.
        while (ClientPlaybackController.getInstance().getPlaybackAudience() != audience) {
            this.screen.renderImage();
            this.press("Output: " + ClientPlaybackController.getInstance().getPlaybackAudience().label());
        }
    }

    /**
     * The first frame that the local monitor played, once it has played the given number of frames.
     */
    private static short[] monitored(int frames) throws Exception {
        // Each 960-sample frame of 16-bit audio is 1,920 bytes. The wait ends when the file holds
        // exactly the given number of frames, for example 600 × 1920 = 1,152,000 bytes.
        TestHosts.await(() -> Files.exists(MONITOR) ? MONITOR.toFile().length() : 0L, size -> size == frames * 1920L);
        short[] first = new short[960];
        // Samples are decoded as little-endian 16-bit values, and only the first 960 are read.
        ByteBuffer.wrap(Files.readAllBytes(MONITOR)).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(first);
        return first;
    }

    private static short[] merge() {
        return TestHosts.VOICECHAT.mergeClientFrame();
    }

    private static PlaybackStatusPayload current() {
        return PlaybackStatusStore.getInstance().current();
    }
}
