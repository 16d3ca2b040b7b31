/*
 * Method-call probe handler that takes no action.
 */
package com.callarel.jacoco.starter.plugins.handle;

import java.lang.reflect.Method;

public class ThreadProbeHandler implements ProbeHandler {

    @Override
    public void handle(Method method, Object[] params) {
    }
}
