package de.torsatra.spotifyvoicechat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import de.maxhenkel.voicechat.StandInVoicechat;
import de.torsatra.spotifyvoicechat.audio.PcmAudioSupplier;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.server.MinecraftServer;
import spotify.SpotifyStandIn;

/**
 * The hosts every test shares, started once: the Spotify stand-in, the mod loaded by the stand-in
 * loader, voice chat, a client and a server.
 */
final class TestHosts {
    static final String SPOTIFY_LINK = "https://open.spotify.com/track/5Zr8Bfq9nTvYw0JkR2xLpC";
    static final String YOUTUBE_LINK = "https://www.youtube.com/watch?v=Qm3xTr8bLs0";
    /**
     * This is the JVM temporary directory that Files.createTempFile uses by default, so the
     * download service writes its WAVs here.
     */
    static final Path TEMP = Path.of(System.getProperty("java.io.tmpdir"));
    static final class_310 CLIENT = new class_310();
    static final MinecraftServer SERVER = new MinecraftServer();
    /**
     * Assigned in the static block, after the loader has launched.
     */
    static final StandInVoicechat VOICECHAT;

    static {
        try {
            Files.createDirectories(TEMP);
            SpotifyStandIn.start();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        FabricLoader.getInstance().launch();
        VOICECHAT = StandInVoicechat.load();
    }

    private TestHosts() {
    }

    /**
     * The body is empty. Calling it only triggers the static initialisation above.
     */
    static void start() {
    }

    static <T> T await(Supplier<T> probe, Predicate<T> done) {
        T value = probe.get();
        // The deadline is 30 s in nanoseconds. fail throws, which ends the loop. The probe is read
        // again every 10 ms.
        for (long deadline = System.nanoTime() + 30_000_000_000L; !done.test(value); value = probe.get()) {
            if (System.nanoTime() > deadline) {
                fail("Gave up waiting; last seen: " + value);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException exception) {
                // An interrupt is turned into an unchecked failure of the waiting test.
                throw new IllegalStateException(exception);
            }
        }
        return value;
    }

    static List<Path> downloads() throws IOException {
        try (Stream<Path> files = Files.list(TEMP)) {
            // Matches the "spotifyvoicechat-" prefix and ".wav" suffix the download service gives
            // its temporary files.
            return files.filter(file -> file.getFileName().toString().matches("spotifyvoicechat-.*\\.wav")).toList();
        }
    }

    /**
     * The one temporary WAV that the mod's download left.
     */
    static Path download() throws IOException {
        List<Path> downloads = downloads();
        // More than one file means an earlier WAV was not deleted, and the message lists them all.
        assertEquals(1, downloads.size(), "downloads: " + downloads);
        return downloads.get(0);
    }

    /**
     * The first frames of a WAV, as the mod reads them at full volume.
     */
    static List<short[]> frames(Path wav, int count) throws Exception {
        List<short[]> frames = new ArrayList<>();
        // Reads at volume 1.0 with a progress callback that does nothing. The supplier is closed
        // when reading ends.
        try (PcmAudioSupplier supplier = new PcmAudioSupplier(wav, 1.0F, progress -> {
        })) {
            while (frames.size() < count) {
                // After the track ends, get() returns null and those nulls are still added, as the
                // frame-count test relies on.
                frames.add(supplier.get());
            }
        }
        return frames;
    }

    static short[] scaled(short[] frame, float volume) {
        short[] scaled = new short[frame.length];
        for (int i = 0; i < frame.length; i++) {
            // Each sample is rounded to the nearest integer, for example 3 × 0.5 = 1.5 becomes 2.
            scaled[i] = (short) Math.round(frame[i] * volume);
        }
        return scaled;
    }
}
