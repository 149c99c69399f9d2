// Stand-in for Minecraft's ClickableWidget (class_339): a labelled box on the screen.
package net.minecraft;

public abstract class class_339 {
    public boolean field_22763 = true;
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private class_2561 message;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    public class_2561 method_25369() {
        return this.message;
    }

    /**
     * Draws a flat grey box and label instead of Minecraft's textured widget; mouse position and
     * delta are ignored.
     */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(this.x, this.y, this.x + this.width, this.y + this.height, this.field_22763 ? 0xFF4A4A4A : 0xFF262626);
        context.method_27535(null, this.shownText(), this.x + 4, this.y + (this.height - 8) / 2, this.field_22763 ? 0xFFFFFFFF : 0xFF808080);
    }

    protected class_2561 shownText() {
        return this.message;
    }
}
