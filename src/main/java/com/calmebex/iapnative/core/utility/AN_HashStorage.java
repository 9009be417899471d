/*
 * Hands out ids 1, 2, 3 in call order and maps each to its object; both methods lock the class, so
 * ids stay unique across threads, and an unknown id gives null.
 */
package com.calmebex.iapnative.core.utility;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the objects that the game refers to by int id.
 */
public class AN_HashStorage {
    private static final Map<Integer, Object> storage = new HashMap<>();
    private static int nextId = 1;

    public static synchronized int add(Object object) {
        int id = nextId++;
        storage.put(id, object);
        return id;
    }

    public static synchronized Object get(int id) {
        return storage.get(id);
    }
}
