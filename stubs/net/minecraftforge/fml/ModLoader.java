// Stand-in for Forge's mod loader: finds the mods' classes by their annotations, constructs each @Mod
// class, registers the event subscribers on their bus and loads the registered configs.
package net.minecraftforge.fml;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.EventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.config.ModConfigEvent;

public final class ModLoader {
    public static final EventBus MOD_BUS = new EventBus();
    public static final EventBus FORGE_BUS = new EventBus();
    static final Map<String, ForgeConfigSpec> CONFIGS = new LinkedHashMap<>();
    static String activeModId;
    private static boolean loaded;

    /**
     * Once: reads every class beside a META-INF/mods.toml with ASM (so a mixin class is never loaded),
     * constructs the @Mod classes, then registers the @Mod.EventBusSubscriber classes.
     */
    public static synchronized void loadMods() throws Exception {
        if (loaded) return;
        loaded = true;
        List<String> mods = new ArrayList<>(), subscribers = new ArrayList<>();
        for (URL url : Collections.list(ModLoader.class.getClassLoader().getResources("META-INF/mods.toml"))) {
            URI uri = url.toURI();
            if (uri.getScheme().equals("jar")) FileSystems.newFileSystem(uri, Map.of());
            try (Stream<Path> files = Files.walk(Path.of(uri).getParent().getParent())) {
                for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                    ClassNode node = new ClassNode();
                    new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE);
                    for (AnnotationNode annotation : node.visibleAnnotations == null ? List.<AnnotationNode>of() : node.visibleAnnotations) {
                        String name = node.name.replace('/', '.');
                        if (annotation.desc.equals("Lnet/minecraftforge/fml/common/Mod;")) mods.add(name);
                        if (annotation.desc.equals("Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;")) subscribers.add(name);
                    }
                }
            }
        }
        for (String name : mods) {
            Class<?> mod = Class.forName(name);
            activeModId = mod.getAnnotation(Mod.class).value();
            mod.getDeclaredConstructor().newInstance();
        }
        for (String name : subscribers) {
            Class<?> subscriber = Class.forName(name);
            boolean modBus = subscriber.getAnnotation(Mod.EventBusSubscriber.class).bus() == Mod.EventBusSubscriber.Bus.MOD;
            (modBus ? MOD_BUS : FORGE_BUS).register(subscriber);
        }
    }

    /** Loads each registered config from its file in that folder, then posts ModConfigEvent on the mod bus. */
    public static void loadConfigs(Path folder) throws IOException {
        Files.createDirectories(folder);
        CONFIGS.forEach((file, spec) -> spec.load(folder.resolve(file)));
        MOD_BUS.post(new ModConfigEvent());
    }
}
