/*
 * Callback receiving one parsed result or the request error.
 */
package com.lorrato.mgbottle.helpers.serviceapis;

import com.lorrato.mgbottle.core.network.RequestError;

public interface ResultCallback<T> {
    void onCompletion(T result);
    void onFailure(RequestError err);
}
