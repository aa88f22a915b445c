package com.lorrato.mgbottle.core.network;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request parameters, kept as strings. A null value is left out of the request.
 */
public class RequestParams {
    final Map<String, String> values = new LinkedHashMap<>();

    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, String.valueOf(value));
        }
    }

    public void putAll(Map<String, Object> map) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }
}
