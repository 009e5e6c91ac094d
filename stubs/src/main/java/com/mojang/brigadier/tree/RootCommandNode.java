// Stand-in for Brigadier's com.mojang.brigadier.tree.RootCommandNode (library class; not the real source).
package com.mojang.brigadier.tree;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() { super(null, s -> true); }

    @Override public String getName() { return ""; }
}
