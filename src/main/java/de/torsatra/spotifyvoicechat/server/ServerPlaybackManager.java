/*
 * Runs per-player music playback on the server. Control payloads arrive at handleControl. A start
 * resolves the track and downloads its audio off the server thread, then returns to the server
 * thread through server.execute to build a voice chat entity channel and audio player around a
 * PcmAudioSupplier. The playback is kept in activePlaybacks under the player's method_5667 value,
 * where the stop, volume, pause, resume and seek handlers look it up. Each step reports to that
 * player with a PlaybackStatusPayload through sendStatus.
 */
package de.torsatra.spotifyvoicechat.server;

import de.torsatra.spotifyvoicechat.SpotifyVoiceChatMod;
import de.torsatra.spotifyvoicechat.audio.AudioDownloadService;
import de.torsatra.spotifyvoicechat.audio.PcmAudioSupplier;
import de.torsatra.spotifyvoicechat.audio.ResolvedTrack;
import de.torsatra.spotifyvoicechat.audio.SpotifyTrackResolver;
import de.torsatra.spotifyvoicechat.network.c2s.MusicControlPayload;
import de.torsatra.spotifyvoicechat.network.s2c.PlaybackStatusPayload;
import de.torsatra.spotifyvoicechat.voicechat.SpotifyVoiceChatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.audiochannel.AudioPlayer;
import de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class ServerPlaybackManager {
    /**
     * A single shared instance, so every handler works on the same map.
     */
    private static final ServerPlaybackManager INSTANCE = new ServerPlaybackManager();

    /**
     * ConcurrentHashMap so that the audio player's onStopped callback can remove entries whatever
     * thread runs it.
     */
    private final Map<UUID, ActivePlayback> activePlaybacks = new ConcurrentHashMap<>();
    private final SpotifyTrackResolver trackResolver = new SpotifyTrackResolver();
    private final AudioDownloadService audioDownloadService = new AudioDownloadService();

    private ServerPlaybackManager() {
    }

    public static ServerPlaybackManager getInstance() {
        return INSTANCE;
    }

    /**
     * Seeks use a fixed 5 seconds in either direction; the payload's volume is only used by START
     * and SET_VOLUME.
     */
    public void handleControl(MinecraftServer server, class_3222 player, MusicControlPayload payload) {
        switch (payload.action()) {
            case START -> this.start(server, player, payload.input(), payload.volume());
            case STOP -> this.stopFor(player, "Stopped");
            case SET_VOLUME -> this.setVolume(player, payload.volume());
            case PAUSE -> this.pause(player);
            case RESUME -> this.resume(player);
            case SEEK_BACKWARD -> this.seek(player, -5);
            case SEEK_FORWARD -> this.seek(player, 5);
        }
    }

    private void start(MinecraftServer server, class_3222 player, String input, float volume) {
        // Stopping first also sends a "Switching song" status before the resolving status.
        this.stopFor(player, "Switching song");
        this.sendStatus(player, "", "Resolving track...", 0.0F, true, false, false);

        // Resolution runs on the common pool; an exception here or in the download skips straight
        // to exceptionally.
        CompletableFuture.supplyAsync(() -> this.trackResolver.resolve(input))
                .thenCompose(track -> {
                    this.sendStatus(player, track.displayTitle(), "Downloading audio...", 0.05F, true, false, false);
                    return this.audioDownloadService.download(track)
                            .thenApply(downloadedFile -> new PlaybackPreparation(track, downloadedFile));
                })
                .thenAccept(preparation -> server.execute(() -> this.beginPlayback(player, preparation, volume)))
                .exceptionally(throwable -> {
                    SpotifyVoiceChatMod.LOGGER.error("Failed to start playback", throwable);
                    server.execute(() -> this.sendStatus(player, "", this.rootMessage(throwable), 0.0F, false, false, true));
                    return null;
                });
    }

    private void beginPlayback(class_3222 player, PlaybackPreparation preparation, float volume) {
        // The API is null until the voice chat server has started; in that case the downloaded
        // file is deleted and an error status is sent.
        VoicechatServerApi api = SpotifyVoiceChatPlugin.getServerApi();
        if (api == null) {
            try {
                Files.deleteIfExists(preparation.downloadedFile());
            } catch (IOException ignored) {
            }
            this.sendStatus(player, preparation.track().displayTitle(), "Simple Voice Chat API not ready", 0.0F, false, false, true);
            return;
        }

        try {
            // Each playback gets a new channel with a random UUID, tied to the player's entity
            // through fromEntity.
            EntityAudioChannel channel = api.createEntityAudioChannel(UUID.randomUUID(), api.fromEntity(player));
            // The progress callback resends a "Playing" status with each progress value the
            // supplier reports.
            PcmAudioSupplier supplier = new PcmAudioSupplier(
                    preparation.downloadedFile(),
                    volume,
                    progress -> this.sendStatus(player, preparation.track().displayTitle(), "Playing", progress, true, false, false)
            );
            AudioPlayer audioPlayer = api.createAudioPlayer(channel, api.createEncoder(), supplier);
            ActivePlayback playback = new ActivePlayback(preparation.track(), preparation.downloadedFile(), supplier, audioPlayer);
            // A start whose download finished meanwhile may have begun playing; stop it.
            ActivePlayback previous = this.activePlaybacks.put(player.method_5667(), playback);
            if (previous != null) {
                previous.stop();
                previous.close();
            }

            // On any stop, the playback closes its supplier and deletes its file.
            audioPlayer.setOnStopped(() -> {
                playback.close();
                // A stop or switch has removed the playback already and reported its own status.
                if (this.activePlaybacks.remove(player.method_5667(), playback)) {
                    this.sendStatus(player, preparation.track().displayTitle(), "Playback finished", 1.0F, false, false, false);
                }
            });
            audioPlayer.startPlaying();
            // Progress steps from 0 while resolving to 0.05 while downloading to 0.08 once
            // playback starts.
            this.sendStatus(player, preparation.track().displayTitle(), "Playing", 0.08F, true, false, false);
        } catch (Exception exception) {
            SpotifyVoiceChatMod.LOGGER.error("Could not begin voice chat playback", exception);
            this.sendStatus(player, preparation.track().displayTitle(), exception.getMessage(), 0.0F, false, false, true);
        }
    }

    /**
     * Sends the status with an empty title and zero progress even when the player had nothing
     * playing.
     */
    public void stopFor(class_3222 player, String message) {
        // Removing before stopping makes the onStopped callback's conditional remove fail, so no
        // "Playback finished" status follows this one.
        ActivePlayback playback = this.activePlaybacks.remove(player.method_5667());
        if (playback != null) {
            playback.stop();
            playback.close();
        }
        this.sendStatus(player, "", message, 0.0F, false, false, false);
    }

    /**
     * Does nothing without a playback; the status keeps the current progress and takes the playing
     * and paused flags from the supplier.
     */
    private void setVolume(class_3222 player, float volume) {
        ActivePlayback playback = this.activePlaybacks.get(player.method_5667());
        if (playback != null) {
            playback.supplier().setVolume(volume);
            this.sendStatus(player, playback.track().displayTitle(), "Volume updated", playback.supplier().getLastProgress(), !playback.supplier().isPaused(), playback.supplier().isPaused(), false);
        }
    }

    private void pause(class_3222 player) {
        ActivePlayback playback = this.activePlaybacks.get(player.method_5667());
        // Pausing an already paused track sends nothing; resume below does the same when the track
        // is not paused.
        if (playback != null && !playback.supplier().isPaused()) {
            playback.supplier().pause();
            this.sendStatus(player, playback.track().displayTitle(), "Paused", playback.supplier().getLastProgress(), false, true, false);
        }
    }

    private void resume(class_3222 player) {
        ActivePlayback playback = this.activePlaybacks.get(player.method_5667());
        if (playback != null && playback.supplier().isPaused()) {
            playback.supplier().resume();
            this.sendStatus(player, playback.track().displayTitle(), "Playing", playback.supplier().getLastProgress(), true, false, false);
        }
    }

    /**
     * seconds comes from handleControl as -5 or 5; its sign picks the direction word in the
     * message.
     */
    private void seek(class_3222 player, int seconds) {
        ActivePlayback playback = this.activePlaybacks.get(player.method_5667());
        if (playback != null) {
            playback.supplier().seekSeconds(seconds);
            boolean paused = playback.supplier().isPaused();
            String direction = seconds > 0 ? "forward" : "back";
            this.sendStatus(
                    player,
                    playback.track().displayTitle(),
                    "Skipped 5 seconds " + direction,
                    playback.supplier().getLastProgress(),
                    !paused,
                    paused,
                    false
            );
        }
    }

    /**
     * Text is cut to the 512 and 1024 limits that PlaybackStatusPayload.write uses.
     */
    private void sendStatus(class_3222 player, String songTitle, String message, float progress, boolean playing, boolean paused, boolean error) {
        ServerPlayNetworking.send(player, new PlaybackStatusPayload(
                this.shorten(songTitle, 512),
                this.shorten(message, 1024),
                progress,
                playing,
                paused,
                error
        ));
    }

    /**
     * Walks to the deepest cause, so wrappers such as CompletionException from the future chain
     * don't hide the real message. Falls back to the simple class name when that message is null
     * or blank.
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
     * Turns line breaks into spaces and trims. Longer text is cut to maxLength - 3 characters plus
     * "...", so 600 characters with a limit of 512 become 509 + 3 = 512.
     */
    private String shorten(String input, int maxLength) {
        if (input == null) {
            return "";
        }

        String normalized = input.replace('\n', ' ').replace('\r', ' ').trim();
        if (normalized.length() <= maxLength) {
            return normalized;
        }
        return normalized.substring(0, Math.max(0, maxLength - 3)) + "...";
    }

    /**
     * Carries the resolved track and its file from the download stage into beginPlayback.
     */
    private record PlaybackPreparation(ResolvedTrack track, Path downloadedFile) {
    }
}
