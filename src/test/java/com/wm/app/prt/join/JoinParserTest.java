/*
 * Checks JoinParser in three ways: the text its main method writes to standard error for a fixed
 * set of sample expressions, the evaluator class and printed form that parse returns for each
 * operator at fragment versions 1 and 2, and the ProcessException message for each kind of
 * malformed input. Every check reads a parse result only through its class, toString or isNegated,
 * so the printed form is what the assertions hold the parser to.
 */
package com.wm.app.prt.join;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.wm.app.prt.ProcessException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class JoinParserTest {

    @Test
    void mainPrintsTheParsedFormOfEachExpression() throws Exception {
        // Keeps the real stream so the finally block can restore it even if main throws; otherwise
        // later tests would print into the buffer.
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush makes sure everything main prints has reached buf before it is read.
        System.setErr(new PrintStream(buf, true));
        try {
            JoinParser.main(new String[0]);
        } finally {
            System.setErr(err);
        }
        // each expression prints a separator, the expression and its parsed form
        List<String> parsed = buf.toString().lines().collect(Collectors.toList());
        // Thirteen expressions at three lines each give 39 lines. The whole output is the failure
        // message, so a wrong count shows what was printed.
        assertEquals(13 * 3, parsed.size(), buf.toString());
        // Expression n, counted from 0, has its parsed form at index 3n + 2. So 2 is the first
        // expression, 17 the sixth and 20 the seventh.
        assertEquals("(leaf a)", parsed.get(2));
        assertEquals("(xor:200 (leaf a) (leaf b) (leaf c))", parsed.get(17));
        assertEquals("(and (leaf doc1) (leaf doc2) (leaf doc3))", parsed.get(20));
        // Index 38 is the thirteenth and last expression. Nested operators print as nested lists,
        // with their leaves in source order.
        assertEquals("(and (or (leaf doc1) (leaf doc2)) (leaf foo) (leaf bar) (leaf baz)"
                + " (or (xor:x3 (leaf a) (leaf b)) (leaf doc3) (leaf doc4)))", parsed.get(38));
    }

    @Test
    void eachOperatorParsesToItsEvaluatorByFragmentVersion() throws Exception {
        // below version 2 and/or are the plain evaluators, from 2 on the synchronized ones
        assertInstanceOf(JoinExpressionAnd.class, JoinParser.parse("(and a b)", 1));
        // Operator names match regardless of case, so AND still gives the synchronized evaluator
        // at version 2.
        assertInstanceOf(JoinExpressionSynchronizedAnd.class, JoinParser.parse("(AND a b)", 2));
        assertInstanceOf(JoinExpressionOr.class, JoinParser.parse("(or a b)", 1));
        assertInstanceOf(JoinExpressionSynchronizedOr.class, JoinParser.parse("(or a b)", 2));
        // unsynchronizedor keeps the plain or evaluator even at version 2.
        assertInstanceOf(JoinExpressionOr.class, JoinParser.parse("(unsynchronizedor a b)", 2));
        // The synchronized evaluators print as synch_and and synch_or, and the version choice also
        // reaches the nested operator.
        assertEquals("(synch_and (leaf a) (synch_or (leaf b) (leaf c)))",
                JoinParser.parse("(and a (or b c))", 2).toString());
        // xor:id or xor:id:timeout, whatever the version
        assertEquals("(xor:j1 (leaf TX-FROM-A) (leaf TX-FROM-B))",
                JoinParser.parse("(xor:j1 TX-FROM-A TX-FROM-B)", 2).toString());
        // A timeout stays in the printed form as a third colon-separated part.
        assertEquals("(xor:j1:5000 (leaf a) (leaf b))", JoinParser.parse("(xor:j1:5000 a b)", 1).toString());
        // Extra parentheses and surrounding spaces collapse to the single leaf.
        assertEquals("(leaf a)", JoinParser.parse(" ((a)) ", 1).toString());
    }

    @Test
    void notNegatesTheNextLeafOrALeadingOperator() throws Exception {
        // Inside an operator's list, not binds only to the following leaf, which prints as (not
        // leaf b).
        assertEquals("(synch_and (leaf a) (not leaf b))", JoinParser.parse("(and a not b)", 2).toString());
        // Right after an opening parenthesis, not negates the whole operator and prints ahead of
        // its name.
        assertEquals("(not synch_or (leaf a) (leaf b))", JoinParser.parse("(not or a b)", 2).toString());
        // isNegated reports that same negation on the returned root, here at version 1.
        assertEquals(true, JoinParser.parse("(NOT and a b)", 1).isNegated());
    }

    @Test
    void malformedExpressionsRaiseTheirMessages() {
        // Each input breaks one rule: a comma is no separator, xor needs an id, a timeout must be
        // numeric, parentheses must balance both ways, a list must start with an operator, and a
        // bare operator word is no expression.
        assertError("Unexpected character , in the join expression.", "(and a,b)");
        assertError("Invalid xor term xor in the join expression. It must be xor:id or xor:id:timeout.", "(xor a b)");
        assertError("Invalid join timeout soon. It must be a number.", "(xor:j1:soon a b)");
        assertError("The join expression has a closing parenthesis without a matching opening one.", "(and a b))");
        assertError("The join expression has an opening parenthesis without a matching closing one.", "((and a b)");
        assertError("Unexpected token a in the join expression.", "(a b)");
        assertError("Unexpected token and in the join expression.", "and");
    }

    /**
     * Parses at version 2 and compares only the message text, so changed wording in the message
     * resources fails these tests.
     */
    private static void assertError(String message, String join) {
        assertEquals(message, assertThrows(ProcessException.class, () -> JoinParser.parse(join, 2)).getMessage());
    }
}
