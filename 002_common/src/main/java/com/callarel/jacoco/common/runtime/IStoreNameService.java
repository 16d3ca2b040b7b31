package com.callarel.jacoco.common.runtime;

/**
 * 获取当前存储名称服务
 */
public interface IStoreNameService {

    /**
     * 获取当前存储名称
     * @return 当前存储名称
     */
    String getCurrentName();

}
