/*
 * Plays a track on the client into outgoing voice chat and, depending on the chosen
 * PlaybackAudience, into a local monitor. startPlayback builds one PcmAudioSupplier for voice chat
 * and, when needed, a second one feeding a LocalAudioMonitor. The volume, pause, resume, seek and
 * audience methods keep both suppliers in step under one lock. pollFrameForMerge is called by the
 * voice chat plugin for each outgoing sound merge; it pulls from the voice chat supplier and ends
 * the playback when no frame comes back. Status changes go to the registered listener as
 * PlaybackStatusPayload values instead of over the network.
 */
package de.torsatra.spotifyvoicechat.voicechat;

import de.torsatra.spotifyvoicechat.SpotifyVoiceChatMod;
import de.torsatra.spotifyvoicechat.audio.LocalAudioMonitor;
import de.torsatra.spotifyvoicechat.audio.PcmAudioSupplier;
import de.torsatra.spotifyvoicechat.network.s2c.PlaybackStatusPayload;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

public final class ClientAudioBridge {
    private static final ClientAudioBridge INSTANCE = new ClientAudioBridge();
    /**
     * Zero-filled frame of the supplier's frame size, sent in place of music when other players
     * should not hear it.
     */
    private static final short[] SILENT_FRAME = new short[PcmAudioSupplier.FRAME_SIZE];

    /**
     * Guards activePlayback and playbackAudience across every caller, including pollFrameForMerge.
     */
    private final Object lock = new Object();

    /**
     * Volatile so a listener set on one thread is seen by emits on another; it starts as a no-op.
     */
    private volatile Consumer<PlaybackStatusPayload> statusListener = payload -> {
    };

    /**
     * Defaults to EVERYONE. createLocalMonitor reads it, so it must be set before a monitor is
     * made.
     */
    private PlaybackAudience playbackAudience = PlaybackAudience.EVERYONE;

    /**
     * Null when nothing plays. The record is replaced as a whole when the local monitor is added
     * or removed.
     */
    private ActivePlayback activePlayback;

    private ClientAudioBridge() {
    }

    public static ClientAudioBridge getInstance() {
        return INSTANCE;
    }

    /**
     * A null listener becomes a no-op, so emit never needs a null check.
     */
    public void setStatusListener(Consumer<PlaybackStatusPayload> statusListener) {
        this.statusListener = statusListener == null ? payload -> {
        } : statusListener;
    }

    /**
     * Takes ownership of audioFile, which is deleted when this playback stops or finishes. Any
     * previous playback is closed and its file deleted without a status. If building the supplier
     * throws, nothing is left playing.
     */
    public void startPlayback(String songTitle, Path audioFile, float volume, PlaybackAudience audience) throws Exception {
        synchronized (this.lock) {
            this.stopPlaybackInternal("Switching song", false);
            // Set before createLocalMonitor, which decides from it whether to build a monitor.
            this.playbackAudience = audience;

            // Only this supplier reports progress; the monitor's supplier gets an empty callback.
            PcmAudioSupplier voiceChatSupplier = new PcmAudioSupplier(
                    audioFile,
                    volume,
                    progress -> this.emit(songTitle, "Playing", progress, true, false, false)
            );
            LocalAudioMonitor localMonitor = this.createLocalMonitor(audioFile, volume, 0L, false);
            this.activePlayback = new ActivePlayback(songTitle, audioFile, voiceChatSupplier, localMonitor);
        }

        // Emitted outside the lock, with a fixed starting progress of 0.08.
        this.emit(songTitle, "Playing", 0.08F, true, false, false);
    }

    public void stopPlayback(String message) {
        synchronized (this.lock) {
            this.stopPlaybackInternal(message, true);
        }
    }

    /**
     * Both suppliers get the same volume. The status takes progress and paused state from the
     * voice chat supplier only.
     */
    public void setVolume(float volume) {
        synchronized (this.lock) {
            if (this.activePlayback != null) {
                this.activePlayback.voiceChatSupplier().setVolume(volume);
                if (this.activePlayback.localMonitor() != null) {
                    this.activePlayback.localMonitor().supplier().setVolume(volume);
                }
                this.emit(
                        this.activePlayback.songTitle(),
                        "Volume updated",
                        this.activePlayback.voiceChatSupplier().getLastProgress(),
                        !this.activePlayback.voiceChatSupplier().isPaused(),
                        this.activePlayback.voiceChatSupplier().isPaused(),
                        false
                );
            }
        }
    }

