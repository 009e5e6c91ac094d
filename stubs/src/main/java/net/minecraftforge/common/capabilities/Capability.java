// Stand-in for Forge's net.minecraftforge.common.capabilities.Capability (host class; not the real source).
package net.minecraftforge.common.capabilities;

/** A token naming a kind of data an object may carry; looked up with getCapability. */
public class Capability<T> {
    private final String name;

    public Capability(String name) { this.name = name; }

    @Override
    public String toString() { return "Capability[" + name + "]"; }
}
