/*
 * Bundles one player's server-side track, its downloaded file, the PCM supplier and the voice chat
 * audio player.
 */
package de.torsatra.spotifyvoicechat.server;

import de.torsatra.spotifyvoicechat.audio.PcmAudioSupplier;
import de.torsatra.spotifyvoicechat.audio.ResolvedTrack;
import de.maxhenkel.voicechat.api.audiochannel.AudioPlayer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public record ActivePlayback(
        ResolvedTrack track,
        Path downloadedFile,
        PcmAudioSupplier supplier,
        AudioPlayer audioPlayer
) {
    /**
     * Halts the audio player and closes the supplier but keeps the file; file cleanup is left to
     * close.
     */
    public void stop() {
        this.audioPlayer.stopPlaying();
        this.supplier.close();
    }

    /**
     * Closes the supplier and deletes the downloaded file, ignoring any delete failure.
     */
    public void close() {
        this.supplier.close();
        try {
            Files.deleteIfExists(this.downloadedFile);
        } catch (IOException ignored) {
        }
    }
}
