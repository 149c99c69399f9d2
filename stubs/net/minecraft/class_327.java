// Stand-in for Minecraft's TextRenderer (class_327); the stand-in DrawContext draws text with a java.awt font.
package net.minecraft;

public class class_327 {
}
