package com.callarel.jacoco.starter.core.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Container for {@link SessionInfo}s.
 */
public class SessionInfoStore implements ISessionInfoVisitor {

    private final List<SessionInfo> infos;

    /**
     * Creates a new store.
     */
    public SessionInfoStore() {
        infos = new ArrayList<SessionInfo>();
    }

    /**
     * Returns whether this store contains any infos.
     *
     * @return <code>true</code> if this store is empty
     */
    public boolean isEmpty() {
        return infos.isEmpty();
    }

    /**
     * Returns a collection of infos currently contained in this store.
     * The collection is sorted.
     *
     * @return current infos
     */
    public List<SessionInfo> getInfos() {
        // Sorts a copy, so the stored insertion order is kept and callers cannot modify the store.
        final List<SessionInfo> result = new ArrayList<SessionInfo>(infos);
        Collections.sort(result);
        return result;
    }

    /**
     * Returns a single info merging all contained sessions.
     *
     * @param id ID to be assigned to the merged info
     * @return merged information
     */
    public SessionInfo getMerged(final String id) {
        // An empty store yields a merged info with both timestamps 0.
        if (infos.isEmpty()) {
            return new SessionInfo(id, 0, 0);
        }
        // Takes the earliest start and the latest dump. For example, sessions (10, 20) and (5, 15)
        // merge to (5, 20).
        long start = Long.MAX_VALUE;
        long dump = Long.MIN_VALUE;
        for (SessionInfo i : infos) {
            start = Math.min(start, i.getStartTimeStamp());
            dump = Math.max(dump, i.getDumpTimeStamp());
        }
        return new SessionInfo(id, start, dump);
    }

    /**
     * Replays the content of this store to another visitor.
     *
     * @param visitor visitor to be notified of session infos in this store
     */
    public void accept(final ISessionInfoVisitor visitor) {
        // Replays in sorted order, not insertion order.
        for (final SessionInfo info : getInfos()) {
            visitor.visitSessionInfo(info);
        }
    }

    //--- ISessionInfoVisitor ---

    public void visitSessionInfo(final SessionInfo info) {
        // No duplicate check; adding the same info twice stores it twice.
        infos.add(info);
    }
}
