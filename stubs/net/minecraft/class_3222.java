// Stand-in for Minecraft's ServerPlayerEntity (class_3222): a UUID, and what the server sent this player, in order.
package net.minecraft;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class class_3222 {
    public final BlockingQueue<class_8710> received = new LinkedBlockingQueue<>();
    private final UUID uuid = UUID.randomUUID();

    public UUID method_5667() {
        return this.uuid;
    }
}
