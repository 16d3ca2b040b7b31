/*
 * Matches a class by name alone, after trimming and turning slashes into dots; the CtClass stage
 * accepts every class.
 */
package com.callarel.jacoco.starter.plugins.filter;

import javassist.CtClass;

/**
 * @Description: 名称过滤器
 */
public class NameFilter implements MatchFilter {
    private String className;

    public NameFilter(String className) {
        this.className = className;
    }

    @Override
    public boolean filter(String name) {
        if (name == null) return false;
        // For example, " java/lang/Thread " equals java.lang.Thread.
        return className.trim().replace("/", ".").equals(name.trim().replace("/", "."));
    }

    @Override
    public boolean filter(CtClass ctClass) {
        return true;
    }
}
