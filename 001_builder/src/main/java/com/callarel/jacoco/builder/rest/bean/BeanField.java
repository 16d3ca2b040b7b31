package com.callarel.jacoco.builder.rest.bean;

import java.util.Objects;

import javassist.CtField;

/**
 * A declared field, identified by its id.
 */
public class BeanField {

    private String id;
    private CtField field;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public CtField getField() {
        return field;
    }

    public void setField(CtField field) {
        this.field = field;
    }

    /**
     * Equal when the ids are, so that List.contains drops duplicates.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof BeanField && Objects.equals(id, ((BeanField) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
