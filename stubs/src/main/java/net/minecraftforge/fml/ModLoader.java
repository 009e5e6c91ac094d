// Stand-in for Forge's mod loader (net.minecraftforge.fml.ModLoader; host class; not the real source).
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The loader's part, for the launcher: construct the {@link Mod} class and register its
 * {@link Mod.EventBusSubscriber} classes on their bus, as the real loader does from its scan.
 */
public class ModLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger("ModLoader");
    private static final byte[] SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;".getBytes(StandardCharsets.UTF_8);

    /** Constructs the mod class, handing it the loading context when its constructor takes one. */
    public static Object construct(Class<?> modClass) throws ReflectiveOperationException {
        for (Constructor<?> c : modClass.getConstructors())
            if (c.getParameterCount() == 1 && c.getParameterTypes()[0] == FMLJavaModLoadingContext.class)
                return c.newInstance(FMLJavaModLoadingContext.get());
        return modClass.getConstructor().newInstance();
    }

    /** Registers each subscriber class on its bus (MOD: the mod bus, FORGE: the game bus) when its dists include this one. */
    public static void registerSubscribers(List<Class<?>> classes) {
        for (Class<?> c : classes) {
            Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
            if (sub == null || !Arrays.asList(sub.value()).contains(FMLEnvironment.dist)) continue;
            IEventBus bus = sub.bus() == Mod.EventBusSubscriber.Bus.MOD
                    ? FMLJavaModLoadingContext.get().getModEventBus() : MinecraftForge.EVENT_BUS;
            bus.register(c);
            LOGGER.debug("Registered {} on the {} bus", c.getName(), sub.bus());
        }
    }

    /**
     * Finds the classes under a package (on the class path next to {@code anchor}) whose class file
     * names {@link Mod.EventBusSubscriber}, sorted by name. Only those classes are loaded.
     */
    public static List<Class<?>> findSubscribers(Class<?> anchor, String packageName) throws IOException {
        Path root;
        try {
            root = Paths.get(anchor.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        Path dir = root.resolve(packageName.replace('.', '/'));
        List<Class<?>> found = new ArrayList<>();
        if (!Files.isDirectory(dir)) return found;
        List<Path> files;
        try (Stream<Path> walk = Files.walk(dir)) {
            files = walk.filter(p -> p.toString().endsWith(".class")).sorted().toList();
        }
        for (Path file : files) {
            byte[] bytes;
            try (InputStream in = Files.newInputStream(file)) {
                bytes = in.readAllBytes();
            }
            if (!contains(bytes, SUBSCRIBER)) continue;
            String rel = root.relativize(file).toString();
            String name = rel.substring(0, rel.length() - ".class".length()).replace('/', '.').replace('\\', '.');
            try {
                Class<?> c = Class.forName(name, false, anchor.getClassLoader());
                if (c.isAnnotationPresent(Mod.EventBusSubscriber.class)) found.add(c);
            } catch (ClassNotFoundException | LinkageError e) {
                LOGGER.warn("Could not load subscriber {}: {}", name, e.toString());
            }
        }
        return found;
    }

    private static boolean contains(byte[] hay, byte[] needle) {
        outer:
        for (int i = 0; i + needle.length <= hay.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return true;
        }
        return false;
    }
}
