/*
 * Passes isInterface true to its parent, so every entry call to the added static method is an
 * interface method call, as an interface owner requires.
 */
package com.callarel.jacoco.common.instr;

import org.jacoco.core.runtime.IExecutionDataAccessorGenerator;

/**
 * Java 8接口（含默认方法）的探针数组策略，每次进入方法都重新获取数组
 */
public class CallarelInterfaceFieldProbeArrayStrategy extends CallarelClassFieldProbeArrayStrategy {

    /**
     * @param probeCount 探针数由addMembers传入，这里不需要
     */
    public CallarelInterfaceFieldProbeArrayStrategy(String className, long classId, int probeCount,
                                                    IExecutionDataAccessorGenerator accessorGenerator) {
        super(className, true, classId, accessorGenerator);
    }
}
