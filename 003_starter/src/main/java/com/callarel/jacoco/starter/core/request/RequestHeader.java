/*
 * Mutable holder for a single header value of the current request.
 */
package com.callarel.jacoco.starter.core.request;

/**
 * 当前请求的请求头值
 */
public class RequestHeader {

    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
