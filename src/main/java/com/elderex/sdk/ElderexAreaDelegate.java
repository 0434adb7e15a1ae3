package com.elderex.sdk;

import com.elderex.sdk.implementation.ElderexEvent;

/**
 * Receives the events of an area manager: it may veto the notification of an event that passed
 * the rule checks, and it receives the custom actions the user taps on a notification.
 */
public interface ElderexAreaDelegate {

    /** Called on the main thread before notifying; false drops the notification and undoes its count. */
    boolean shouldNotifyUserForEvent(ElderexEvent event);

    /**
     * Called on the main thread, with the event's notification filled in, instead of the SDK's own
     * notification when automatic notification sending is off.
     */
    void notifyUserForEvent(ElderexEvent event);

    /** Called when the user taps a notification action that the rule names in its payload's "actions". */
    void notificationActionTriggeredForEvent(ElderexEvent event, String customAction);
}
