/*
 * Tests TypeConversions: the report its main writes to standard error, and its boolean and number
 * conversions.
 */
package com.wm.app.prt.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class TypeConversionsTest {

    @Test
    void mainPrintsEachConversion() {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The report goes to System.err, so a buffer captures it, and the finally block restores
        // the stream even if main throws.
        System.setErr(new PrintStream(out, true));
        try {
            TypeConversions.main(new String[0]);
        } finally {
            System.setErr(err);
        }
        String text = out.toString();
        assertTrue(text.contains("NumString (4000):\n   as number: 4000.0"), text);
        assertTrue(text.contains("RndString (sbaslkjdpowmxas):\n   as number: null"), text);
        // Splitting gives one more piece than there are labels, so eight timestamp conversions are
        // expected.
        assertEquals(8, text.split("as tstamp:").length - 1);
    }

    @Test
    void booleanAndNumberRules() {
        assertEquals(Boolean.TRUE, TypeConversions.objectToBoolean("TRUE"));
        assertEquals(Boolean.FALSE, TypeConversions.objectToBoolean("false"));
        assertNull(TypeConversions.objectToBoolean("yes"));
        // The float must come back as the Double 0.1, not as the widened value
        // 0.10000000149011612.
        assertEquals(0.1, TypeConversions.objectToNumber(0.1f));
        // With a Long as the first argument, the result is a Long.
        assertEquals(12L, TypeConversions.objectToNumber(Long.valueOf(1), "12"));
        assertNull(TypeConversions.objectToNumber(Integer.valueOf(1), "x"));
    }
}
