package com.elderex.sdk;

import java.util.Collection;
import java.util.Map;

/**
 * The user the SDK registers: an optional external id, tags the server targets messages by, and
 * free properties. Any of them may be null.
 */
public interface ElderexUser {

    String userId();

    Map<String, String> properties();

    Collection<String> tags();
}
