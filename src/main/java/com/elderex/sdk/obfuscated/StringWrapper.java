package com.elderex.sdk.obfuscated;

/**
 * Holds text read from the server, without surrounding white space.
 */
public final class StringWrapper {

    private final String value;

    public StringWrapper(String value) {
        this.value = value == null ? "" : value.trim();
    }

    @Override
    public String toString() {
        return value;
    }
}
