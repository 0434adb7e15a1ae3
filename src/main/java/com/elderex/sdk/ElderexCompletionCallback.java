package com.elderex.sdk;

/**
 * Outcome of an SDK operation such as registering the user.
 */
public interface ElderexCompletionCallback {

    void onSuccess();

    void onError(String message);
}
