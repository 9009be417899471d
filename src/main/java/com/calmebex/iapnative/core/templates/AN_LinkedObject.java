/*
 * Registers an object in AN_HashStorage when constructed and serializes only the id it got, as
 * {"m_HashCode": id}.
 */
package com.calmebex.iapnative.core.templates;

import com.calmebex.iapnative.core.utility.AN_HashStorage;
import com.google.gson.Gson;

/**
 * An object kept in AN_HashStorage; the game holds its id.
 */
public class AN_LinkedObject {
    private final int m_HashCode;

    public AN_LinkedObject(Object object) {
        m_HashCode = AN_HashStorage.add(object);
    }

    public String toJson() {
        return new Gson().toJson(this);
    }
}
