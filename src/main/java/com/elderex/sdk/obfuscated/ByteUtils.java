package com.elderex.sdk.obfuscated;

import java.util.zip.CRC32;

/**
 * Byte helpers for encoded beacon data.
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    /**
     * CRC-32 of the bytes.
     */
    public static int checksum(byte[] bytes) {
        CRC32 crc = new CRC32();
        crc.update(bytes, 0, bytes.length);
        return (int) crc.getValue();
    }
}
