/*
 * Runs TestModels.main into a temporary directory with System.err silenced and expects eight model
 * files. Each file is read back into a fragment whose model id and fragment id rebuild its file
 * name. Encoding the read record again must give the file's exact bytes.
 */
package com.wm.app.prt.test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.util.IDataCodingUtil;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataXMLCoder;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TestModelsTest {

    @Test
    void mainWritesEightModelFilesThatReadBackIntoEqualFragments(@TempDir Path dir) throws Exception {
        PrintStream err = System.err;
        // main's error output is discarded for the length of the call, and restored in finally.
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        try {
            TestModels.main(new String[] { dir.toString() });
        } finally {
            System.setErr(err);
        }
        List<String> names;
        try (Stream<Path> files = Files.list(dir)) {
            // Sorted so the list can be compared with a fixed expected order.
            names = files.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
        }
        assertEquals(Arrays.asList("ISReceive.Server1.xml", "MainProcess.Server1.xml", "SplitAndJoin.Server1.xml",
                "Subprocess.Server1.xml", "TNReceive.Server1.xml", "TransitionTest.Server1.xml",
                "TransitionTest.Server2.xml", "TransitionTest.Server3.xml"), names);
        for (String name : names) {
            // read as ModelManager.readFragFile reads: the XML file's "fragment" record
            Path file = dir.resolve(name);
            IData wrap = IDataCodingUtil.readXmlFile(file.toString());
            PRTFragmentDef frag = (PRTFragmentDef) IDataUtil.get(wrap.getCursor(), "fragment");
            assertEquals(name, frag.getModelId() + "." + frag.fragmentId + ".xml");
            // written again, the fragment gives the same file: nothing is lost or added on reading
            assertArrayEquals(Files.readAllBytes(file), new IDataXMLCoder().encodeToBytes(wrap), name);
        }
    }
}
