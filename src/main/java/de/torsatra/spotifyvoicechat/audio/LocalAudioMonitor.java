/*
 * Plays a supplier's PCM frames through the local sound output on a daemon thread that the
 * constructor starts. The thread pulls one frame at a time from the supplier, turns it into
 * little-endian 16-bit bytes and writes it to a Java Sound line. It stops when the supplier
 * returns null or when close clears the running flag. close also closes the supplier, so the
 * supplier's next get returns null.
 */
package de.torsatra.spotifyvoicechat.audio;

import de.torsatra.spotifyvoicechat.SpotifyVoiceChatMod;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

public final class LocalAudioMonitor implements AutoCloseable {
    private final PcmAudioSupplier supplier;
    private final Thread playbackThread;
    private volatile boolean running = true;

    public LocalAudioMonitor(PcmAudioSupplier supplier) {
        this.supplier = supplier;
        this.playbackThread = new Thread(this::runPlaybackLoop, "spotifyvoicechat-local-monitor");
        this.playbackThread.setDaemon(true);
        this.playbackThread.start();
    }

    public PcmAudioSupplier supplier() {
        return supplier;
    }

    private void runPlaybackLoop() {
        AudioFormat format = new AudioFormat(PcmAudioSupplier.SAMPLE_RATE, 16, 1, true, false);
        try (SourceDataLine line = AudioSystem.getSourceDataLine(format)) {
            // The line's buffer holds eight frames (8 × 1920 = 15360 bytes); once that buffer is
            // full, write blocks, which paces the loop to real playback speed.
            line.open(format, PcmAudioSupplier.FRAME_BYTES * 8);
            line.start();
            while (running) {
                short[] frame = supplier.get();
                if (frame == null) {
                    break;
                }
                line.write(toBytes(frame), 0, PcmAudioSupplier.FRAME_BYTES);
            }
            // drain lets the queued audio finish before try-with-resources closes the line.
            line.drain();
        } catch (Exception exception) {
            SpotifyVoiceChatMod.LOGGER.warn("Could not start local monitor playback", exception);
        }
    }

    /**
     * Each sample becomes its low byte followed by its high byte, which matches the little-endian
     * format opened above; for example, 0x1234 becomes 0x34, 0x12.
     */
    private byte[] toBytes(short[] frame) {
        byte[] bytes = new byte[PcmAudioSupplier.FRAME_BYTES];
        for (int i = 0; i < frame.length; i++) {
            short value = frame[i];
            int byteIndex = i * 2;
            bytes[byteIndex] = (byte) (value & 0xFF);
            bytes[byteIndex + 1] = (byte) ((value >> 8) & 0xFF);
        }
        return bytes;
    }

    @Override
    public void close() {
        running = false;
        supplier.close();
        playbackThread.interrupt();
    }
}
