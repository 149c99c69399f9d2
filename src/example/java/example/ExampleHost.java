package example;

import de.maxhenkel.voicechat.StandInVoicechat;
import de.torsatra.spotifyvoicechat.client.PlaybackStatusStore;
import de.torsatra.spotifyvoicechat.network.s2c.PlaybackStatusPayload;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import org.lwjgl.glfw.GLFW;
import spotify.SpotifyStandIn;

/**
 * Plays one link as a player would: loads the mod through the stand-in loader, starts the stand-in
 * server and voice chat, presses I, pastes the link, presses "Play / Switch", sends a microphone frame
 * every 20 ms until the track has finished or failed, and saves the screen as target/music-player.png.
 */
public final class ExampleHost {
    /**
     * Takes the link as args[0]. The exit code is 1 when playback ended in an error, and 0 when it
     * reached "Playback finished".
     */
    public static void main(String[] args) throws Exception {
        SpotifyStandIn.start();
        FabricLoader.getInstance().launch();
        StandInVoicechat voicechat = StandInVoicechat.load();
        voicechat.startServer();

        class_310 client = new class_310();
        client.pressKey(GLFW.GLFW_KEY_I);
        client.tick();
        client.field_1755.typeText(args[0]);
        client.field_1755.button("Play / Switch").press();

        // shown starts as null, so the first status always prints. After that a line prints only
        // when the status changes, not on every 20 ms pass.
        PlaybackStatusPayload shown = null;
        PlaybackStatusPayload status = PlaybackStatusStore.getInstance().current();
        while (!status.error() && !status.message().equals("Playback finished")) {
            if (!status.equals(shown)) {
                System.out.printf("%s | %s | %.0f%%%n", status.songTitle(), status.message(), status.progress() * 100);
                shown = status;
            }
            // Merging frames is what carries the track forward here. The 20 ms sleep keeps that at
            // one frame per frame length.
            voicechat.mergeClientFrame();
            TimeUnit.MILLISECONDS.sleep(20);
            status = PlaybackStatusStore.getInstance().current();
        }
        // The loop exits before printing the status that ended it, so print it here.
        System.out.printf("%s | %s | %.0f%%%n", status.songTitle(), status.message(), status.progress() * 100);
        ImageIO.write(client.field_1755.renderImage(), "png", new File("target/music-player.png"));
        System.exit(status.error() ? 1 : 0);
    }
}
