package com.elderex.sdk;

/**
 * A beacon region: a proximity UUID, optionally restricted to one major and minor.
 */
public interface ElderexBeaconRegion extends ElderexArea {

    String proximityUUID();

    Integer major();

    Integer minor();
}
