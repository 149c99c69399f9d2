/*
 * Client entry point that links the audio bridge's status updates to PlaybackStatusStore and
 * registers a key (default I) that opens the music player screen. It also exposes static playback
 * actions for the screen, each of which forwards to the ClientPlaybackController singleton.
 */
package de.torsatra.spotifyvoicechat.client;

import de.torsatra.spotifyvoicechat.SpotifyVoiceChatMod;
import de.torsatra.spotifyvoicechat.voicechat.ClientAudioBridge;
import de.torsatra.spotifyvoicechat.voicechat.PlaybackAudience;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public class SpotifyVoiceChatClientMod implements ClientModInitializer {
    private static class_304 openKeyBinding;

    @Override
    public void onInitializeClient() {
        // The listener is set during client start-up, so every status the bridge reports after
        // this point reaches the store that the screen reads.
        ClientAudioBridge.getInstance().setStatusListener(payload -> PlaybackStatusStore.getInstance().update(payload));

        // Default key: I
        openKeyBinding = KeyBindingHelper.registerKeyBinding(new class_304("key.spotifyvoicechat.open_player",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_I,
                class_304.class_11900.method_74698(class_2960.method_60655(SpotifyVoiceChatMod.MOD_ID, "main"))));

        // Runs at the end of every client tick. Each time method_1436 returns true, a new
        // MusicPlayerScreen is built, so its widgets start from the current state.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            while (openKeyBinding.method_1436()) {
                client.method_1507(new MusicPlayerScreen());
            }
        });
    }

    /**
     * These static wrappers let the screen reach the controller without holding a reference to it.
     */
    public static void startPlayback(String input, float volume) {
        ClientPlaybackController.getInstance().start(input, volume);
    }

    public static void stopPlayback() {
        ClientPlaybackController.getInstance().stop();
    }

    public static void setVolume(float volume) {
        ClientPlaybackController.getInstance().setVolume(volume);
    }

    public static void pausePlayback() {
        ClientPlaybackController.getInstance().pause();
    }

    public static void resumePlayback() {
        ClientPlaybackController.getInstance().resume();
    }

    public static void seekSeconds(int seconds) {
        ClientPlaybackController.getInstance().seekSeconds(seconds);
    }

    public static PlaybackAudience getPlaybackAudience() {
        return ClientPlaybackController.getInstance().getPlaybackAudience();
    }

    public static void cyclePlaybackAudience() {
        ClientPlaybackController.getInstance().cyclePlaybackAudience();
    }
}
