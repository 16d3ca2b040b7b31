/*
 * Returning null from transform tells the instrumentation API to keep the class bytes unchanged;
 * createSystemClass subclasses it and overrides transform for UnknownError alone.
 */
package com.callarel.jacoco.common.runtime;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

/**
 * 类转换器基类，默认不修改类
 */
public class DefaultClassFileTransformer implements ClassFileTransformer {

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
        return null;
    }
}
