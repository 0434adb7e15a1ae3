package com.elderex.sdk;

import com.elderex.sdk.implementation.ElderexEvent;

/**
 * A delegate that answers later: the rule waits for the callback instead of the return value.
 */
public interface ElderexDelayedCustomEventHandlingAreaDelegate extends ElderexAreaDelegate {

    void shouldNotifyUserForEvent(ElderexEvent event, ElderexAreaDelegateNotifyUserForEventCallback callback);
}
