// Stand-in for Minecraft's server: only its main thread, which runs the tasks handed to execute in order.
package net.minecraft.server;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MinecraftServer {
    private final ExecutorService serverThread = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Server thread");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Always queues, even from this thread; Minecraft's server runs such calls at once instead.
     */
    public void execute(Runnable task) {
        this.serverThread.execute(task);
    }
}
