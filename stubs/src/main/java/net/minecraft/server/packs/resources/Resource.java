// Stand-in for Minecraft's net.minecraft.server.packs.resources.Resource (host class; not the real source).
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

/** One resource file, opened on demand. */
public class Resource {
    public interface Opener { InputStream open() throws IOException; }

    private final Opener opener;

    public Resource(Opener opener) { this.opener = opener; }

    public InputStream open() throws IOException { return opener.open(); }
}
