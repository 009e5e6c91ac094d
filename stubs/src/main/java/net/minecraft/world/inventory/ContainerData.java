// Stand-in for Minecraft's net.minecraft.world.inventory.ContainerData (host interface; not the real source).
package net.minecraft.world.inventory;

/** A row of int values a menu keeps in step between the server and the client copy. */
public interface ContainerData {
    /** get */
    int m_6413_(int index);
    /** set */
    void m_8050_(int index, int value);
    int size();
}
