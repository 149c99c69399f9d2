/*
 * Sets up the server side of the mod: it registers the client-to-server control message and the
 * server-to-client status message, then routes each incoming control message to the shared
 * ServerPlaybackManager. The two payload types are registered before the receiver that uses them.
 * When a player's connection closes, that player's playback is stopped.
 */
package de.torsatra.spotifyvoicechat;

import de.torsatra.spotifyvoicechat.network.ModPayloads;
import de.torsatra.spotifyvoicechat.network.c2s.MusicControlPayload;
import de.torsatra.spotifyvoicechat.network.s2c.PlaybackStatusPayload;
import de.torsatra.spotifyvoicechat.server.ServerPlaybackManager;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpotifyVoiceChatMod implements ModInitializer {
    public static final String MOD_ID = "spotifyvoicechat";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        PayloadTypeRegistry.playC2S().register(MusicControlPayload.ID, MusicControlPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(PlaybackStatusPayload.ID, PlaybackStatusPayload.CODEC);

        // The receiver does no work itself: server.execute queues handleControl as a task on the
        // server, together with the sending player and the payload.
        ServerPlayNetworking.registerGlobalReceiver(MusicControlPayload.ID, (payload, context) -> {
            class_3222 player = context.player();
            MinecraftServer server = context.server();
            server.execute(() -> ServerPlaybackManager.getInstance().handleControl(server, player, payload));
        });

        // On disconnect, stopFor gets the handler's field_14140 with the reason "Disconnected", so
        // playback tied to that connection does not outlive it.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> ServerPlaybackManager.getInstance().stopFor(handler.field_14140, "Disconnected"));
        ModPayloads.bootstrap();
    }
}
