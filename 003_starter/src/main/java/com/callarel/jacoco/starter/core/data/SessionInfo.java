/*
 * Immutable record of one session: an id, a start timestamp and a dump timestamp.
 */
package com.callarel.jacoco.starter.core.data;

/**
 * Data object describing a session, ordered by dump time.
 */
public class SessionInfo implements Comparable<SessionInfo> {

    private final String id;

    private final long start;

    private final long dump;

    public SessionInfo(final String id, final long start, final long dump) {
        this.id = id;
        this.start = start;
        this.dump = dump;
    }

    public String getId() {
        return id;
    }

    public long getStartTimeStamp() {
        return start;
    }

    public long getDumpTimeStamp() {
        return dump;
    }

    /**
     * Orders by dump time alone; two sessions with the same dump time compare as 0 whatever their
     * ids, so a sorted set would keep only one of them.
     */
    public int compareTo(final SessionInfo other) {
        return Long.compare(this.dump, other.dump);
    }
}
