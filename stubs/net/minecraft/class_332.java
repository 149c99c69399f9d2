// Stand-in for Minecraft's DrawContext (class_332): draws onto a java.awt image at GUI scale 2.
package net.minecraft;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public class class_332 {
    private final Graphics2D graphics;
    private boolean blurred;

    public class_332(BufferedImage image) {
        this.graphics = image.createGraphics();
        this.graphics.scale(2, 2);
        this.graphics.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 8));
        this.graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    /**
     * Host: the in-world background blurs what is behind the screen, once a frame.
     */
    void blur() {
        if (this.blurred) {
            throw new IllegalStateException("Can only blur once per frame");
        }
        this.blurred = true;
    }

    public void method_25296(int x1, int y1, int x2, int y2, int colorTop, int colorBottom) {
        this.graphics.setPaint(new GradientPaint(x1, y1, new Color(colorTop, true), x1, y2, new Color(colorBottom, true)));
        this.graphics.fillRect(x1, y1, x2 - x1, y2 - y1);
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        this.method_25296(x1, y1, x2, y2, color, color);
    }

    /**
     * The text renderer is ignored and may be null here, and text is drawn with a java.awt font,
     * whereas Minecraft draws it with the renderer's glyphs.
     */
    public void method_27535(class_327 textRenderer, class_2561 text, int x, int y, int color) {
        int argb = text instanceof class_5250 mutable && mutable.formatting() != null ? 0xFF000000 | mutable.formatting().color : color;
        this.graphics.setColor(new Color((argb & 0xFF000000) | (argb & 0xFCFCFC) >> 2, true));
        this.graphics.drawString(text.getString(), x + 1, y + 8);
        this.graphics.setColor(new Color(argb, true));
        this.graphics.drawString(text.getString(), x, y + 7);
    }
}
