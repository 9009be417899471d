package com.calmebex.sisyphus;

import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

/**
 * Keyed by column name only, not by cursor. It is valid only while every cursor shares one column
 * layout. A -1 for a missing column is cached too.
 */
final class ColumnIndexCache {
    private Map<String, Integer> columnIndices = new HashMap<>();

    /**
     * Returns the index of the named column, looking it up on the cursor only the first time
     * and caching it by name.
     */
    public int getColumnIndex(final Cursor cursor, final String column) {
        if (!columnIndices.containsKey(column)) {
            columnIndices.put(column, cursor.getColumnIndex(column));
        }
        return columnIndices.get(column);
    }

    public void clear() {
        columnIndices.clear();
    }
}
