// Stand-in for Fabric API's ServerPlayConnectionEvents: the host fires DISCONNECT on the server thread.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

public final class ServerPlayConnectionEvents {
    public static final Event<Disconnect> DISCONNECT = new Event<>();

    private ServerPlayConnectionEvents() {
    }

    /**
     * Host: the player's connection closed.
     */
    public static void disconnect(MinecraftServer server, class_3222 player) {
        server.execute(() -> DISCONNECT.listeners().forEach(listener -> listener.onPlayDisconnect(new class_3244(player), server)));
    }

    public interface Disconnect {
        void onPlayDisconnect(class_3244 handler, MinecraftServer server);
    }
}
