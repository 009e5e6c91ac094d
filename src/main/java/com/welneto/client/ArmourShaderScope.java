package com.welneto.client;

import java.util.Arrays;

/**
 * A small per-thread stack of flags telling whether the current model render owns the armour
 * cache. Nested model rendering pushes its own flag, and popping restores the outer one.
 */
public final class ArmourShaderScope {
    private static final ThreadLocal<State> STATE = ThreadLocal.withInitial(State::new);

    private ArmourShaderScope() {
    }

    public static void push(boolean owned) {
        State state = STATE.get();
        if (state.depth == state.stack.length) {
            // The stack doubles when full, going from 8 to 16 to 32.
            state.stack = Arrays.copyOf(state.stack, state.depth * 2);
        }
        state.stack[state.depth++] = owned;
    }

    public static void pop() {
        State state = STATE.get();
        // A pop on an empty stack does nothing, so depth never goes negative.
        if (state.depth > 0) state.depth--;
    }

    public static boolean active() {
        State state = STATE.get();
        // With nothing pushed, the scope is inactive.
        return state.depth > 0 && state.stack[state.depth - 1];
    }

    private static final class State {
        boolean[] stack = new boolean[8];
        int depth;
    }
}
