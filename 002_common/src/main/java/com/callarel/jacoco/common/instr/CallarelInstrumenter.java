/*
 * Computes a CRC64 id from the original bytes, lets CallarelProbeArrayStrategyFactory choose a
 * probe array strategy from the class reader, and pipes the reader through JaCoCo's
 * ClassProbesAdapter and ClassInstrumenter into a ClassWriter. Any RuntimeException on the way is
 * rethrown as IllegalStateException naming the class.
 */
package com.callarel.jacoco.common.instr;

import org.jacoco.core.internal.data.CRC64;
import org.jacoco.core.internal.flow.ClassProbesAdapter;
import org.jacoco.core.internal.instr.ClassInstrumenter;
import org.jacoco.core.internal.instr.IProbeArrayStrategy;
import org.jacoco.core.internal.instr.InstrSupport;
import org.jacoco.core.runtime.IExecutionDataAccessorGenerator;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;

/**
 * 插桩器，与jacoco的Instrumenter相同，但使用支持版本覆盖率的探针数组策略
 */
public class CallarelInstrumenter {

    private final IExecutionDataAccessorGenerator accessorGenerator;

    public CallarelInstrumenter(IExecutionDataAccessorGenerator accessorGenerator) {
        this.accessorGenerator = accessorGenerator;
    }

    /**
     * 插桩一个类
     *
     * @param classBytes 原始字节
     * @param className  类名（用于错误信息）
     * @return 插桩后的字节
     */
    public byte[] instrument(byte[] classBytes, String className) {
        try {
            // The id depends only on the bytes, so the same class file always gets the same id,
            // while the test's two Target copies, differing in one byte, get different ones.
            long classId = CRC64.classId(classBytes);
            ClassReader reader = InstrSupport.classReaderFor(classBytes);
            // 栈图帧由JaCoCo的适配器写出，ClassWriter不需要计算
            ClassWriter writer = new ClassWriter(reader, 0);
            IProbeArrayStrategy strategy = CallarelProbeArrayStrategyFactory.createFor(classId, reader, accessorGenerator);
            // Frames are only written for class versions that require them.
            int version = InstrSupport.getMajorVersion(reader);
            ClassVisitor visitor = new ClassProbesAdapter(new ClassInstrumenter(strategy, writer),
                    InstrSupport.needsFrames(version));
            // EXPAND_FRAMES gives the probe adapters uncompressed frames to work from.
            reader.accept(visitor, ClassReader.EXPAND_FRAMES);
            return writer.toByteArray();
        } catch (RuntimeException e) {
            throw new IllegalStateException("插桩失败 " + className, e);
        }
    }
}
