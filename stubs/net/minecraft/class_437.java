// Stand-in for Minecraft's Screen (class_437): its widgets, and what the host does with them (type into
// the focused text field, find a button by its label, find the slider, render a frame to an image).
package net.minecraft;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public abstract class class_437 {
    protected final class_2561 field_22785;
    public int field_22789;
    public int field_22790;
    protected class_327 field_22793;
    private final List<class_339> children = new ArrayList<>();
    private class_339 focused;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    void open(int width, int height) {
        this.field_22789 = width;
        this.field_22790 = height;
        this.field_22793 = new class_327();
        this.children.clear();
        this.method_25426();
    }

    protected void method_25426() {
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        this.children.forEach(child -> child.method_25394(context, mouseX, mouseY, delta));
    }

    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        context.blur();
        context.method_25296(0, 0, this.field_22789, this.field_22790, 0xC0101010, 0xD0101010);
    }

    public boolean method_25421() {
        return true;
    }

    protected <T extends class_339> T method_37063(T widget) {
        this.children.add(widget);
        return widget;
    }

    protected void method_48265(class_339 widget) {
        this.focused = widget;
    }

    /**
     * Host: selects all of the focused text field and types the text.
     */
    public void typeText(String text) {
        ((class_342) this.focused).write(text);
    }

    public class_4185 button(String label) {
        return this.children.stream()
                .filter(child -> child instanceof class_4185 && child.method_25369().getString().equals(label))
                .map(class_4185.class::cast)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No button labelled " + label));
    }

    public class_357 slider() {
        return this.children.stream().filter(class_357.class::isInstance).map(class_357.class::cast).findFirst().orElseThrow();
    }

    public BufferedImage renderImage() {
        BufferedImage image = new BufferedImage(this.field_22789 * 2, this.field_22790 * 2, BufferedImage.TYPE_INT_ARGB);
        class_332 context = new class_332(image);
        // As the game does each frame: the background first, then the screen.
        this.method_25420(context, 0, 0, 0.0F);
        this.method_25394(context, 0, 0, 0.0F);
        return image;
    }
}
