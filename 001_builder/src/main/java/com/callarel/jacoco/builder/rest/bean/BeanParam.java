/*
 * Mutable holder for one method parameter: its name, its Javassist CtClass type and its
 * annotations. DefaultRestFilter.getParams fills one per declared parameter, in declaration order.
 */
package com.callarel.jacoco.builder.rest.bean;

import java.util.List;

import javassist.CtClass;

public class BeanParam {

    /**
     * Name comes from the method's LocalVariableTable, so it is only filled when the class was
     * compiled with local variable debug info.
     */
    private String name;
    private CtClass type;
    /**
     * Annotations of this parameter as filled by getParams, with class-retention (invisible)
     * annotations before runtime-visible ones.
     */
    private List<BeanAnnotation> annotations;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public CtClass getType() {
        return type;
    }

    public void setType(CtClass type) {
        this.type = type;
    }

    public List<BeanAnnotation> getAnnotations() {
        return annotations;
    }

    public void setAnnotations(List<BeanAnnotation> annotations) {
        this.annotations = annotations;
    }

    @Override
    public String toString() {
        return "BeanParam{" +
                "name='" + name + '\'' +
                ", type=" + type +
                ", annotations=" + annotations +
                '}';
    }
}
