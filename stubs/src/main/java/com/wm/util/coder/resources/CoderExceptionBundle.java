/* Stand-in for the host's coder message bundle: texts of the coders' exceptions, keyed by the constants below. */
package com.wm.util.coder.resources;

import java.util.ListResourceBundle;

public class CoderExceptionBundle extends ListResourceBundle {
    public static final String IDATABINCODER_DECODE_IO = "IDATABINCODER_DECODE_IO";

    private static final Object[][] CONTENTS = {
        {IDATABINCODER_DECODE_IO, "Binary IData stream{0} has version {1}, which this coder cannot decode"},
    };

    protected Object[][] getContents() {
        return CONTENTS;
    }
}
