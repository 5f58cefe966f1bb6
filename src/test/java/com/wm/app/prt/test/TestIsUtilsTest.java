/*
 * Runs TestIsUtils.main with System.out sent to a buffer, restored in finally even if main throws,
 * and expects ten "variable = " lines, each reading "variable = [value]".
 */
package com.wm.app.prt.test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class TestIsUtilsTest {

    @Test
    void mainPrintsTenLookups() {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            TestIsUtils.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        List<String> lookups = buf.toString().lines().filter(l -> l.startsWith("variable = "))
                .collect(Collectors.toList());
        // The whole output is the failure message, so a wrong count shows every line.
        assertEquals(10, lookups.size(), buf.toString());
        // A missing path segment is skipped, so every start reaches the field.
        for (String lookup : lookups)
            assertEquals("variable = [value]", lookup);
    }
}
