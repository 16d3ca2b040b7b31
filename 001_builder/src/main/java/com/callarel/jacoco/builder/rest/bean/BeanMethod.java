package com.callarel.jacoco.builder.rest.bean;

import java.util.Objects;

import javassist.CtMethod;

/**
 * A declared method, identified by its id.
 */
public class BeanMethod {

    private String id;
    private CtMethod method;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public CtMethod getMethod() {
        return method;
    }

    public void setMethod(CtMethod method) {
        this.method = method;
    }

    /**
     * Equal when the ids are, so that List.contains drops duplicates.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof BeanMethod && Objects.equals(id, ((BeanMethod) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
