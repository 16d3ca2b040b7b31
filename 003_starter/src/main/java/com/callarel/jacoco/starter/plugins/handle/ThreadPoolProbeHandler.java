/*
 * Carries the submitting thread's request header into a task by replacing the Runnable in
 * params[0] with a wrapper.
 */
package com.callarel.jacoco.starter.plugins.handle;

import com.callarel.jacoco.starter.core.request.RequestHeader;
import com.callarel.jacoco.starter.core.request.RequestHeaderManager;

import java.lang.reflect.Method;

/**
 * @Description: 线程池探针处理器
 */
public class ThreadPoolProbeHandler implements ProbeHandler {

    @Override
    public void handle(Method method, Object[] params) {
        RequestHeaderManager requestHeaderManager = RequestHeaderManager.getInstance();
        // Read on the submitting thread; the lambda captures it, so the thread that runs the task
        // can register it.
        RequestHeader requestHeader = requestHeaderManager.getCurrentRequest();
        Runnable runnable = (Runnable) params[0];
        Runnable collectionRunnable = () -> {
            // Without a captured header, the running thread's existing entry is left as it is.
            if (requestHeader != null) {
                RequestHeaderManager.getInstance().addRequest(requestHeader);
            }
            runnable.run();
        };
        params[0] = collectionRunnable;
    }
}
