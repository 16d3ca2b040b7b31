/*
 * Checks that CommonUtil.filter rejects a class in the agent's own package even when the include
 * matcher accepts every name, while an ordinary class under the same matchers is accepted.
 */
package com.callarel.jacoco.common.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callarel.jacoco.common.entity.FilterContext;

import org.jacoco.core.runtime.WildcardMatcher;
import org.junit.jupiter.api.Test;

class CommonUtilTest {

    @Test
    void theAgentsOwnClassesAreNeverIncluded() {
        FilterContext context = new FilterContext();
        context.setIncludes(new WildcardMatcher("*"));
        // An empty exclude pattern matches only the empty name, so the rejection below cannot come
        // from the excludes.
        context.setExcludes(new WildcardMatcher(""));
        // the builder and the agent pass slash-form names
        assertFalse(CommonUtil.filter(context, "com/callarel/jacoco/common/Constants"));
        assertTrue(CommonUtil.filter(context, "com/example/App"));
    }
}
