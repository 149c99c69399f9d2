/*
 * Carries playback state to a client: song title, message, progress and the playing, paused and
 * error flags. write and read must keep the same field order and the same 512 and 1024 text
 * limits. ServerPlaybackManager sends it over the network, and ClientAudioBridge hands it straight
 * to a local listener. Both shorten the text to those limits before building it.
 */
package de.torsatra.spotifyvoicechat.network.s2c;

import de.torsatra.spotifyvoicechat.network.ModPayloads;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record PlaybackStatusPayload(
        String songTitle,
        String message,
        float progress,
        boolean playing,
        boolean paused,
        boolean error
) implements class_8710 {
    public static final class_8710.class_9154<PlaybackStatusPayload> ID = new class_8710.class_9154<>(ModPayloads.PLAYBACK_STATUS);
    public static final class_9139<class_9129, PlaybackStatusPayload> CODEC = class_9139.method_56438(PlaybackStatusPayload::write, PlaybackStatusPayload::read);

    private void write(class_9129 buf) {
        buf.method_10788(this.songTitle, 512);
        buf.method_10788(this.message, 1024);
        buf.method_52941(this.progress);
        buf.method_52964(this.playing);
        buf.method_52964(this.paused);
        buf.method_52964(this.error);
    }

    private static PlaybackStatusPayload read(class_9129 buf) {
        // Arguments are evaluated left to right, which keeps the reads in the order write used.
        return new PlaybackStatusPayload(
                buf.method_10800(512),
                buf.method_10800(1024),
                buf.readFloat(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean()
        );
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
