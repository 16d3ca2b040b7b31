package com.callarel.jacoco.starter.core.data;

/**
 * A visitor for execution data.
 *
 */
public interface IExecutionDataVisitor {

    /**
     * Visits class execution data.
     *
     * @param data execution data
     */
    void visitClassExecution(final ExecutionData data);

}
