// Stand-in for Minecraft's TextFieldWidget (class_342): text cut at its maximum length, placeholder while empty.
package net.minecraft;

public class class_342 extends class_339 {
    private String text = "";
    private int maxLength = 32;
    private class_2561 placeholder = class_2561.method_43470("");

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    public void method_1880(int maxLength) {
        // Existing text is not cut here, unlike Minecraft, which trims it to the new maximum.
        this.maxLength = maxLength;
    }

    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    public String method_1882() {
        return this.text;
    }

    void write(String text) {
        this.text = text.substring(0, Math.min(text.length(), this.maxLength));
    }

    @Override
    protected class_2561 shownText() {
        return this.text.isEmpty() ? this.placeholder : class_2561.method_43470(this.text);
    }
}
