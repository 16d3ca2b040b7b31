/*
 * Always reports the fixed name "default", whatever the caller's context.
 */
package com.callarel.jacoco.common.runtime;

/**
 * 获取当前存储名称服务实现，默认添加存储目录为默认
 */
public class StoreNameServiceImpl implements IStoreNameService {

    public static final String DEFAULT_NAME = "default";

    @Override
    public String getCurrentName() {
        return DEFAULT_NAME;
    }

}
