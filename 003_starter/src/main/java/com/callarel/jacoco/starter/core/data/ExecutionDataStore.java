package com.callarel.jacoco.starter.core.data;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * In-memory store of execution data, one entry per class id.
 */
public final class ExecutionDataStore {

    private final Map<Long, ExecutionData> entries = new LinkedHashMap<Long, ExecutionData>();

    /**
     * Adds the data; an entry with the same id is replaced.
     */
    public void put(final ExecutionData data) {
        entries.put(data.getId(), data);
    }

    public Collection<ExecutionData> getContents() {
        return entries.values();
    }

    public void accept(final IExecutionDataVisitor visitor) {
        for (final ExecutionData data : entries.values()) {
            visitor.visitClassExecution(data);
        }
    }
}
