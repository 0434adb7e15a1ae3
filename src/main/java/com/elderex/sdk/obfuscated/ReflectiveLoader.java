package com.elderex.sdk.obfuscated;

/**
 * Loads the class whose instance brackets each API request (created before it is queued, "b"
 * after queuing, "e" once answered). A name that does not resolve gives the stand-in
 * {@link HiddenRequestStandIn}.
 */
public final class ReflectiveLoader {

    private ReflectiveLoader() {
    }

    public static Class<?> loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            return HiddenRequestStandIn.class;
        }
    }
}
