/*
 * Plain mutable bean with no logic; its property names are the keys the builder test reads back
 * from each endpoint in rest.json.
 */
package com.callarel.jacoco.builder.rest.bean;

import java.util.List;

/**
 * One endpoint as written to rest.json.
 */
public class RestBean {

    private String className;
    /**
     * Source line of the method; the test only checks that it is positive.
     */
    private int methodLine;
    private String methodName;
    /**
     * JVM method descriptor; DemoController.list gives
     * (Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;.
     */
    private String methodDesc;
    /**
     * Class path joined with the method path: /api plus users gives /api/users, and a method path
     * of / leaves /api.
     */
    private String url;
    /**
     * Header, name and request method lists hold annotation values as given, such as X-A=1,
     * listUsers and GET.
     */
    private List<String> headers;
    private List<String> names;
    private List<String> requestMethods;
    private List<RestParam> requestParams;
    /**
     * Body encoding the test expects: params for list, raw for create's request body, form-data
     * when a file part is present, and x-www-form-urlencoded for root's unannotated object.
     */
    private String requestType;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public int getMethodLine() {
        return methodLine;
    }

    public void setMethodLine(int methodLine) {
        this.methodLine = methodLine;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getMethodDesc() {
        return methodDesc;
    }

    public void setMethodDesc(String methodDesc) {
        this.methodDesc = methodDesc;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public List<String> getHeaders() {
        return headers;
    }

    public void setHeaders(List<String> headers) {
        this.headers = headers;
    }

    public List<String> getNames() {
        return names;
    }

    public void setNames(List<String> names) {
        this.names = names;
    }

    public List<String> getRequestMethods() {
        return requestMethods;
    }

    public void setRequestMethods(List<String> requestMethods) {
        this.requestMethods = requestMethods;
    }

    public List<RestParam> getRequestParams() {
        return requestParams;
    }

    public void setRequestParams(List<RestParam> requestParams) {
        this.requestParams = requestParams;
    }

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }
}
