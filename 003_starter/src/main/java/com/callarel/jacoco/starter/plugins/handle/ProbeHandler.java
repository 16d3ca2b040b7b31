/*
 * Callbacks for injected probes: one for an instance with its class, one for a method call, one
 * for a constructor call. Each default does nothing, so implementations override only what they
 * use.
 */
package com.callarel.jacoco.starter.plugins.handle;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * @Description: 探针处理器
 */
public interface ProbeHandler {

    default void handle(Object thisObj, Class<?> toClass) throws Exception {
    }

    default void handle(Method method, Object[] params) throws Exception {
    }

    default void handle(Constructor<?> constructor, Object[] params) throws Exception {
    }

}
