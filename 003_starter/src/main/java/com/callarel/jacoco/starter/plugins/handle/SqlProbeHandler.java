/*
 * Prints the first argument of a probed method call to standard output; the instance overload does
 * nothing.
 */
package com.callarel.jacoco.starter.plugins.handle;

import java.lang.reflect.Method;

public class SqlProbeHandler implements ProbeHandler {
    @Override
    public void handle(Object thisObj, Class<?> toClass) {
    }

    @Override
    public void handle(Method method, Object[] params) {
        System.out.println("我看到sql -> " + params[0]);
    }
}
