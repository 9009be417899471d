/*
 * Holds the product type and id list of a details query; a field absent from the JSON stays null.
 */
package com.calmebex.iapnative.billing;

import java.util.List;

/**
 * Read from the game's JSON.
 */
public class AN_SkuDetailsParams {
    private String m_Type;
    private List<String> m_SkusList;

    public String getType() {
        return m_Type;
    }

    public List<String> getSkusList() {
        return m_SkusList;
    }
}
