/*
 * Callback receiving a page of results plus the server's offset for the next page, or the error.
 */
package com.lorrato.mgbottle.helpers.serviceapis;

import com.lorrato.mgbottle.core.network.RequestError;

import java.util.List;

public interface ResultsOffsetCallback<T> {
    void onCompletion(List<T> list, String offset);
    void onFailure(RequestError err);
}
