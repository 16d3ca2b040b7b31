/*
 * Base for plugins that rewrite selected classes with Javassist so that chosen methods or
 * constructors call into the probe. A subclass supplies a MatchFilter, a ProbeHandler and
 * handleCtClass; transform(CtClass) runs handleCtClass and returns the new bytecode. At init the
 * plugin is added to the InstrumentationClassHandler; with firstLoad set in its AopInstrumentation
 * annotation, accept installs a temporary ClassFileTransformer and runs loadClasses, and if that
 * rewrites a matching class the plugin is taken back out of the handler. Inserted code is
 * generated as Javassist source by create, which packs the call data into an array and hands it to
 * the probe field.
 */
package com.callarel.jacoco.starter.plugins;

import com.callarel.bridge.tools.collection.CollUtil;
import com.callarel.jacoco.common.runtime.DefaultClassFileTransformer;
import com.callarel.jacoco.starter.core.CallarelProbe;
import com.callarel.jacoco.starter.core.annont.AopInstrumentation;
import com.callarel.jacoco.starter.core.classes.InstrumentationClassHandler;
import com.callarel.jacoco.starter.plugins.filter.MatchFilter;
import com.callarel.jacoco.starter.plugins.handle.ProbeHandler;

import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;

import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtMethod;
import javassist.Modifier;
import javassist.bytecode.AccessFlag;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.LocalVariableAttribute;
import javassist.bytecode.MethodInfo;

public abstract class BasicInstrumentation {

    /**
     * Reads AopInstrumentation from the concrete class, so every subclass must carry it; getType
     * reads its value the same way.
     */
    public void init(Instrumentation inst, InstrumentationClassHandler instrumentationClassHandler) {
        AopInstrumentation aopInstrumentation = getClass().getAnnotation(AopInstrumentation.class);
        init(inst, instrumentationClassHandler, aopInstrumentation.firstLoad());
    }

    private void init(Instrumentation inst, InstrumentationClassHandler instrumentationClassHandler
            , boolean firstLoad) {
        instrumentationClassHandler.addInstrumentation(this);
        // The plugin is added before the check, so its probe handler is registered in both cases;
        // when loadClasses already caused a matching class to be rewritten, the plugin is removed
        // from the handler's list and is not applied by it again, otherwise it stays there for
        // when the class loads later.
        if (firstLoad && accept(inst, getMatchFilter())) {
            instrumentationClassHandler.removeInstrumentation(this);
        }
    }

    /**
     * 处理class信息
     */
    protected abstract void handleCtClass(CtClass ctClass) throws Exception;

    /**
     * 获取探针处理器
     */
    public abstract ProbeHandler getProbeHandler();

    /**
     * 获取过滤
     */
    public abstract MatchFilter getMatchFilter();

