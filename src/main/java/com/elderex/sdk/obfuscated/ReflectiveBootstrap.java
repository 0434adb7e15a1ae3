package com.elderex.sdk.obfuscated;

/**
 * Loads the SDK's logging and lifecycle classes by name. A name that does not resolve gives the
 * stand-in {@link HiddenBootstrapStandIn}, which has the members the call sites use.
 */
public final class ReflectiveBootstrap {

    private ReflectiveBootstrap() {
    }

    public static Class<?> loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            return HiddenBootstrapStandIn.class;
        }
    }

    /**
     * Same as {@link #loadClass(String)}; the helper package calls it by this name.
     */
    public static Class<?> classForName(String name) {
        return loadClass(name);
    }
}
