// Stand-in for Minecraft's Formatting (class_124): the two colours the mod uses.
package net.minecraft;

public enum class_124 {
    field_1061(0xFF5555),
    field_1075(0x55FFFF);

    public final int color;

    class_124(int color) {
        this.color = color;
    }
}
