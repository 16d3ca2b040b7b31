/*
 * Returns the value of the RequestHeader bound to the calling thread, or null when the thread has
 * none.
 */
package com.callarel.jacoco.starter.core.request;

public class ServletRequestUtil {

    public static String getHeader() {
        RequestHeaderManager requestHeaderManager = RequestHeaderManager.getInstance();
        RequestHeader requestHeader = requestHeaderManager.getCurrentRequest();
        if (requestHeader == null) {
            return null;
        }
        return requestHeader.getValue();
    }

}