    /**
     * 转换为字节代码
     */
    public byte[] transform(CtClass ctClass) {
        // detach drops the class from its pool after the bytes are taken. Any failure in
        // handleCtClass or toBytecode yields null, which both callers treat as leaving the class
        // unchanged.
        try {
            handleCtClass(ctClass);
            byte[] bs = ctClass.toBytecode();
            ctClass.detach();
            return bs;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * transform
     *
     * @param loader          类加载器
     * @param className       类名称
     * @param classfileBuffer 类字节
     * @param matchFilter     过滤
     * @return modify hook
     */
    private byte[] transform(ClassLoader loader, String className, byte[] classfileBuffer, MatchFilter matchFilter) {
        // Same two-stage filter as the handler: name first, then the parsed class; no filter accepts
        // every class. Any exception yields null.
        try {
            if (matchFilter != null && !matchFilter.filter(className)) {
                return null;
            }
            CtClass ctClass = InstrumentationClassHandler.buildClass(loader, classfileBuffer);
            if (matchFilter != null && !matchFilter.filter(ctClass)) {
                return null;
            }
            return transform(ctClass);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 初始化插件
     */
    protected void loadClasses() throws Exception {

    }

    /**
     * Written by the temporary transformer in accept, possibly on whichever thread loads the
     * class, and read once loadClasses returns; reset to false at the start of each accept.
     */
    private boolean acceptResult;

    /**
     * 有效性验证
     *
     * @param inst        {@link Instrumentation}
     * @param matchFilter {@link MatchFilter}
     * @return <ul>
     * <li>true: 有效插件</li>
     * <li>false: 无效插件</li>
     * </ul>
     */
    protected boolean accept(Instrumentation inst, MatchFilter matchFilter) {
        DefaultClassFileTransformer classFileTransformer = null;

        try {
            acceptResult = false;
            // 验证插件是否有效
            classFileTransformer = new DefaultClassFileTransformer() {
                @Override
                public byte[] transform(ClassLoader loader,
                                        String className,
                                        Class<?> classBeingRedefined,
                                        ProtectionDomain protectionDomain,
                                        byte[] classfileBuffer) throws IllegalClassFormatException {
                    // A null buffer returns null, meaning no change to the JVM. When this plugin
                    // rejects or fails the class, the original bytes are returned and acceptResult
                    // is left alone; only a rewritten class sets it.
                    if (classfileBuffer != null) {
                        byte[] buffer = BasicInstrumentation.this.transform(loader, className, classfileBuffer, matchFilter);
                        if (buffer == null) {
                            return classfileBuffer;
                        } else {
                            BasicInstrumentation.this.acceptResult = true;
                            return buffer;
                        }
                    }

                    return null;
                }
            };

            // 添加class-file转换器
            inst.addTransformer(classFileTransformer);

            // 初始化
            try {
                // This is where a subclass forces its target class to load while the transformer
                // is installed; the base version does nothing, so acceptResult then stays false
                // unless other code loads a matching class in that window.
                loadClasses();
            } catch (Exception e) {
                return false;
            }

            // 通过初始化之后，查看是否已经加载插件需要类
            // 并且是否已经加载
            return acceptResult;
        } catch (Exception e) {
            // Errors from installing the transformer are rethrown unchecked, while failures inside
            // loadClasses only give false.
            throw new RuntimeException(e);
        } finally {
            // The transformer is removed on every exit, including the early false return, so it
            // only sees classes loaded during this check.
            if (classFileTransformer != null) {
                // 移除类转换器
                inst.removeTransformer(classFileTransformer);
            }
        }
    }

    /**
     * 插入位置：最前面
     *
     * @param ctConstructor ctConstructor
     */
    protected void constructorBeforeInsert(CtConstructor ctConstructor) throws Exception {
        // The short forms pass no parameter names, so arguments are reported to the probe but
        // never reassigned.
        constructorBeforeInsert(ctConstructor, false);
    }

    /**
     * 插入位置：最前面
     *
     * @param ctConstructor ctConstructor
     * @param includeParams includeParams
     */
    protected void constructorBeforeInsert(CtConstructor ctConstructor, boolean includeParams) throws Exception {
        ctConstructor.insertBefore(createBody(ctConstructor, includeParams));
    }

    /**
     * 插入位置：最后面
     *
     * @param ctConstructor ctConstructor
     */
    protected void constructorAfterInsert(CtConstructor ctConstructor) throws Exception {
        ctConstructor.insertAfter(createBody(ctConstructor, false));
    }

    /**
     * 插入位置：最前面
     *
     * @param ctMethod ctMethod
     */
    protected void methodBeforeInsert(CtMethod ctMethod) throws Exception {
        methodBeforeInsert(ctMethod, false);
    }

    /**
     * 插入位置：最前面
     *
     * @param ctMethod ctMethod
     * @param includeParams includeParams
     */
    protected void methodBeforeInsert(CtMethod ctMethod, boolean includeParams) throws Exception {
        ctMethod.insertBefore(createBody(ctMethod, includeParams));
    }

    /**
     * 插入位置：最后面
     *
     * @param ctMethod ctMethod
     */
    protected void methodAfterInsert(CtMethod ctMethod) throws Exception {
        ctMethod.insertAfter(createBody(ctMethod, false));
    }

    /**
     * 创建处理Body
     *
     * @param ctConstructor ctConstructor
     * @param includeParams includeParams
     * @return body content
     */
    private String createBody(CtConstructor ctConstructor, boolean includeParams) {
        // Constructors pass a null method name, which create turns into an empty string literal.
        return create(Modifier.isStatic(ctConstructor
                .getModifiers()), "constructor", ctConstructor
                .getDeclaringClass().getName(), null, ctConstructor
                .getSignature(), includeParams ? getParamNames(ctConstructor) : new ArrayList<String>());
    }

    /**
     * 创建处理Body
     *
     * @param ctMethod ctMethod
     * @param includeParams includeParams
     * @return body content
     */
    private String createBody(CtMethod ctMethod, boolean includeParams) {
        return create(Modifier.isStatic(ctMethod
                .getModifiers()), "method", ctMethod
                .getDeclaringClass().getName(), ctMethod.getName(), ctMethod
                .getSignature(), includeParams ? getParamNames(ctMethod) : new ArrayList<String>());
    }

    /**
     * Produces a Java string literal for the generated source.
     */
    private String getStringParam(String param) {
        return "\"" + param + "\"";
    }

    /**
     * 创建处理Body
     *
     * @param isStatic     isStatic
     * @param type         type
     * @param className    className
     * @param methodName   methodName
     * @param methodDesc   methodDesc
     * @param paramNames   paramNames
     * @return body content
     */
    private String create(boolean isStatic,
                          String type,
                          String className,
                          String methodName,
                          String methodDesc,
                          List<String> paramNames) {

        if (methodName == null) {
            methodName = "";
        }
        // Array handed to the probe: {type, static flag as a string, owner, argument array, method
        // name, descriptor}. The owner is the class name for static members and $0 (this)
        // otherwise. For example, instance method foo(int) gives {"method", "false", $0,
        // __callarel__data, "foo", "(I)V"}.
        String dataArgs = "new Object[] {%s, %s, %s, __callarel__data, %s, %s}";
        if (isStatic) {
            dataArgs = String.format(dataArgs,
                    getStringParam(type),
                    getStringParam("true"),
                    getStringParam(className),
                    getStringParam(methodName),
                    getStringParam(methodDesc));
        } else {
            dataArgs = String.format(dataArgs,
                    getStringParam(type),
                    getStringParam("false"),
                    "$0",
                    getStringParam(methodName),
                    getStringParam(methodDesc));
        }

        // The generated statement copies $args into __callarel__data and, if the probe field is
        // set, calls equals on it with {plugin type, data array}; the field is typed Object, so
        // equals serves as the call into the probe. For the sql plugin the outer array starts with
        // "sql".
        StringBuilder content = new StringBuilder(String.format("Object[] __callarel__data = $args; if (%s != null) { %s.equals(new Object[] {%s,  %s});}",
                probeName,
                probeName,
                getStringParam(getType()),
                dataArgs));

        // 参数绑定
        if (CollUtil.isNotEmpty(paramNames)) {
            // After the probe call each named parameter is reassigned from its slot, so values the
            // probe writes into the array replace the arguments; names [sql] append
            // sql=__callarel__data[0];. An empty list appends nothing.
            for (int i = 0; i < paramNames.size(); i++) {
                content.append(paramNames.get(i)).append("=__callarel__data[")
                        .append(i).append("];");
            }
        }

        return content.toString();
    }

    /**
     * 获取方法或者构造函数的参数名称
     */
    protected List<String> getParamNames(CtBehavior ctBehavior) {
        // Names come from the LocalVariableTable; for an instance member slot 0 holds this, so
        // entry i+1 is taken. If the table is absent or anything else fails, the names gathered so
        // far are returned, possibly none.
        List<String> paramNames = new ArrayList<String>();
        try {
            MethodInfo methodInfo = ctBehavior.getMethodInfo();
            CodeAttribute codeAttribute = methodInfo.getCodeAttribute();
            LocalVariableAttribute attr = (LocalVariableAttribute) codeAttribute.getAttribute(LocalVariableAttribute.tag);
            boolean isStatic = (methodInfo.getAccessFlags() & AccessFlag.STATIC) != 0;

            final int parameterSize = ctBehavior.getParameterTypes().length;
            for (int i = 0; i < parameterSize; i++) {
                paramNames.add(attr.variableNameByIndex(i + (isStatic ? 0 : 1)));
            }
            return paramNames;
        } catch (Exception e) {
            return paramNames;
        }
    }

    /**
     * The annotation value is the plugin type written first into every probe call and also
     * returned by toString.
     */
    public String getType() {
        AopInstrumentation annotation = this.getClass().getAnnotation(AopInstrumentation.class);
        return annotation.value();
    }

    @Override
    public String toString() {
        return getType();
    }

    /**
     * Source-level reference, in Javassist's Class#member form, to the static field named
     * CallarelProbe.probeName that buildClass adds to the holder class; create uses it for both
     * the null check and the equals target.
     */
    protected static String probeName = "UnknownError#" + CallarelProbe.probeName;

}
