// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack (host class; not the real source).
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import java.util.function.Supplier;

/** Who runs a command: an entity (a player) or the console, where, with which permission level. */
public class CommandSourceStack {
    private final Entity entity;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permission;
    private final MinecraftServer server;

    public CommandSourceStack(Entity entity, Vec3 position, ServerLevel level, int permission, MinecraftServer server) {
        this.entity = entity;
        this.position = position;
        this.level = level;
        this.permission = permission;
        this.server = server;
    }

    public boolean m_6761_(int level) { return permission >= level; }
    public ServerLevel m_81372_() { return level; }
    public MinecraftServer m_81377_() { return server; }
    public Vec3 m_81371_() { return position; }

    /** getPlayerOrException. */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /** sendSuccess: the message goes to the player's chat, or to the console as a chat line. */
    public void m_288197_(Supplier<Component> message, boolean broadcast) { tell(message.get()); }
    /** sendFailure: the same, in red. */
    public void m_81352_(Component message) {
        tell(message.m_6881_().m_130940_(net.minecraft.ChatFormatting.RED));
    }

    private void tell(Component c) {
        if (entity instanceof ServerPlayer p) p.m_213846_(c);
        else System.out.println("[chat] " + c.getString());
    }
}
