/*
 * Checks PRTExpressionEval.evalToBoolean on a pipeline whose Doc holds a = "1" and flag = "true":
 * the plain operand beside a parenthesised comparison or a negation must be resolved from that
 * pipeline.
 */
package com.wm.app.prt.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

import org.junit.jupiter.api.Test;

class PRTExpressionEvalTest {

    @Test
    void aComparisonBesideAParenthesisedOneOrANotResolvesItsOtherOperand() throws Exception {
        IData doc = IDataFactory.create(new Object[][] { { "Doc", IDataFactory.create(new Object[][] { { "a", "1" }, { "flag", "true" } }) } });
        // (1 = 1) is true, and that must equal the string "true".
        assertTrue(PRTExpressionEval.evalToBoolean("(%Doc/a% = 1) = \"true\"", doc));
        // !(1 = 2) is true, which matches flag.
        assertTrue(PRTExpressionEval.evalToBoolean("%Doc/flag% = !(%Doc/a% = 2)", doc));
        // a missing field makes the comparison false
        assertFalse(PRTExpressionEval.evalToBoolean("(%Doc/a% = 1) != %Doc/missing%", doc));
    }
}
