// Stand-in for Minecraft's RegistryByteBuf (class_9129): a byte buffer, written first and then read,
// with the reads and writes the payloads use; a string over its maximum length is refused both ways.
package net.minecraft;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class class_9129 {
    /**
     * Fixed at 64 KiB, unlike Minecraft's growable Netty buffer; lengths and enum ordinals are
     * written as four-byte ints, not VarInts.
     */
    private final ByteBuffer bytes = ByteBuffer.allocate(1 << 16);
    private boolean reading;

    public void method_10817(Enum<?> value) {
        this.bytes.putInt(value.ordinal());
    }

    public <T extends Enum<T>> T method_10818(Class<T> type) {
        return type.getEnumConstants()[this.in().getInt()];
    }

    public void method_10788(String value, int maxLength) {
        checkLength(value, maxLength);
        byte[] encoded = value.getBytes(StandardCharsets.UTF_8);
        this.bytes.putInt(encoded.length).put(encoded);
    }

    public String method_10800(int maxLength) {
        byte[] encoded = new byte[this.in().getInt()];
        this.bytes.get(encoded);
        return checkLength(new String(encoded, StandardCharsets.UTF_8), maxLength);
    }

    public void method_52941(float value) {
        this.bytes.putFloat(value);
    }

    public float readFloat() {
        return this.in().getFloat();
    }

    public void method_52964(boolean value) {
        this.bytes.put((byte) (value ? 1 : 0));
    }

    public boolean readBoolean() {
        return this.in().get() != 0;
    }

    private ByteBuffer in() {
        if (!this.reading) {
            this.bytes.flip();
            this.reading = true;
        }
        return this.bytes;
    }

    private static String checkLength(String value, int maxLength) {
        if (value.length() > maxLength) {
            // Minecraft throws an EncoderException or DecoderException here instead.
            throw new IllegalArgumentException("String too long (" + value.length() + " characters, max " + maxLength + ")");
        }
        return value;
    }
}
