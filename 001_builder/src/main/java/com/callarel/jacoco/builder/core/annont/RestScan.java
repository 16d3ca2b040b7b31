package com.callarel.jacoco.builder.core.annont;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 接口扫描注解
 *
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface RestScan {

    /**
     * 过滤器名
     *
     * @return 过滤器名
     */
    String value();
}
