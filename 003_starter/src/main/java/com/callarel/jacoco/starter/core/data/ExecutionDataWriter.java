/*
 * Adapts the starter's own session and execution data objects to JaCoCo's ExecutionDataWriter.
 * Each visit copies the fields into the matching JaCoCo type and passes it on, so the output is in
 * JaCoCo's exec format.
 */
package com.callarel.jacoco.starter.core.data;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes execution data and session infos in JaCoCo's exec format, through JaCoCo's own writer.
 */
public class ExecutionDataWriter implements ISessionInfoVisitor, IExecutionDataVisitor {

    private final org.jacoco.core.data.ExecutionDataWriter writer;

    public ExecutionDataWriter(final OutputStream output) throws IOException {
        // JaCoCo's writer writes the file header as soon as it is created, which is why the
        // constructor can throw IOException.
        writer = new org.jacoco.core.data.ExecutionDataWriter(output);
    }

    public void visitSessionInfo(final SessionInfo info) {
        writer.visitSessionInfo(new org.jacoco.core.data.SessionInfo(info.getId(),
                info.getStartTimeStamp(), info.getDumpTimeStamp()));
    }

    public void visitClassExecution(final ExecutionData data) {
        writer.visitClassExecution(new org.jacoco.core.data.ExecutionData(data.getId(), data.getName(),
                data.getProbes()));
    }
}
