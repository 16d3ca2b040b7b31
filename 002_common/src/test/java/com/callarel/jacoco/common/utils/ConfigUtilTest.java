/*
 * Tests how ConfigUtil.init fills a JacocoConfig. Values from the agent option string replace
 * those read by JacocoConfigHelper, and built-in defaults apply when no options are given;
 * AgentOptions' own defaults for a null string are checked too.
 */
package com.callarel.jacoco.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callarel.jacoco.common.config.JacocoConfig;
import com.callarel.jacoco.common.config.JacocoConfigHelper;
import com.callarel.jacoco.common.entity.AgentOptions;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ConfigUtilTest {

    @Test
    void optionsOverrideTheConfigFileAndListsSplitOnColons() {
        // The string mixes a colon-separated list, a boolean in upper case, an entry without '='
        // and a boolean written as yes; the asserts show TRUE is read as true and yes is not read
        // as true.
        AgentOptions options = new AgentOptions("includes=com.a.*:com.b.*, restScan=TRUE,headerName=X-User,bad,supportDataCache=yes");
        JacocoConfig config = JacocoConfigHelper.read(null);
        ConfigUtil.init(config, options.getOptions());
        assertEquals(Arrays.asList("com.a.*", "com.b.*"), config.getIncludes());
        assertTrue(config.isRestScan());
        assertFalse(config.isSupportDataCache());
        assertEquals("X-User", config.getHeaderName());
        // AgentOptions keeps the raw colon form, while the config gets the split list.
        assertEquals("com.a.*:com.b.*", options.getIncludes());
        AgentOptions none = new AgentOptions(null);
        assertEquals("*", none.getIncludes());
        assertEquals("", none.getExcludes());
        assertEquals("sun.reflect.DelegatingClassLoader", none.getExclClassloader());
    }

    @Test
    void defaultsApplyWithoutOptions() {
        JacocoConfig config = new JacocoConfig();
        // With a null option map, the config keeps its defaults for the folders and the header
        // name.
        ConfigUtil.init(config, null);
        assertEquals("jacoco-classes", config.getClassesFolder());
        assertEquals("source-classes", config.getSourcesFolder());
        assertEquals("User-Flag", config.getHeaderName());
    }
}
