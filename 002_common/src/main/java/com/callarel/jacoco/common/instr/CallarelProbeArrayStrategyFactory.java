/*
 * Builds JaCoCo's probe array strategy for one class. When that strategy is one of four known
 * JaCoCo types, it swaps in the matching Callarel strategy built from the same class id, class
 * name and accessor generator. JaCoCo's own factory runs first, so its rules still decide the kind
 * of strategy. This class reads only the result's class name, the reader's version and access
 * flags, and, for two types, a private probe count. Any failure, reflection included, comes back
 * as an unchecked RuntimeException.
 */
package com.callarel.jacoco.common.instr;

import com.callarel.jacoco.common.utils.ClassUtil;

import java.lang.reflect.Field;

import org.jacoco.core.internal.instr.IProbeArrayStrategy;
import org.jacoco.core.internal.instr.InstrSupport;
import org.jacoco.core.internal.instr.ProbeArrayStrategyFactory;
import org.jacoco.core.runtime.IExecutionDataAccessorGenerator;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;

/**
 * 初始化{@link IProbeArrayStrategy}工厂，增加支持版本覆盖率的实现类
 */
public class CallarelProbeArrayStrategyFactory {

    /**
     * Replaces JaCoCo's chosen strategy with the matching Callarel version so that each class can
     * keep different versions. Strategies are matched by fully qualified class name, so any other
     * strategy is returned unchanged.
     */
    public static IProbeArrayStrategy createFor(long classId, final ClassReader reader, IExecutionDataAccessorGenerator accessorGenerator) {
        //得到父类型产生的对象
        try {
            // JaCoCo picks the strategy from the class version and access flags. It is built even
            // when it will be replaced, because the type name and the probe count are read from
            // it.
            IProbeArrayStrategy probeArrayStrategy = ProbeArrayStrategyFactory.createFor(classId, reader, accessorGenerator);
            //获取父类型策略对象的类名
            String name = probeArrayStrategy.getClass().getName();
            //得到目标class
            String clsName = reader.getClassName();
            //得到父策略类所在的包
            String packageName = ProbeArrayStrategyFactory.class.getPackage().getName();

            //重写类字段策略，增加支持每个类支持不同版本
            if ((packageName + ".ClassFieldProbeArrayStrategy").equals(name)) {
                //获取class主版本号，用于判断是否需要栈图帧
                int majorVersion = InstrSupport.getMajorVersion(reader);
                return new CallarelClassFieldProbeArrayStrategy(clsName, classId,
                        InstrSupport.needsFrames(majorVersion), accessorGenerator);
            }
            //重写接口策略类策略方法，增加支持每个类支持不同版本
            else if ((packageName + ".InterfaceFieldProbeArrayStrategy").equals(name)) {
                // probeCount is private in JaCoCo, so it is looked up through the class hierarchy
                // and opened before it is read.
                Field probeCount = ClassUtil.getField(probeArrayStrategy, "probeCount");
                probeCount.setAccessible(true);
                int count = probeCount.getInt(probeArrayStrategy);
                return new CallarelInterfaceFieldProbeArrayStrategy(clsName, classId, count, accessorGenerator);
            } else if ((packageName + ".CondyProbeArrayStrategy").equals(name)) {
                //重写Condy策略，增加支持每个类支持不同版本
                return new CallarelCondyProbeArrayStrategy(clsName, isInterfaceOrModule(reader), classId, accessorGenerator);
            } else if ((packageName + ".LocalProbeArrayStrategy").equals(name)) {
                Field probeCount = ClassUtil.getField(probeArrayStrategy, "probeCount");
                probeCount.setAccessible(true);
                int count = probeCount.getInt(probeArrayStrategy);
                return new CallarelLocalProbeArrayStrategy(clsName, classId, count, accessorGenerator);
            } else {
                return probeArrayStrategy;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * 判断当前类是否是接口或者模块
     *
     * @param reader 读取器
     * @return 是-true，否-false
     */
    private static boolean isInterfaceOrModule(ClassReader reader) {
        // Tests two flag bits at once: for example, access 0x0601 (public abstract interface)
        // ANDed with 0x8200 leaves 0x0200, so the result is true.
        return (reader.getAccess() & (Opcodes.ACC_INTERFACE | Opcodes.ACC_MODULE)) != 0;
    }

}
