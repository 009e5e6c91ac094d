// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager (host interface; not the real source).
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

/** Finds resources by id: assets/<namespace>/<path> on the classpath. */
public interface ResourceManager {
    default Optional<Resource> getResource(ResourceLocation id) {
        String path = "assets/" + id.m_135827_() + "/" + id.m_135815_();
        return ResourceManager.class.getClassLoader().getResource(path) == null ? Optional.empty()
            : Optional.of(new Resource(() -> ResourceManager.class.getClassLoader().getResourceAsStream(path)));
    }

    /** open: the resource's bytes; FileNotFoundException when there is none. */
    default InputStream m_215595_(ResourceLocation id) throws IOException {
        Optional<Resource> r = getResource(id);
        if (r.isEmpty()) throw new FileNotFoundException(id.toString());
        return r.get().open();
    }

    /** openAsReader: the resource as UTF-8 text. */
    default BufferedReader m_215597_(ResourceLocation id) throws IOException {
        return new BufferedReader(new InputStreamReader(m_215595_(id), StandardCharsets.UTF_8));
    }
}
