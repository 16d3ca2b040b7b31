/*
 * Adds nothing to its parent but a public constructor taking isInterface, so the caller decides
 * whether the static init call targets an interface.
 */
package com.callarel.jacoco.common.instr;

import org.jacoco.core.runtime.IExecutionDataAccessorGenerator;

/**
 * Java 11及以上类的探针数组策略：不使用只解析一次的动态常量，每次进入方法都重新获取数组
 */
public class CallarelCondyProbeArrayStrategy extends CallarelClassFieldProbeArrayStrategy {

    public CallarelCondyProbeArrayStrategy(String className, boolean isInterface, long classId,
                                           IExecutionDataAccessorGenerator accessorGenerator) {
        super(className, isInterface, classId, accessorGenerator);
    }
}
