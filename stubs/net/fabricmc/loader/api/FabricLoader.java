// Stand-in for Fabric Loader: reads the entrypoints of each fabric.mod.json on the classpath, creates
// each entrypoint class once, and launches the main entrypoints, then the client ones.
package net.fabricmc.loader.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Map<String, Object> instances = new ConcurrentHashMap<>();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> entrypoints = new ArrayList<>();
        try {
            for (URL modJson : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(modJson.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject declared = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
                    JsonArray classNames = declared == null ? null : declared.getAsJsonArray(key);
                    for (JsonElement className : classNames == null ? new JsonArray() : classNames) {
                        // Each entry must be a plain class name: Fabric Loader also accepts the
                        // object form with adapter and value, and the Class::member form, which
                        // both fail here.
                        entrypoints.add(type.cast(this.instances.computeIfAbsent(className.getAsString(), this::create)));
                    }
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return entrypoints;
    }

    public void launch() {
        this.getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        this.getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
    }

    private Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException exception) {
            // Fabric Loader reports this failure as an EntrypointException instead.
            throw new IllegalStateException("Could not create entrypoint " + className, exception);
        }
    }
}
