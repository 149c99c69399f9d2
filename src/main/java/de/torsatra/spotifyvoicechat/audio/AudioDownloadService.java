package de.torsatra.spotifyvoicechat.audio;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Fetches a track's audio with yt-dlp and ffmpeg into a temporary WAV of 48 kHz mono 16-bit PCM, the
 * format PcmAudioSupplier reads: a Spotify track by the first YouTube result for its title, a YouTube
 * link directly.
 */
public final class AudioDownloadService {
    /**
     * Runs on the common pool. A failure completes the future exceptionally, so get() throws
     * ExecutionException. The caller owns the returned WAV and must delete it.
     */
    public CompletableFuture<Path> download(ResolvedTrack track) {
        return CompletableFuture.supplyAsync(() -> this.fetch(track));
    }

    private Path fetch(ResolvedTrack track) {
        // "ytsearch1:" makes yt-dlp search YouTube and take only the first result. A YouTube link
        // goes through unchanged.
        String target = track.spotifyBased() ? "ytsearch1:" + track.lookupQuery() : track.lookupQuery();
        Path wavFile = null;
        boolean fetched = false;
        try {
            wavFile = Files.createTempFile("spotifyvoicechat-", ".wav");
            // yt-dlp names its files from the template: it downloads beside the WAV and converts into it.
            String outputTemplate = wavFile.toString().replaceFirst("\\.wav$", ".%(ext)s");
            // "--" ends the options, so a target starting with "-" is still read as the URL. The
            // ExtractAudio arguments give the 48 kHz mono output. --force-overwrites is needed
            // because createTempFile has already made the WAV.
            Process process = new ProcessBuilder(List.of(
                    "yt-dlp", "--no-playlist", "--no-progress", "--force-overwrites",
                    "-x", "--audio-format", "wav", "--postprocessor-args", "ExtractAudio:-ar 48000 -ac 1",
                    "-o", outputTemplate, "--", target))
                    .redirectErrorStream(true)
                    .start();

            String lastLine = "";
            String lastError = null;
            // Standard error is merged into this stream and read to the end before waitFor, so
            // yt-dlp cannot stall on a full pipe.
            try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line = output.readLine(); line != null; line = output.readLine()) {
                    // Keep the last non-blank line, and the last "ERROR:" line, which the failure
                    // message prefers.
                    lastLine = line.isBlank() ? lastLine : line;
                    lastError = line.startsWith("ERROR:") ? line : lastError;
                }
            }
            if (process.waitFor() != 0) {
                throw new IllegalStateException("yt-dlp could not fetch the audio: " + (lastError == null ? lastLine : lastError));
            }
            // Set only on success, so the finally block deletes the temporary WAV on every failure
            // path.
            fetched = true;
            return wavFile;
        } catch (IOException exception) {
            // Any I/O failure here is reported as the tools being missing.
            throw new IllegalStateException("Could not run yt-dlp; install yt-dlp and ffmpeg");
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Audio download was interrupted");
        } finally {
            if (!fetched && wavFile != null) {
                try {
                    Files.deleteIfExists(wavFile);
                } catch (IOException ignored) {
                }
            }
        }
    }
}
