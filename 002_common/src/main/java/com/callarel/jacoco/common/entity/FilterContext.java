/*
 * Bundles the matchers and flags that CommonUtil.filter uses to decide which classes get
 * instrumented. The agent-options constructor builds everything at once. The empty constructor
 * leaves all three matchers null, so they must be set before filter is called, because filter
 * calls matches on them directly.
 */
package com.callarel.jacoco.common.entity;

import com.callarel.jacoco.common.utils.CommonUtil;

import org.jacoco.core.runtime.WildcardMatcher;

public class FilterContext {

    /**
     * 是否包含bootstrap class
     */
    private boolean inclBootstrapClasses;

    /**
     * 是否包含无location的class
     */
    private boolean inclNoLocationClasses;

    /**
     * 需要验证的类 匹配
     */
    private WildcardMatcher includes;

    /**
     * 排除的class 匹配
     */
    private WildcardMatcher excludes;

    /**
     * 排除的类加载器 匹配
     */
    private WildcardMatcher exclClassloader;

    public FilterContext(AgentOptions agentOptions) {
        inclBootstrapClasses = agentOptions.getInclBootstrapClasses();
        inclNoLocationClasses = agentOptions.getInclNoLocationClasses();
        includes = new WildcardMatcher(CommonUtil.toVMName(agentOptions.getIncludes()));
        excludes = new WildcardMatcher(CommonUtil.toVMName(agentOptions.getExcludes()));
        // Kept dotted because it is matched against loader.getClass().getName(), which uses dots.
        exclClassloader = new WildcardMatcher(agentOptions.getExclClassloader());
    }

    public FilterContext(){}

    public boolean isInclBootstrapClasses() {
        return inclBootstrapClasses;
    }

    public void setInclBootstrapClasses(boolean inclBootstrapClasses) {
        this.inclBootstrapClasses = inclBootstrapClasses;
    }

    public boolean isInclNoLocationClasses() {
        return inclNoLocationClasses;
    }

    public void setInclNoLocationClasses(boolean inclNoLocationClasses) {
        this.inclNoLocationClasses = inclNoLocationClasses;
    }

    public WildcardMatcher getIncludes() {
        return includes;
    }

    public void setIncludes(WildcardMatcher includes) {
        this.includes = includes;
    }

    public WildcardMatcher getExcludes() {
        return excludes;
    }

    public void setExcludes(WildcardMatcher excludes) {
        this.excludes = excludes;
    }

    public WildcardMatcher getExclClassloader() {
        return exclClassloader;
    }

    public void setExclClassloader(WildcardMatcher exclClassloader) {
        this.exclClassloader = exclClassloader;
    }

}
