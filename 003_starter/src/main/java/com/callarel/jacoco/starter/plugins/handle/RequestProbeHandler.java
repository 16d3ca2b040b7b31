package com.callarel.jacoco.starter.plugins.handle;

import com.callarel.bridge.tools.util.StrUtil;
import com.callarel.jacoco.starter.core.JacocoManager;
import com.callarel.jacoco.starter.core.request.RequestHeader;
import com.callarel.jacoco.starter.core.request.RequestHeaderManager;
import com.callarel.jacoco.starter.core.request.RequestUtil;

import java.lang.reflect.Method;

public class RequestProbeHandler implements ProbeHandler {

    @Override
    public void handle(Method method, Object[] params) {
        RequestHeaderManager manager = RequestHeaderManager.getInstance();
        RequestHeader requestHeader = null;
        // Every call sets its thread's header from its own request, since pooled threads serve
        // many users. A blank value leaves the thread with none, and an empty params array throws
        // here.
        if (params[0] != null) {
            String value = RequestUtil.getHeader(params[0], JacocoManager.getInstance().getConfig().getHeaderName());
            if (StrUtil.isNotBlank(value)) {
                requestHeader = new RequestHeader();
                requestHeader.setValue(value);
            }
        }
        manager.addRequest(requestHeader);
    }
}
