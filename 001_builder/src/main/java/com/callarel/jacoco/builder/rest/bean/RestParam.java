/*
 * One parameter node that nests through params, so an object or array parameter carries its
 * fields, and a field of its own type such as Node.parent appears as a further node.
 */
package com.callarel.jacoco.builder.rest.bean;

import java.util.List;

/**
 * One request parameter of an endpoint; object and array parameters list their fields in params.
 */
public class RestParam {

    /**
     * Empty for the request body parameter of the test's nodes endpoint.
     */
    private String name;
    /**
     * Type text as the test reads it, such as String, object, file array or Short.
     */
    private String type;
    private boolean required;
    private boolean body;
    private boolean file;
    private List<RestParam> params;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isBody() {
        return body;
    }

    public void setBody(boolean body) {
        this.body = body;
    }

    public boolean isFile() {
        return file;
    }

    public void setFile(boolean file) {
        this.file = file;
    }

    public List<RestParam> getParams() {
        return params;
    }

    public void setParams(List<RestParam> params) {
        this.params = params;
    }
}
