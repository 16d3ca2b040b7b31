/*
 * Reads exec-format data with JaCoCo's ExecutionDataReader and copies each class record and
 * session record into the starter's own ExecutionDataStore and SessionInfoStore. Repeated calls to
 * load add to the same stores; a class id that is seen again replaces the earlier entry instead of
 * merging its probes.
 */
package com.callarel.jacoco.starter.core.tools;

import com.callarel.jacoco.starter.core.data.ExecutionData;
import com.callarel.jacoco.starter.core.data.ExecutionDataStore;
import com.callarel.jacoco.starter.core.data.SessionInfo;
import com.callarel.jacoco.starter.core.data.SessionInfoStore;

import java.io.IOException;
import java.io.InputStream;

import org.jacoco.core.data.ExecutionDataReader;

/**
 * Loads JaCoCo exec data, read by JaCoCo's reader, into the starter's stores.
 */
public class ExecFileLoader {

    private final ExecutionDataStore executionData = new ExecutionDataStore();

    private final SessionInfoStore sessionInfos = new SessionInfoStore();

    public void load(final InputStream stream) throws IOException {
        ExecutionDataReader reader = new ExecutionDataReader(stream);
        // The probe array from JaCoCo's record goes to the new ExecutionData unchanged, since its
        // constructor stores the reference it is given.
        reader.setExecutionDataVisitor(data -> executionData.put(
                new ExecutionData(data.getId(), data.getName(), data.getProbes())));
        reader.setSessionInfoVisitor(info -> sessionInfos.visitSessionInfo(
                new SessionInfo(info.getId(), info.getStartTimeStamp(), info.getDumpTimeStamp())));
        reader.read();
    }

    public ExecutionDataStore getExecutionDataStore() {
        return executionData;
    }

    public SessionInfoStore getSessionInfoStore() {
        return sessionInfos;
    }
}
