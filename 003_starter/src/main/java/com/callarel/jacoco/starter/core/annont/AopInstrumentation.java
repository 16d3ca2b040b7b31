package com.callarel.jacoco.starter.core.annont;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 字节码操作注解
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface AopInstrumentation {

    /**
     * 插件名称
     */
    String value();

    /**
     * 插件加载顺序
     */
    int sort() default 0;

    /**
     * 是否立即加载
     */
    boolean firstLoad() default false;

}
