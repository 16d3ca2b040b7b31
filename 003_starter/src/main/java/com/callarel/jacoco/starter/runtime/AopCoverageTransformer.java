/*
 * Class file transformer that hands each class's bytes and name to
 * InstrumentationClassHandler.transform. When the JVM supplies no name, it reads the name from the
 * bytes with ASM. Missing bytes, a name that still can't be found, or any exception all return
 * null, which the ClassFileTransformer contract treats as leaving the class unchanged.
 */
package com.callarel.jacoco.starter.runtime;

import com.callarel.bridge.tools.util.StrUtil;
import com.callarel.jacoco.common.runtime.DefaultClassFileTransformer;
import com.callarel.jacoco.starter.core.classes.InstrumentationClassHandler;

import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

import org.jacoco.core.internal.instr.InstrSupport;
import org.objectweb.asm.ClassReader;

public class AopCoverageTransformer extends DefaultClassFileTransformer {
    private InstrumentationClassHandler handler;

    public AopCoverageTransformer(InstrumentationClassHandler handler) {
        this.handler = handler;
    }

    @Override
    public byte[] transform(ClassLoader loader, String classname, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
        try {
            if (classfileBuffer == null) return null;
            if (StrUtil.isBlank(classname)) {
                // The reader gives the internal form, such as java/lang/Thread, which matches what
                // the JVM normally passes.
                ClassReader reader = InstrSupport.classReaderFor(classfileBuffer);
                classname = reader.getClassName();
            }
            if (StrUtil.isBlank(classname)) return null;
            return handler.transform(loader, classname, classfileBuffer);
        } catch (Exception e) {
            return null;
        }
    }
}
