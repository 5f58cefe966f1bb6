/* Stand-in for the host's message bundle of expression syntax errors: the key constants the engine throws with, and their texts ({0}: optional detail). */
package com.wm.lang.flow.resources;

import java.util.ListResourceBundle;

public class ExpressionEvaluatorExceptionBundle extends ListResourceBundle {
    public static final String NO_CLOSING_DELIMITER = "NO_CLOSING_DELIMITER";
    public static final String TOO_MANY_PARTS = "TOO_MANY_PARTS";
    public static final String NOT_EXPRESSION = "NOT_EXPRESSION";
    public static final String UNEXPECTED_END = "UNEXPECTED_END";
    public static final String UNMATCHED_PARENS = "UNMATCHED_PARENS";
    public static final String EXPECTED_EXPR = "EXPECTED_EXPR";

    private static final Object[][] CONTENTS = {
        {NO_CLOSING_DELIMITER, "Malformed expression: a quoted string, %field% or /pattern/ has no closing delimiter {0}"},
        {TOO_MANY_PARTS, "Malformed expression: unexpected text after a complete expression {0}"},
        {NOT_EXPRESSION, "Malformed expression: no value or condition to evaluate {0}"},
        {UNEXPECTED_END, "Malformed expression: the expression ends where an operand is expected {0}"},
        {UNMATCHED_PARENS, "Malformed expression: an opening parenthesis has no matching closing parenthesis {0}"},
        {EXPECTED_EXPR, "Malformed expression: an operator was found where a value, field or parenthesis was expected {0}"},
    };

    @Override
    protected Object[][] getContents() {
        return CONTENTS;
    }
}
