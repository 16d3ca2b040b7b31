/*
 * Emits the accessor code inline wherever a method needs the array and adds no member to the
 * class, so the probe count must be fixed when the strategy is built rather than arriving with
 * addMembers.
 */
package com.callarel.jacoco.common.instr;

import org.jacoco.core.internal.instr.IProbeArrayStrategy;
import org.jacoco.core.runtime.IExecutionDataAccessorGenerator;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * 只有静态初始化的旧接口的探针数组策略：在方法内直接内联获取数组的代码
 */
public class CallarelLocalProbeArrayStrategy implements IProbeArrayStrategy {

    private final String className;

    private final long classId;

    private final int probeCount;

    private final IExecutionDataAccessorGenerator accessorGenerator;

    public CallarelLocalProbeArrayStrategy(String className, long classId, int probeCount,
                                           IExecutionDataAccessorGenerator accessorGenerator) {
        this.className = className;
        this.classId = classId;
        this.probeCount = probeCount;
        this.accessorGenerator = accessorGenerator;
    }

    @Override
    public int storeInstance(MethodVisitor mv, boolean clinit, int variable) {
        // The generator's stack need is returned so the method's maximum stack covers the inlined
        // code.
        int maxStack = accessorGenerator.generateDataAccessor(classId, className, probeCount, mv);
        mv.visitVarInsn(Opcodes.ASTORE, variable);
        return maxStack;
    }

    /**
     * The probeCount given here is not used; the one from the constructor is.
     */
    @Override
    public void addMembers(ClassVisitor cv, int probeCount) {
        // 不需要增加成员
    }
}
