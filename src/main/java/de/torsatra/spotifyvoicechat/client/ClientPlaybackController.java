/*
 * Client-side singleton that turns a pasted link into local playback and forwards the player
 * controls. start stops any current track, then resolves the input and downloads its audio
 * asynchronously, updating the shared status store at each stage. Finally it hands the title, the
 * file and the current audience to ClientAudioBridge. The other controls delegate straight to the
 * bridge. A failure at any stage becomes an error status.
 */
package de.torsatra.spotifyvoicechat.client;

import de.torsatra.spotifyvoicechat.SpotifyVoiceChatMod;
import de.torsatra.spotifyvoicechat.audio.AudioDownloadService;
import de.torsatra.spotifyvoicechat.audio.ResolvedTrack;
import de.torsatra.spotifyvoicechat.audio.SpotifyTrackResolver;
import de.torsatra.spotifyvoicechat.voicechat.ClientAudioBridge;
import de.torsatra.spotifyvoicechat.voicechat.PlaybackAudience;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class ClientPlaybackController {
    private static final ClientPlaybackController INSTANCE = new ClientPlaybackController();

    private final SpotifyTrackResolver trackResolver = new SpotifyTrackResolver();
    private final AudioDownloadService audioDownloadService = new AudioDownloadService();

    private ClientPlaybackController() {
    }

    public static ClientPlaybackController getInstance() {
        return INSTANCE;
    }

    public void start(String input, float volume) {
        // Because the old track stops first, a new request replaces it at once, even if resolving
        // the new one later fails.
        ClientAudioBridge.getInstance().stopPlayback("Switching song");
        PlaybackStatusStore.getInstance().setLocalStatus("", "Resolving track...", 0.0F, true, false, false);

        // supplyAsync with no executor runs on the common ForkJoinPool, so these status updates
        // come from background threads.
        CompletableFuture
                .supplyAsync(() -> trackResolver.resolve(input))
                .thenCompose(track -> {
                    // Progress is set to 0.05 when the download starts, so the bar shows some
                    // movement before any audio plays.
                    PlaybackStatusStore.getInstance().setLocalStatus(track.displayTitle(), "Downloading audio...", 0.05F, true, false, false);
                    return audioDownloadService.download(track).thenApply(path -> new Preparation(track, path));
                })
                .thenAccept(preparation -> beginPlayback(preparation, volume))
                .exceptionally(throwable -> {
                    SpotifyVoiceChatMod.LOGGER.error("Failed to start local playback", throwable);
                    PlaybackStatusStore.getInstance().setLocalStatus("", rootMessage(throwable), 0.0F, false, false, true);
                    return null;
                });
    }

    public void stop() {
        ClientAudioBridge.getInstance().stopPlayback("Stopped");
    }

    public void setVolume(float volume) {
        ClientAudioBridge.getInstance().setVolume(volume);
    }

    public void pause() {
        ClientAudioBridge.getInstance().pausePlayback();
    }

    public void resume() {
        ClientAudioBridge.getInstance().resumePlayback();
    }

    public void seekSeconds(int seconds) {
        ClientAudioBridge.getInstance().seekSeconds(seconds);
    }

    public PlaybackAudience getPlaybackAudience() {
        return ClientAudioBridge.getInstance().getPlaybackAudience();
    }

    public void cyclePlaybackAudience() {
        ClientAudioBridge.getInstance().cyclePlaybackAudience();
    }

    /**
     * Errors from starting the bridge are caught here, so they set an error status that keeps the
     * track title instead of reaching exceptionally.
     */
    private void beginPlayback(Preparation preparation, float volume) {
        try {
            ClientAudioBridge.getInstance().startPlayback(
                    preparation.track().displayTitle(),
                    preparation.audioFile(),
                    volume,
                    getPlaybackAudience()
            );
        } catch (Exception exception) {
            SpotifyVoiceChatMod.LOGGER.error("Could not initialize local playback", exception);
            PlaybackStatusStore.getInstance().setLocalStatus(preparation.track().displayTitle(), exception.getMessage(), 0.0F, false, false, true);
        }
    }

    /**
     * Walks the cause chain to the innermost cause and falls back to its simple class name when
     * the message is null or blank; for example, a CompletionException wrapping
     * IOException("timeout") gives "timeout".
     */
    private String rootMessage(Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null) {
            current = current.getCause();
        }
        String message = current.getMessage();
        return message == null || message.isBlank() ? current.getClass().getSimpleName() : message;
    }

    /**
     * Pairs the resolved track with the downloaded file path so both reach beginPlayback through
     * one future.
     */
    @Environment(EnvType.CLIENT)
    private record Preparation(ResolvedTrack track, Path audioFile) {
    }
}
