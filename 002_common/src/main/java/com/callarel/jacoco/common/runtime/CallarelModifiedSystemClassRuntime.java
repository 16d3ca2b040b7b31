/*
 * Binds JaCoCo's ModifiedSystemClassRuntime to the $callarelAccess field of a given class: startup
 * lets the parent publish the RuntimeData in that field, shutdown sets the field back to null, and
 * createSystemClass adds the field to UnknownError while it first loads. Generated accessor code
 * reads the field, so the class passed to the constructor must declare it by the time instrumented
 * code runs.
 */
package com.callarel.jacoco.common.runtime;

import com.callarel.jacoco.common.entity.ModifiedSystemClassContainer;

import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.jacoco.core.runtime.ModifiedSystemClassRuntime;

/**
 * 以java.lang.UnknownError上新增的公共静态字段作为数据入口的Runtime，任何类加载器（包括启动类加载器）
 * 加载的插桩类都能访问。构建器与探针必须使用同一个类名和字段名。
 */
public class CallarelModifiedSystemClassRuntime extends ModifiedSystemClassRuntime implements IRuntime {

    /**
     * 被修改的系统类
     */
    public static final String SYSTEM_CLASS_NAME = "java.lang.UnknownError";

    /**
     * 插桩代码读取的数据字段
     */
    public static final String ACCESS_FIELD_NAME = "$callarelAccess";

    private final Class<?> systemClass;

    /**
     * @param systemClass 带有数据字段的系统类（构建器只用其类名生成代码）
     */
    public CallarelModifiedSystemClassRuntime(Class<?> systemClass) {
        super(systemClass, ACCESS_FIELD_NAME);
        this.systemClass = systemClass;
    }

    @Override
    public void startup(RuntimeData data) throws Exception {
        super.startup(data);
    }

    /**
     * 清空数据字段
     */
    @Override
    public void shutdown() {
        try {
            // The field is static, so the receiver is null; afterwards the field no longer refers
            // to the RuntimeData.
            systemClass.getField(ACCESS_FIELD_NAME).set(null, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 在java.lang.UnknownError首次加载时加入数据字段与探针字段
     *
     * @param inst      instrumentation
     * @param probeName 探针字段名
     * @return 修改后的类及其字节
     */
    public static ModifiedSystemClassContainer createSystemClass(Instrumentation inst, String probeName) throws Exception {
        ModifiedSystemClassContainer container = new ModifiedSystemClassContainer();
        String internalName = SYSTEM_CLASS_NAME.replace('.', '/');
        DefaultClassFileTransformer transformer = new DefaultClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                                    ProtectionDomain protectionDomain, byte[] classfileBuffer) {
                if (!internalName.equals(className)) {
                    return null;
                }
                // The two instrument calls each add one public static field, first the data field
                // and then probeName, and the container keeps the resulting bytes.
                container.setClassBody(instrument(instrument(classfileBuffer, ACCESS_FIELD_NAME), probeName));
                return container.getClassBody();
            }
        };
        // The transformer is only registered around Class.forName, so only this load of
        // UnknownError passes through it.
        inst.addTransformer(transformer);
        Class<?> systemClass = Class.forName(SYSTEM_CLASS_NAME);
        inst.removeTransformer(transformer);
        try {
            // If UnknownError was loaded before the transformer was added, no transform ran and
            // the field is missing; that case ends here.
            systemClass.getField(ACCESS_FIELD_NAME);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(SYSTEM_CLASS_NAME + "已加载，无法增加字段", e);
        }
        container.setModifiedSystemClass(systemClass);
        container.setProbe(ACCESS_FIELD_NAME);
        return container;
    }
}
