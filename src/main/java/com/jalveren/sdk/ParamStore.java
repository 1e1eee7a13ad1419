/*
 * Process-wide key-value map; every get and put locks the map, and a missing key and a key stored
 * as null both read back as null.
 */
package com.jalveren.sdk;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 模块间共享的参数表。
 */
public class ParamStore {

    private static final ParamStore instance = new ParamStore();

    private final Map<String, Object> params = Collections.synchronizedMap(new HashMap<String, Object>());

    private ParamStore() {
    }

    public static ParamStore getInstance() {
        return instance;
    }

    public Object get(String key) {
        return params.get(key);
    }

    public void put(String key, Object value) {
        params.put(key, value);
    }
}
