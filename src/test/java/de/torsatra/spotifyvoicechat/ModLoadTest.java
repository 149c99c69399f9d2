package de.torsatra.spotifyvoicechat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.torsatra.spotifyvoicechat.client.MusicPlayerScreen;
import de.torsatra.spotifyvoicechat.network.c2s.MusicControlAction;
import de.torsatra.spotifyvoicechat.network.c2s.MusicControlPayload;
import de.torsatra.spotifyvoicechat.network.s2c.PlaybackStatusPayload;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

class ModLoadTest {
    @Test
    void theModLoadsFromItsModJsonAndKeyIOpensThePlayer() {
        TestHosts.CLIENT.pressKey(GLFW.GLFW_KEY_I);
        TestHosts.CLIENT.tick();
        assertInstanceOf(MusicPlayerScreen.class, TestHosts.CLIENT.field_1755);
    }

    @Test
    void payloadsComeBackThroughTheirRegisteredCodecsAndOverlongStringsAreRefused() {
        TestHosts.start();
        MusicControlPayload control = new MusicControlPayload(MusicControlAction.SEEK_FORWARD, TestHosts.YOUTUBE_LINK, 0.75F);
        // transfer runs the payload through the registered play C2S codec and back. Equality shows
        // every field survived.
        assertEquals(control, PayloadTypeRegistry.playC2S().transfer(control));
        PlaybackStatusPayload status = new PlaybackStatusPayload("Harbor Lights", "Paused", 0.25F, false, true, false);
        assertEquals(status, PayloadTypeRegistry.playS2C().transfer(status));

        MusicControlPayload overlong = new MusicControlPayload(MusicControlAction.START, "x".repeat(2049), 1.0F);
        // The refusal surfaces as IllegalArgumentException from the transfer.
        assertThrows(IllegalArgumentException.class, () -> PayloadTypeRegistry.playC2S().transfer(overlong));
    }
}
