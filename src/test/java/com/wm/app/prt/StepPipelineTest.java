/*
 * Runs StepPipeline.main with standard error captured and checks the printed pipeline. The check
 * finds no "Errors:" line, the BizDocs id list and attribute entries in the same newest-first
 * order, and exactly one "info for" line.
 */
package com.wm.app.prt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class StepPipelineTest {

    @Test
    void mainPrintsItsMergedPipelineWithTheBizDocsNewestFirstInBothLists() {
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush is on so every print reaches buf before it is read. The finally block puts
        // back the real System.err even when main throws, so later tests still print normally.
        System.setErr(new PrintStream(buf, true));
        try {
            StepPipeline.main(new String[0]);
        } finally {
            System.setErr(err);
        }
        String out = buf.toString();
        assertFalse(out.contains("Errors:"), out);
        // ProcessData/PRTInternal/BizDocs: the id list ___bdid___, then each document's attributes,
        // both in timestamp order, newest first (BIZDOC2 day 5, BIZDOC4 day 4, BIZDOC0 day 1)
        List<String> ids = new ArrayList<>(), atts = new ArrayList<>();
        String bdid = null;
        for (String line : out.lines().toList()) {
            String t = line.stripLeading();
            // The ___bdid___ line's leading whitespace is the yardstick. Deeper BIZDOC lines are
            // items of the id list, and BIZDOC lines at the same depth are attribute entries. The
            // first shallower line ends the scan, so later parts of the pipeline are never read.
            int indent = line.length() - t.length();
            if (t.startsWith("___bdid___ =")) bdid = line.substring(0, indent);
            else if (bdid != null && indent > bdid.length() && t.startsWith("BIZDOC")) ids.add(t.substring(0, t.indexOf(' ')));
            else if (bdid != null && indent == bdid.length() && t.startsWith("BIZDOC")) atts.add(t.substring(0, t.indexOf(' ')));
            else if (bdid != null && indent < bdid.length()) break;
        }
        assertEquals(List.of("BIZDOC2", "BIZDOC4", "BIZDOC0"), ids, out);
        // Comparing with ids, not a fixed list, requires the attributes to follow the id list's
        // order.
        assertEquals(ids, atts, out);
        assertEquals(List.of("info for item1/field1 as ..."), out.lines().filter(l -> l.startsWith("info for")).toList());
    }
}
