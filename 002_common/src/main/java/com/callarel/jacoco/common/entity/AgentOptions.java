/*
 * Splits an option string on commas, keeps each entry that has a key before its first equals sign,
 * and serves typed lookups with defaults over the resulting map.
 */
package com.callarel.jacoco.common.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * 启动参数：key=value,key=value，构建器与探针共用同一种写法
 */
public class AgentOptions {

    private final Map<String, String> options = new HashMap<>();

    /**
     * @param options 参数字符串，为空时没有参数
     */
    public AgentOptions(String options) {
        if (options == null || options.trim().isEmpty()) {
            return;
        }
        // Values cannot hold commas; a repeated key keeps its last value.
        for (String entry : options.split(",")) {
            int pos = entry.indexOf('=');
            // pos > 0 drops entries with no equals sign or an empty key, such as flag or =x.
            if (pos > 0) {
                // Only the first equals sign splits, so k=a=b gives key k and value a=b; both
                // sides are trimmed.
                this.options.put(entry.substring(0, pos).trim(), entry.substring(pos + 1).trim());
            }
        }
    }

    /**
     * 全部参数，交给ConfigUtil.init
     */
    public Map<String, String> getOptions() {
        return options;
    }

    private String get(String key, String defaultValue) {
        String value = options.get(key);
        return value == null ? defaultValue : value;
    }

    public String getIncludes() {
        return get("includes", "*");
    }

    public String getExcludes() {
        return get("excludes", "");
    }

    public String getExclClassloader() {
        return get("exclClassloader", "sun.reflect.DelegatingClassLoader");
    }

    public boolean getInclBootstrapClasses() {
        return Boolean.parseBoolean(get("inclBootstrapClasses", "false"));
    }

    public boolean getInclNoLocationClasses() {
        return Boolean.parseBoolean(get("inclNoLocationClasses", "false"));
    }
}
