package com.callarel.jacoco.common.utils;

import com.callarel.bridge.tools.util.ArrayUtil;
import com.callarel.jacoco.common.Constants;
import com.callarel.jacoco.common.entity.FilterContext;

import java.security.CodeSource;
import java.security.ProtectionDomain;

import org.jacoco.core.runtime.WildcardMatcher;

/**
 * 通用工具
 */
public class CommonUtil {

    public static String AGENT_PREFIX;

    static {
        // Drops the last package segment, e.g. com.callarel.jacoco.common becomes com.callarel.jacoco,
        // so the whole agent package tree is excluded by filter.
        String name = Constants.class.getPackage().getName();
        String[] split = name.split("\\.");
        AGENT_PREFIX = ArrayUtil.join(ArrayUtil.sub(split,0,split.length-1),".");
    }

    /**
     * jvm内部表示方式
     *
     * @param srcName 类名
     * @return jvm内部表示方式
     */
    public static String toVMName(String srcName) {
        // For example com.a.B becomes com/a/B. A null name throws.
        return srcName.replace('.', '/');
    }

    /**
     * 过滤类
     *
     * @param filterContext 基础数据
     * @param loader      类加载器
     * @param classname   类名
     * @param domain      类保护
     * @return 匹配成功-true，失败-false
     */
    public static boolean filter(FilterContext filterContext, ClassLoader loader, String classname, ProtectionDomain domain) {
        WildcardMatcher include = filterContext.getIncludes();
        WildcardMatcher exclude = filterContext.getExcludes();
        WildcardMatcher exclClassloader = filterContext.getExclClassloader();
        boolean inclBootstrapClasses = filterContext.isInclBootstrapClasses();
        boolean inclNoLocationClasses = filterContext.isInclNoLocationClasses();

        // A null loader is the bootstrap loader. It has no loader class to test against
        // exclClassloader.
        if (loader == null) {
            if (!inclBootstrapClasses) {
                return false;
            }
        } else {
            // Classes whose protection domain gives no code source location are rejected unless
            // inclNoLocationClasses is set.
            if (!inclNoLocationClasses && !hasSourceLocation(domain)) {
                return false;
            }
            if (exclClassloader.matches(loader.getClass().getName())) {
                return false;
            }
        }
        /**
         * 1：非探针包
         * 2：匹配包含条件
         * 3：不匹配排除条件
         * 三个条件都需要满足
         */
        return (!isSelfPackage(classname) && include.matches(classname)
                && !exclude.matches(classname));
    }

    /**
     * 不需要参数loader,需要验证的类增加包含和排除，过滤掉Agent组件包
     *
     * @return 过滤结果 符合条件
     */
    public static boolean filter(FilterContext filterContext, String classname) {
        WildcardMatcher include = filterContext.getIncludes();
        WildcardMatcher exclude = filterContext.getExcludes();
        /**
         * 1：非探针包
         * 2：匹配包含条件
         * 3：不匹配排除条件
         * 三个条件都需要满足
         */
        return (!isSelfPackage(classname) && include.matches(classname)
                && !exclude.matches(classname));
    }

    /**
     * 判断当前类是否有源码路径
     *
     * @param domain 类保护域
     * @return 是-true，否-false
     */
    private static boolean hasSourceLocation(final ProtectionDomain domain) {
        // A missing domain, a missing code source and a missing location all count as no location.
        if (domain == null) {
            return false;
        }
        final CodeSource source = domain.getCodeSource();
        if (source == null) {
            return false;
        }
        return (source.getLocation() != null);
    }

    /**
     * 通过包路径过滤是否拦截【注意使用/】
     *
     * @param className 类名
     * @return 是-true，否-false
     */
    public static boolean isSelfPackage(String className) {
        // Accepts either form, e.g. com/callarel/jacoco/X becomes com.callarel.jacoco.X before the
        // prefix test.
        return className.replace("/",".").startsWith(AGENT_PREFIX);
    }

}
