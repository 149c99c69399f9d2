// Stand-in for Minecraft's KeyBinding (class_304) and its Category (class_11900): counts the presses of
// its key until they are taken.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_304 {
    private static final List<class_304> BINDINGS = new CopyOnWriteArrayList<>();

    private final int keyCode;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int keyCode, class_11900 category) {
        // Translation key, type and category are ignored here; Minecraft's KeyBinding keeps them.
        this.keyCode = keyCode;
        BINDINGS.add(this);
    }

    public boolean method_1436() {
        if (this.timesPressed == 0) {
            return false;
        }
        this.timesPressed--;
        return true;
    }

    static void press(int keyCode) {
        BINDINGS.stream().filter(binding -> binding.keyCode == keyCode).forEach(binding -> binding.timesPressed++);
    }

    public record class_11900(class_2960 id) {
        public static class_11900 method_74698(class_2960 id) {
            return new class_11900(id);
        }
    }
}
