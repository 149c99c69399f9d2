/*
 * Runs the real download service against the shared test hosts. A Spotify-based track and a direct
 * YouTube link must each become a signed 16-bit little-endian mono WAV at 48 kHz that is twelve
 * seconds long. A target yt-dlp cannot reach must fail with yt-dlp's own ERROR line and leave no
 * temporary WAV behind.
 */
package de.torsatra.spotifyvoicechat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.torsatra.spotifyvoicechat.audio.AudioDownloadService;
import de.torsatra.spotifyvoicechat.audio.ResolvedTrack;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AudioDownloadServiceTest {
    private final AudioDownloadService service = new AudioDownloadService();

    @BeforeAll
    static void startHosts() {
        TestHosts.start();
    }

    @Test
    void aSpotifyTrackAndAYouTubeLinkDownloadToMonoWavsAt48Kilohertz() throws Exception {
        String youtube = TestHosts.YOUTUBE_LINK;
        for (ResolvedTrack track : List.of(
                new ResolvedTrack(TestHosts.SPOTIFY_LINK, "Harbor Lights", "Harbor Lights", true),
                new ResolvedTrack(youtube, youtube, youtube, false))) {
            // The 60-second bound keeps a hung yt-dlp from stalling the suite. A failure inside
            // the service reaches the test as an ExecutionException.
            Path wav = this.service.download(track).get(60, TimeUnit.SECONDS);
            AudioFileFormat file = AudioSystem.getAudioFileFormat(wav.toFile());
            assertTrue(new AudioFormat(48_000.0F, 16, 1, true, false).matches(file.getFormat()), file.getFormat().toString());
            // Twelve seconds at 48 kHz mono is 12 × 48,000 = 576,000 frames.
            assertEquals(12 * 48_000, file.getFrameLength());
            // The mod's reader plays the twelve seconds as 600 frames of 20 ms, then ends.
            List<short[]> frames = TestHosts.frames(wav, 601);
            // 576,000 samples split into 960-sample frames gives 600 frames. Index 599 is the last
            // real frame, and index 600, the 601st request, is null.
            assertTrue(frames.get(599) != null && frames.get(600) == null);
            // Deleting each WAV keeps the temporary directory empty, so the next download() and
            // the later failure check see only new files.
            Files.delete(wav);
        }
    }

    @Test
    void aTargetThatYtDlpCannotFetchFailsWithItsErrorLine() throws Exception {
        // Port 1 on loopback refuses the connection, so yt-dlp exits non-zero with a "Connection
        // refused" ERROR line.
        String unreachable = "http://127.0.0.1:1/watch";
        ExecutionException failure = assertThrows(ExecutionException.class,
                () -> this.service.download(new ResolvedTrack(unreachable, unreachable, unreachable, false)).get(60, TimeUnit.SECONDS));
        String message = failure.getCause().getMessage();
        assertTrue(message.startsWith("yt-dlp could not fetch the audio: ERROR:") && message.contains("Connection refused"), message);
        // The service deletes its temporary WAV when the fetch fails, so nothing matching the
        // download name is left.
        assertTrue(TestHosts.downloads().isEmpty());
    }
}
