/*
 * Checks how text is produced from the message resource constants. ProcessException formats the
 * text of a constant with its arguments, and JL.logGeneral writes a formatted line to
 * logs/server.log under the directory named by the watt.server.home property.
 */
package com.wm.app.prt.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.app.prt.ProcessException;
import com.wm.app.prt.resources.logging.JL;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MessagesTest {

    @Test
    void processExceptionFormatsTheTextOfItsConstant() {
        // as callers do: a lone String argument would pick the (instance id, text) constructor
        assertEquals("Invalid join timeout 5s. It must be a number.",
                new ProcessException(PRTExceptionConstants.EXC_JP_BADTO, new Object[] { "5s" }).getMessage());
        // With a cause in front, the arguments are the instance id p1 and the text, which format
        // as Process p1: no lock. The cause stays reachable through getCause.
        ProcessException e = new ProcessException(new IllegalStateException("down"), PRTExceptionConstants.EXC_MESSAGEIID, "p1", "no lock");
        assertEquals("Process p1: no lock", e.getMessage());
        assertEquals("down", e.getCause().getMessage());
    }

    @Test
    void logGeneralWritesAFormattedLineToTheServerLog(@TempDir Path home) throws Exception {
        // setProperty returns the previous value, kept so the finally block can restore it, or
        // clear the property if there was none.
        String old = System.setProperty("watt.server.home", home.toString());
        try {
            JL.logGeneral(4, 80, new Object[] { "OrderModels" });
            // debug levels (above 4, info) are not written
            JL.logGeneral(5, 80, new Object[] { "Hidden" });
        } finally {
            if (old == null)
                System.clearProperty("watt.server.home");
            else
                System.setProperty("watt.server.home", old);
        }
        // Only the level 4 line is expected. Its leading timestamp varies, so only the end is
        // matched: level, facility prt.general.80 and the text with OrderModels filled in.
        List<String> lines = Files.readAllLines(home.resolve("logs/server.log"));
        assertEquals(1, lines.size(), lines.toString());
        assertTrue(lines.get(0).endsWith(" [INFO] [prt.general.80] Reading the process models of package OrderModels."), lines.get(0));
    }
}
