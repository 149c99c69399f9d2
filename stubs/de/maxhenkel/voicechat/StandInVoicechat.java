// Stand-in for Simple Voice Chat itself: starts the "voicechat" plugins, fires the server-started event
// and one merge event a 20 ms microphone frame, and plays audio players on threads of their own.
package de.maxhenkel.voicechat;

import de.maxhenkel.voicechat.api.Entity;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.audiochannel.AudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.AudioPlayer;
import de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MergeClientSoundEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.fabricmc.loader.api.FabricLoader;

public final class StandInVoicechat implements EventRegistration, VoicechatServerApi {
    public static final int FRAME_SIZE = 960;

    public final List<Player> players = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, List<Consumer<Object>>> listeners = new ConcurrentHashMap<>();

    public static StandInVoicechat load() {
        StandInVoicechat voicechat = new StandInVoicechat();
        for (VoicechatPlugin plugin : FabricLoader.getInstance().getEntrypoints("voicechat", VoicechatPlugin.class)) {
            plugin.initialize(voicechat);
            plugin.registerEvents(voicechat);
        }
        return voicechat;
    }

    @Override
    public <T> void registerEvent(Class<T> type, Consumer<T> listener) {
        this.listeners.computeIfAbsent(type, key -> new CopyOnWriteArrayList<>()).add(event -> listener.accept(type.cast(event)));
    }

    public void startServer() {
        this.fire(VoicechatServerStartedEvent.class, (VoicechatServerStartedEvent) () -> this);
    }

    /**
     * One microphone frame of silence, with what the plugins merged into it: what other players hear.
     */
    public short[] mergeClientFrame() {
        short[] frame = new short[FRAME_SIZE];
        this.fire(MergeClientSoundEvent.class, (MergeClientSoundEvent) audio -> {
            for (int i = 0; i < FRAME_SIZE; i++) {
                frame[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, frame[i] + audio[i]));
            }
        });
        return frame;
    }

    private void fire(Class<?> type, Object event) {
        this.listeners.getOrDefault(type, List.of()).forEach(listener -> listener.accept(event));
    }

    @Override
    public EntityAudioChannel createEntityAudioChannel(UUID channelId, Entity entity) {
        // An empty channel that ignores the channel id and entity, so no audio sent through it
        // reaches anyone, unlike Simple Voice Chat, whose entity channel delivers audio to players
        // near the entity.
        return new EntityAudioChannel() {
        };
    }

    @Override
    public Entity fromEntity(Object entity) {
        return new Entity() {
        };
    }

    @Override
    public OpusEncoder createEncoder() {
        return new OpusEncoder() {
        };
    }

    @Override
    public AudioPlayer createAudioPlayer(AudioChannel channel, OpusEncoder encoder, Supplier<short[]> audioSupplier) {
        Player player = new Player(audioSupplier);
        this.players.add(player);
        return player;
    }

    /**
     * Takes a frame from its supplier every 20 ms until the supplier gives null or it is stopped, keeps
     * what it played, then runs its onStopped.
     */
    public static final class Player implements AudioPlayer {
        public final List<short[]> played = new CopyOnWriteArrayList<>();
        private final Supplier<short[]> audioSupplier;
        private volatile boolean playing;
        private volatile Runnable onStopped = () -> {
        };

        private Player(Supplier<short[]> audioSupplier) {
            this.audioSupplier = audioSupplier;
        }

        @Override
        public void startPlaying() {
            this.playing = true;
            Thread thread = new Thread(this::play, "voicechat-audio-player");
            thread.setDaemon(true);
            thread.start();
        }

        @Override
        public void stopPlaying() {
            this.playing = false;
        }

        @Override
        public void setOnStopped(Runnable onStopped) {
            this.onStopped = onStopped;
        }

        public boolean isPlaying() {
            return this.playing;
        }

        private void play() {
            long nextFrame = System.nanoTime();
            while (this.playing) {
                short[] frame = this.audioSupplier.get();
                if (frame == null) {
                    break;
                }
                this.played.add(frame);
                nextFrame += 20_000_000L;
                LockSupport.parkNanos(nextFrame - System.nanoTime());
            }
            this.playing = false;
            this.onStopped.run();
        }
    }
}