    public PlaybackAudience getPlaybackAudience() {
        synchronized (this.lock) {
            return this.playbackAudience;
        }
    }

    public void cyclePlaybackAudience() {
        synchronized (this.lock) {
            // The nested synchronized in setPlaybackAudience does not block, because Java monitors
            // are reentrant.
            this.setPlaybackAudience(this.playbackAudience.next());
        }
    }

    /**
     * The audience is stored even when nothing plays, and no status is sent in that case.
     */
    public void setPlaybackAudience(PlaybackAudience audience) {
        synchronized (this.lock) {
            this.playbackAudience = audience;
            if (this.activePlayback == null) {
                return;
            }

            // Switching to an audience with local monitoring adds a monitor in the middle of the
            // track. It starts at the voice chat supplier's current sample, volume and paused
            // state, so both stay aligned. Switching to an audience without monitoring closes the
            // monitor and drops it.
            if (audience.localMonitoring()) {
                if (this.activePlayback.localMonitor() == null) {
                    // playbackAudience was updated above, so createLocalMonitor sees the new
                    // value; it can still return null if opening fails.
                    LocalAudioMonitor localMonitor = this.createLocalMonitor(
                            this.activePlayback.audioFile(),
                            this.activePlayback.voiceChatSupplier().getVolume(),
                            this.activePlayback.voiceChatSupplier().getCurrentSamplePosition(),
                            this.activePlayback.voiceChatSupplier().isPaused()
                    );
                    this.activePlayback = new ActivePlayback(
                            this.activePlayback.songTitle(),
                            this.activePlayback.audioFile(),
                            this.activePlayback.voiceChatSupplier(),
                            localMonitor
                    );
                }
            } else if (this.activePlayback.localMonitor() != null) {
                this.activePlayback.localMonitor().close();
                this.activePlayback = new ActivePlayback(
                        this.activePlayback.songTitle(),
                        this.activePlayback.audioFile(),
                        this.activePlayback.voiceChatSupplier(),
                        null
                );
            }

            boolean paused = this.activePlayback.voiceChatSupplier().isPaused();
            this.emit(
                    this.activePlayback.songTitle(),
                    "Output changed to " + audience.label(),
                    this.activePlayback.voiceChatSupplier().getLastProgress(),
                    !paused,
                    paused,
                    false
            );
        }
    }

    public void pausePlayback() {
        synchronized (this.lock) {
            // A second pause, or a pause with nothing playing, sends no status.
            if (this.activePlayback == null || this.activePlayback.voiceChatSupplier().isPaused()) {
                return;
            }
            this.activePlayback.voiceChatSupplier().pause();
            if (this.activePlayback.localMonitor() != null) {
                this.activePlayback.localMonitor().supplier().pause();
            }
            this.emit(
                    this.activePlayback.songTitle(),
                    "Paused",
                    this.activePlayback.voiceChatSupplier().getLastProgress(),
                    false,
                    true,
                    false
            );
        }
    }

    public void resumePlayback() {
        synchronized (this.lock) {
            if (this.activePlayback == null || !this.activePlayback.voiceChatSupplier().isPaused()) {
                return;
            }
            this.activePlayback.voiceChatSupplier().resume();
            if (this.activePlayback.localMonitor() != null) {
                this.activePlayback.localMonitor().supplier().resume();
            }
            this.emit(
                    this.activePlayback.songTitle(),
                    "Playing",
                    this.activePlayback.voiceChatSupplier().getLastProgress(),
                    true,
                    false,
                    false
            );
        }
    }

