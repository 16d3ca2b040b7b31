package com.callarel.jacoco.starter.core.data;

/**
 * A visitor for {@link SessionInfo}s.
 */
public interface ISessionInfoVisitor {

    /**
     * Visits a {@link SessionInfo}.
     *
     * @param info session information to visit
     */
    void visitSessionInfo(final SessionInfo info);

}
