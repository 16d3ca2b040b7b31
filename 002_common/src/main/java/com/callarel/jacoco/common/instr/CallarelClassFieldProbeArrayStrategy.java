/*
 * storeInstance puts an INVOKESTATIC of the added init method at each method's start and stores
 * the result in the given local, and addMembers writes that init method from the generator's
 * accessor code followed by ARETURN. Subclasses change only the isInterface flag used for the
 * call.
 */
package com.callarel.jacoco.common.instr;

import org.jacoco.core.internal.instr.IProbeArrayStrategy;
import org.jacoco.core.internal.instr.InstrSupport;
import org.jacoco.core.runtime.IExecutionDataAccessorGenerator;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * 类的探针数组策略：不缓存到字段，而是增加一个静态方法，每次进入方法都通过它向Runtime取数组，
 * 这样每次调用都记到当时的存储名称（版本）下
 */
public class CallarelClassFieldProbeArrayStrategy implements IProbeArrayStrategy {

    protected final String className;

    protected final long classId;

    /**
     * 是否为接口，决定调用方法时的指令标志
     */
    protected final boolean isInterface;

    protected final IExecutionDataAccessorGenerator accessorGenerator;

    /**
     * @param withFrames 生成的方法没有分支，不需要栈图帧
     */
    public CallarelClassFieldProbeArrayStrategy(String className, long classId, boolean withFrames,
                                                IExecutionDataAccessorGenerator accessorGenerator) {
        // The public constructor serves ordinary classes, so the call built here is never an
        // interface call.
        this(className, false, classId, accessorGenerator);
    }

    protected CallarelClassFieldProbeArrayStrategy(String className, boolean isInterface, long classId,
                                                   IExecutionDataAccessorGenerator accessorGenerator) {
        this.className = className;
        this.isInterface = isInterface;
        this.classId = classId;
        this.accessorGenerator = accessorGenerator;
    }

    @Override
    public int storeInstance(MethodVisitor mv, boolean clinit, int variable) {
        // The isInterface flag must match the owner's kind; an interface owner needs an interface
        // method reference or the JVM rejects the call.
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, className, InstrSupport.INITMETHOD_NAME,
                InstrSupport.INITMETHOD_DESC, isInterface);
        mv.visitVarInsn(Opcodes.ASTORE, variable);
        // Only the one array reference is on the stack, hence a maximum stack of 1.
        return 1;
    }

    @Override
    public void addMembers(ClassVisitor cv, int probeCount) {
        MethodVisitor mv = cv.visitMethod(InstrSupport.INITMETHOD_ACC, InstrSupport.INITMETHOD_NAME,
                InstrSupport.INITMETHOD_DESC, null, null);
        mv.visitCode();
        int size = accessorGenerator.generateDataAccessor(classId, className, probeCount, mv);
        mv.visitInsn(Opcodes.ARETURN);
        // maxLocals is 0 because the static method takes no arguments and keeps no locals; the
        // stack size is what the generator reported.
        mv.visitMaxs(size, 0);
        mv.visitEnd();
    }
}