    public void seekSeconds(int seconds) {
        synchronized (this.lock) {
            // A zero seek is ignored. Both suppliers move by the same amount, so the monitor stays
            // aligned with voice chat.
            if (this.activePlayback == null || seconds == 0) {
                return;
            }
            this.activePlayback.voiceChatSupplier().seekSeconds(seconds);
            if (this.activePlayback.localMonitor() != null) {
                this.activePlayback.localMonitor().supplier().seekSeconds(seconds);
            }

            boolean paused = this.activePlayback.voiceChatSupplier().isPaused();
            String direction = seconds > 0 ? "forward" : "back";
            this.emit(
                    this.activePlayback.songTitle(),
                    "Skipped 5 seconds " + direction,
                    this.activePlayback.voiceChatSupplier().getLastProgress(),
                    !paused,
                    paused,
                    false
            );
        }
    }

    /**
     * Returns one frame to merge into the client's outgoing audio, or null when nothing plays or
     * the track has ended. get runs without holding the lock. The lock is taken again afterwards
     * to end only the playback that was read.
     */
    public short[] pollFrameForMerge() {
        ActivePlayback playback;
        synchronized (this.lock) {
            playback = this.activePlayback;
        }

        if (playback == null) {
            return null;
        }

        // A null frame is treated as the end of the track.
        short[] frame = playback.voiceChatSupplier().get();
        if (frame != null) {
            // Keep the supplier advancing while sending silence to other players
            return this.playbackAudience.outgoingVoiceChat() ? frame : SILENT_FRAME;
        }

        synchronized (this.lock) {
            // If a new track started in the meantime, it is left running.
            if (this.activePlayback == playback) {
                this.stopPlaybackInternal("Playback finished", false);
            }
        }
        // Emitted outside the lock, with full progress of 1.0.
        this.emit(playback.songTitle(), "Playback finished", 1.0F, false, false, false);
        return null;
    }

    /**
     * Clears the field before closing, so a concurrent pollFrameForMerge sees null. It then closes
     * the voice chat supplier and any monitor and deletes the audio file, ignoring failures. With
     * emitStatus set and nothing playing, it still reports the message with an empty title.
     */
    private void stopPlaybackInternal(String message, boolean emitStatus) {
        if (this.activePlayback == null) {
            if (emitStatus) {
                this.emit("", message, 0.0F, false, false, false);
            }
            return;
        }

        ActivePlayback previous = this.activePlayback;
        this.activePlayback = null;
        previous.voiceChatSupplier().close();
        if (previous.localMonitor() != null) {
            previous.localMonitor().close();
        }
        try {
            Files.deleteIfExists(previous.audioFile());
        } catch (IOException ignored) {
        }

        if (emitStatus) {
            // Progress is the closed supplier's last reported value.
            this.emit(previous.songTitle(), message, previous.voiceChatSupplier().getLastProgress(), false, false, false);
        }
    }

    private void emit(String songTitle, String message, float progress, boolean playing, boolean paused, boolean error) {
        this.statusListener.accept(new PlaybackStatusPayload(
                this.shorten(songTitle, 512),
                this.shorten(message, 1024),
                progress,
                playing,
                paused,
                error
        ));
    }

    /**
     * Same cut as on the server: line breaks become spaces, the text is trimmed, and anything over
     * maxLength keeps maxLength - 3 characters plus "...".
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
     * Returns null when the current audience has no local monitoring or the monitor cannot be
     * opened; playback then goes on through voice chat alone. The new supplier is moved to
     * samplePosition and paused if asked, so it matches the voice chat supplier. A fresh start
     * passes 0.
     */
    private LocalAudioMonitor createLocalMonitor(Path audioFile, float volume, long samplePosition, boolean paused) {
        if (!this.playbackAudience.localMonitoring()) {
            return null;
        }

        try {
            PcmAudioSupplier monitorSupplier = new PcmAudioSupplier(audioFile, volume, progress -> {
            });
            monitorSupplier.seekToSample(samplePosition);
            if (paused) {
                monitorSupplier.pause();
            }
            return new LocalAudioMonitor(monitorSupplier);
        } catch (Exception exception) {
            SpotifyVoiceChatMod.LOGGER.warn("Local self-monitor playback is unavailable", exception);
            return null;
        }
    }

    /**
     * localMonitor is null when the audience has no local monitoring or the monitor failed to
     * open.
     */
    private record ActivePlayback(String songTitle, Path audioFile, PcmAudioSupplier voiceChatSupplier, LocalAudioMonitor localMonitor) {
    }
}
