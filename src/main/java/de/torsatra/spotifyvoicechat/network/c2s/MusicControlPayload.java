/*
 * Carries one music command from client to server: an action, a free-text input and a volume. The
 * codec pairs write and read, which must keep the same field order and the same 2048 input limit,
 * or the other side misreads the stream.
 */
package de.torsatra.spotifyvoicechat.network.c2s;

import de.torsatra.spotifyvoicechat.network.ModPayloads;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record MusicControlPayload(MusicControlAction action, String input, float volume) implements class_8710 {
    public static final class_8710.class_9154<MusicControlPayload> ID = new class_8710.class_9154<>(ModPayloads.MUSIC_CONTROL);
    public static final class_9139<class_9129, MusicControlPayload> CODEC = class_9139.method_56438(MusicControlPayload::write, MusicControlPayload::read);

    private void write(class_9129 buf) {
        buf.method_10817(this.action);
        buf.method_10788(this.input, 2048);
        buf.method_52941(this.volume);
    }

    private static MusicControlPayload read(class_9129 buf) {
        // Constructor arguments are evaluated left to right, so the reads happen in action, input,
        // volume order, matching write.
        return new MusicControlPayload(buf.method_10818(MusicControlAction.class), buf.method_10800(2048), buf.readFloat());
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
