/*
 * Lazily created singleton holding one RequestHeader per thread in a ThreadLocal; addRequest
 * replaces the calling thread's value and getCurrentRequest returns it, or null if that thread
 * never set one.
 */
package com.callarel.jacoco.starter.core.request;

public class RequestHeaderManager {

    private static RequestHeaderManager self;

    private ThreadLocal<RequestHeader> threadLocal = new ThreadLocal<RequestHeader>();

    private RequestHeaderManager() {}

    public static synchronized RequestHeaderManager getInstance() {
        if(self == null) {
            self = new RequestHeaderManager();
        }
        return self;
    }

    public void addRequest(RequestHeader requestHeader) {
        threadLocal.set(requestHeader);
    }

    public RequestHeader getCurrentRequest() {
        return threadLocal.get();
    }
}
