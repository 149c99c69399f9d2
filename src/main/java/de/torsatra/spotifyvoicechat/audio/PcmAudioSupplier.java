/*
 * Decodes a WAV file into 48 kHz mono signed 16-bit frames of 960 samples (20 ms each), scales
 * them by an adjustable volume and reports playback progress to a callback. Each get reads one
 * frame from a converted audio stream. While paused, get returns silence without advancing; after
 * close, it returns null. Seeking reopens the file from the start, skips to the target sample and
 * resets the shared sample counter that progress is computed from. get, the seeks and close are
 * synchronized, so a seek cannot interleave with a frame read on the playback thread.
 */
package de.torsatra.spotifyvoicechat.audio;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class PcmAudioSupplier implements Supplier<short[]>, AutoCloseable {
    public static final float SAMPLE_RATE = 48_000.0F;
    public static final int FRAME_SIZE = 960;
    /**
     * Each 16-bit sample takes two bytes, so a frame is 1920 bytes.
     */
    public static final int FRAME_BYTES = FRAME_SIZE * 2;

    private final Path wavFile;
    private final AudioFormat targetFormat = new AudioFormat(SAMPLE_RATE, 16, 1, true, false);
    private final long totalSamples;
    private final Consumer<Float> progressConsumer;
    private final AtomicLong samplesRead = new AtomicLong();
    private AudioInputStream audioInputStream;
    private volatile boolean paused;
    private volatile boolean closed;
    private volatile float volume;
    private volatile float lastProgress;
    private volatile long lastProgressPushNanos;

    public PcmAudioSupplier(Path wavFile, float volume, Consumer<Float> progressConsumer) throws Exception {
        this.wavFile = wavFile;
        this.audioInputStream = openStream();
        // For mono 16-bit audio, frames equal samples. getFrameLength returns
        // AudioSystem.NOT_SPECIFIED (-1) when the length is unknown, so the floor of 1 keeps the
        // progress divisor positive.
        this.totalSamples = Math.max(1L, audioInputStream.getFrameLength());
        this.progressConsumer = progressConsumer;
        this.volume = clampVolume(volume);
    }

    @Override
    public synchronized short[] get() {
        if (closed) {
            return null;
        }
        if (paused) {
            // A paused call returns a zero-filled frame of silence, and samplesRead and progress
            // stay where they are.
            return new short[FRAME_SIZE];
        }

        byte[] bytes = new byte[FRAME_BYTES];
        int read = 0;
        try {
            // read may return fewer bytes than requested, so the loop keeps reading until the
            // frame is full or the stream ends (-1).
            while (read < FRAME_BYTES) {
                int current = audioInputStream.read(bytes, read, FRAME_BYTES - read);
                if (current < 0) {
                    break;
                }
                read += current;
            }
        } catch (IOException exception) {
            // A read failure ends playback the same way end of file does: null tells the consumer
            // to stop.
            return null;
        }

        // Reaching the end with no bytes read yields null, which ends playback.
        if (read <= 0) {
            return null;
        }
        // A short final frame is padded with silence up to the full 960 samples.
        if (read < FRAME_BYTES) {
            for (int i = read; i < FRAME_BYTES; i++) {
                bytes[i] = 0;
            }
        }

        short[] samples = new short[FRAME_SIZE];
        for (int sampleIndex = 0; sampleIndex < FRAME_SIZE; sampleIndex++) {
            int byteIndex = sampleIndex * 2;
            // Masking the low byte stops sign extension, while the high byte keeps its sign
            // through the shift; for example, bytes 0x34 and 0x12 give 0x1234.
            short value = (short) ((bytes[byteIndex] & 0xFF) | (bytes[byteIndex + 1] << 8));
            samples[sampleIndex] = scale(value, volume);
        }

        // The counter always advances by a whole frame, even for a padded last frame, so Math.min
        // caps progress at 1.0.
        long newSampleCount = samplesRead.addAndGet(FRAME_SIZE);
        lastProgress = Math.min(1.0F, (float) newSampleCount / totalSamples);
        long now = System.nanoTime();
        // Progress goes to the callback at most once every 500 ms, except that a value of 1.0 is
        // always sent.
        if (now - lastProgressPushNanos >= 500_000_000L || lastProgress >= 1.0F) {
            lastProgressPushNanos = now;
            progressConsumer.accept(lastProgress);
        }
        return samples;
    }

    public void setVolume(float volume) {
        this.volume = clampVolume(volume);
    }

    public synchronized void pause() {
        this.paused = true;
    }

    public synchronized void resume() {
        this.paused = false;
    }

    public boolean isPaused() {
        return paused;
    }

    public synchronized void seekSeconds(int seconds) {
        if (closed || seconds == 0) {
            return;
        }

        // Example: at sample 480000 (10 s), seekSeconds(-5) targets 480000 − 240000 = 240000. The
        // next line clamps the target into 0..totalSamples.
        long targetSamples = samplesRead.get() + Math.round(seconds * SAMPLE_RATE);
        targetSamples = Math.max(0L, Math.min(totalSamples, targetSamples));

        try {
            reopenAtSample(targetSamples);
            this.lastProgress = Math.min(1.0F, (float) targetSamples / totalSamples);
            this.lastProgressPushNanos = System.nanoTime();
            progressConsumer.accept(lastProgress);
        } catch (Exception exception) {
            throw new IllegalStateException("Could not seek playback", exception);
        }
    }

    /**
     * Unlike seekSeconds, this method accepts an offset of zero and does not send the new progress
     * to the callback.
     */
    public synchronized void seekToSample(long sampleOffset) {
        if (closed) {
            return;
        }

        long targetSamples = Math.max(0L, Math.min(totalSamples, sampleOffset));
        try {
            reopenAtSample(targetSamples);
            this.lastProgress = Math.min(1.0F, (float) targetSamples / totalSamples);
        } catch (Exception exception) {
            throw new IllegalStateException("Could not seek playback", exception);
        }
    }

    public float getLastProgress() {
        return lastProgress;
    }

    public long getCurrentSamplePosition() {
        return samplesRead.get();
    }

    public float getVolume() {
        return volume;
    }

    /**
     * The file stream is converted to the target format. If opening or converting fails, the file
     * stream is closed before the exception is rethrown.
     */
    private AudioInputStream openStream() throws Exception {
        BufferedInputStream input = new BufferedInputStream(Files.newInputStream(wavFile));
        try {
            AudioInputStream source = AudioSystem.getAudioInputStream(input);
            return AudioSystem.getAudioInputStream(targetFormat, source);
        } catch (Exception exception) {
            input.close();
            throw exception;
        }
    }

    /**
     * The stream only reads forward, so a seek reopens the file and skips sampleOffset × 2 bytes.
     * samplesRead is set to the target even when skipFully reaches the end of the stream first.
     */
    private void reopenAtSample(long sampleOffset) throws Exception {
        closeStream();
        this.audioInputStream = openStream();
        skipFully(sampleOffset * 2L);
        samplesRead.set(sampleOffset);
    }

    /**
     * skip can return 0 before the stream ends, so a single-byte read is used to tell end of
     * stream (-1, which stops the loop) apart from a stalled skip.
     */
    private void skipFully(long bytesToSkip) throws IOException {
        long remaining = bytesToSkip;
        while (remaining > 0L) {
            long skipped = audioInputStream.skip(remaining);
            if (skipped > 0L) {
                remaining -= skipped;
                continue;
            }

            int nextByte = audioInputStream.read();
            if (nextByte < 0) {
                break;
            }
            remaining -= 1L;
        }
    }

    /**
     * A volume above 1.0 can push a sample past the 16-bit range, so the result is clamped; for
     * example, 20000 × 2.0 = 40000 becomes 32767.
     */
    private short scale(short value, float volume) {
        int scaled = Math.round(value * volume);
        if (scaled > Short.MAX_VALUE) {
            return Short.MAX_VALUE;
        }
        if (scaled < Short.MIN_VALUE) {
            return Short.MIN_VALUE;
        }
        return (short) scaled;
    }

    /**
     * Volume is always kept within 0.0 to 2.0.
     */
    private float clampVolume(float volume) {
        return Math.max(0.0F, Math.min(2.0F, volume));
    }

    @Override
    public synchronized void close() {
        // closed is set first, so any later get returns null.
        closed = true;
        closeStream();
    }

    private void closeStream() {
        try {
            audioInputStream.close();
        } catch (IOException ignored) {
        }
    }
}
