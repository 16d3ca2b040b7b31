/*
 * Execution-data accessor generator that can also be started with a RuntimeData store and shut
 * down.
 */
package com.callarel.jacoco.common.runtime;

import org.jacoco.core.runtime.IExecutionDataAccessorGenerator;

public interface IRuntime extends IExecutionDataAccessorGenerator {

    /**
     * 启动Runtime
     *
     * @param data 收集数据
     */
    void startup(RuntimeData data) throws Exception;

    /**
     * 关闭Runtime
     **/
    void shutdown();

}
