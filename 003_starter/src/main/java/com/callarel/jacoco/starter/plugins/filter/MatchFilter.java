/*
 * Two-stage class test: first by name string, then by javassist CtClass.
 */
package com.callarel.jacoco.starter.plugins.filter;

import javassist.CtClass;

public interface MatchFilter {
    boolean filter(String className);

    boolean filter(CtClass ctClass);
}
