package com.welneto.client;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;

/**
 * Asks Iris, when it is present, whether it is rendering its shadow pass. Without Iris the answer is
 * always false.
 */
public final class ShaderPassBridge {

    /**
     * Set before the lookup runs, so resolution is attempted once even when neither name is found.
     */
    private static boolean resolved;
    private static MethodHandle shadowPass;

    private ShaderPassBridge() {
    }

    /** True only while Iris renders its shadow pass. */
    public static boolean isShadowPass() {
        if (!resolved) {
            resolve();
        }
        // Read into a local so the null check and the call use the same handle.
        MethodHandle query = shadowPass;
        if (query == null) {
            return false;
        }
        try {
            // invokeExact needs a handle of exactly ()boolean, which the asType in resolve gives
            // it.
            return (boolean) query.invokeExact();
        } catch (final Throwable unavailable) {
            // VM errors and ThreadDeath propagate. Every other failure disables the query.
            if (unavailable instanceof VirtualMachineError fatal) {
                throw fatal;
            }
            if (unavailable instanceof ThreadDeath threadDeath) {
                throw threadDeath;
            }
            // Once the query fails, stop asking for the rest of the process.
            shadowPass = null;
            return false;
        }
    }

    private static void resolve() {
        resolved = true;
        for (final String name : new String[]{
                "net.irisshaders.iris.api.v0.IrisApi", // newer package
                "net.coderbot.iris.api.v0.IrisApi"     // older package
        }) {
            try {
                // false leaves the class uninitialised while probing for it.
                final Class<?> api = Class.forName(name, false, ShaderPassBridge.class.getClassLoader());
                final Method method = api.getMethod("isRenderingShadowPass");
                if (method.getReturnType() != boolean.class) {
                    continue; // not the expected API
                }
                // getInstance is static, so it has no receiver. Binding the instance leaves a
                // handle with no arguments.
                final Object instance = api.getMethod("getInstance").invoke(null);
                shadowPass = MethodHandles.publicLookup().unreflect(method).bindTo(instance)
                        .asType(MethodType.methodType(boolean.class));
                return;
            } catch (final ReflectiveOperationException | LinkageError | SecurityException e) {
                // try the next name
            }
        }
    }
}
