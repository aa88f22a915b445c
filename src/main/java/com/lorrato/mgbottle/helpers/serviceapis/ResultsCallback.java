/*
 * Callback receiving a whole list of parsed results or the request error.
 */
package com.lorrato.mgbottle.helpers.serviceapis;

import com.lorrato.mgbottle.core.network.RequestError;

import java.util.List;

public interface ResultsCallback<T> {
    void onCompletion(List<T> list);
    void onFailure(RequestError err);
}
