package com.callarel.jacoco.builder.rest.bean;

import javassist.bytecode.annotation.Annotation;

/**
 * An annotation read from bytecode: its type name and the Javassist annotation.
 */
public class BeanAnnotation {

    private String name;
    private Annotation annotation;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Annotation getAnnotation() {
        return annotation;
    }

    public void setAnnotation(Annotation annotation) {
        this.annotation = annotation;
    }
}
