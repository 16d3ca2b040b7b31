package com.callarel.jacoco.starter.core.data;

/**
 * Execution data of one class: its id, its VM name and its probes.
 */
public final class ExecutionData {

    private final long id;

    private final String name;

    private final boolean[] probes;

    public ExecutionData(final long id, final String name, final boolean[] probes) {
        this.id = id;
        this.name = name;
        this.probes = probes;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean[] getProbes() {
        return probes;
    }
}
