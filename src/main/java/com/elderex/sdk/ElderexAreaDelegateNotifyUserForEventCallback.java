package com.elderex.sdk;

/**
 * The answer of a {@link ElderexDelayedCustomEventHandlingAreaDelegate}: true sends the event's
 * notification, false drops it and undoes the event's count.
 */
public interface ElderexAreaDelegateNotifyUserForEventCallback {

    void shouldNotifyUser(boolean notify);
}
