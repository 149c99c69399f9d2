// Stand-in for Minecraft's client (class_310): key presses, ticks and the current screen, in a fixed
// 480x270 GUI.
package net.minecraft;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

public class class_310 {
    public class_437 field_1755;

    public void method_1507(class_437 screen) {
        this.field_1755 = screen;
        screen.open(480, 270);
    }

    /**
     * Host: a press of the key with this GLFW key code.
     */
    public void pressKey(int keyCode) {
        class_304.press(keyCode);
    }

    /**
     * Host: the end of one client tick.
     */
    public void tick() {
        ClientTickEvents.END_CLIENT_TICK.listeners().forEach(listener -> listener.onEndTick(this));
    }
}
