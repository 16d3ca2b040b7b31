/*
 * Reads a request header by reflection, looking up getHeader(String) on the object's runtime
 * class, so no servlet type appears in this code. A null request, a null result or any thrown
 * error gives null.
 */
package com.callarel.jacoco.starter.core.request;

import com.callarel.bridge.tools.util.ReflectUtil;

import java.lang.reflect.Method;

public class RequestUtil {

    public static String getHeader(Object objectRequest, String header) {
        try {
            if (objectRequest == null) {
                return null;
            }
            Method methodGetHeader = ReflectUtil.getMethod(objectRequest.getClass(), "getHeader", String.class);
            Object result = ReflectUtil.invoke(objectRequest, methodGetHeader, header);
            if (result == null) {
                return null;
            }
            return result.toString();
        } catch (Throwable throwable) {
            return null;
        }
    }

}
