/*
 * Class file transformer that replaces a class's bytes with JaCoCo-instrumented ones from
 * JarResolver when the class passes the agent's filters. It first records the loader of each class
 * it sees with JacocoManager. It then resolves the name, skips the agent's own packages, and skips
 * any class that CommonUtil.filter rejects under the options' FilterContext. Apart from the case
 * of null bytes with no name, every path that does not instrument, failures included, returns the
 * original bytes.
 */
package com.callarel.jacoco.starter.runtime;

import com.callarel.bridge.tools.util.StrUtil;
import com.callarel.jacoco.common.entity.AgentOptions;
import com.callarel.jacoco.common.entity.FilterContext;
import com.callarel.jacoco.common.runtime.DefaultClassFileTransformer;
import com.callarel.jacoco.common.utils.CommonUtil;
import com.callarel.jacoco.starter.core.JacocoManager;
import com.callarel.jacoco.starter.core.JarResolver;

import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

import org.jacoco.core.internal.instr.InstrSupport;
import org.objectweb.asm.ClassReader;

/**
 * jacoco 覆盖率的字节转化
 */
public class CallarelCoverageTransformer extends DefaultClassFileTransformer {
    private final FilterContext filterContext;

    public CallarelCoverageTransformer(AgentOptions options) {
        this.filterContext = new FilterContext(options);
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain,
            byte[] classfileBuffer) throws IllegalClassFormatException {
        try {
            //记录classloader
            JacocoManager.getInstance().addClassLoader(loader);
            if (StrUtil.isBlank(className)) {
                // Without a name or bytes there is nothing to read, so null keeps the class as
                // loaded.
                if (classfileBuffer == null) return null;
                ClassReader reader = InstrSupport.classReaderFor(classfileBuffer);
                className = reader.getClassName();
            }
            if (StrUtil.isBlank(className)) {
                return classfileBuffer;
            }
            //过滤掉自己
            if (CommonUtil.isSelfPackage(className)) {
                return classfileBuffer;
            }
            //进行过滤
            if (!CommonUtil.filter(this.filterContext, className)) {
                return classfileBuffer;
            }
            //进行转换
            byte[] result = JarResolver.getJacoco(className);
            // A null result falls back to the original bytes.
            if (result != null) {
                return result;
            }
            return classfileBuffer;
        } catch (final Throwable ex) {
            return classfileBuffer;
        }
    }
}
