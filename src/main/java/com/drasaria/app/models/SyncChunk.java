package com.drasaria.app.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Groups one table's rows into a single JSON array, together with their sync ids.
 */
public class SyncChunk {
    public final String   tableName;
    public final JSONArray records;
    public final List<Long> syncIds;   // sync ids of the rows in this chunk

    /**
     * The fields are final, but the array and list are mutable; callers fill records and syncIds
     * themselves.
     */
    public SyncChunk(String tableName) {
        this.tableName = tableName;
        this.records   = new JSONArray();
        this.syncIds   = new ArrayList<>();
    }

    /**
     * Counts syncIds, not records, so both must be appended in step for size() to match the JSON
     * payload.
     */
    public int size() { return syncIds.size(); }
    public boolean isEmpty() { return syncIds.isEmpty(); }
}
