// Stand-in for Minecraft's net.minecraft.world.InteractionResult (host class; not the real source).
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, CONSUME, CONSUME_PARTIAL, PASS, FAIL;

    /** True for the results that mean the action went through. */
    public boolean m_19077_() { return this == SUCCESS || this == CONSUME || this == CONSUME_PARTIAL; }

    /** SUCCESS on the client, CONSUME on the server. */
    public static InteractionResult m_19078_(boolean clientSide) { return clientSide ? SUCCESS : CONSUME; }
    public static InteractionResult sidedSuccess(boolean clientSide) { return m_19078_(clientSide); }
}
