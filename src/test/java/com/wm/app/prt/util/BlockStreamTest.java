/*
 * Exercises the block streams. The block file written by IDataCoderBlockOutputStream.main reads
 * back, a flush leaves a message open so two messages can share one byte stream, and a stream cut
 * short ends in EOFException.
 */
package com.wm.app.prt.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class BlockStreamTest {

    @Test
    void mainWritesBlockFileThatReadsBack() throws Exception {
        File block = new File("block.txt");
        try {
            IDataCoderBlockOutputStream.main(new String[0]);
            // Two length bytes, the 100 data bytes, and two bytes that end the message.
            assertEquals(2 + 100 + 2, block.length());
            byte[] expected = "0123456789".repeat(10).getBytes();
            byte[] got = new byte[100];
            try (InputStream in = new FileInputStream(block)) {
                IDataCoderBlockInputStream bis = new IDataCoderBlockInputStream(in);
                assertEquals(100, bis.read(got));
                assertArrayEquals(expected, got);
                // Past the end of the message both read forms keep returning -1.
                assertEquals(-1, bis.read(got, 0, 2));
                assertEquals(-1, bis.read());
            }
        } finally {
            Files.deleteIfExists(block.toPath());
        }
    }

    @Test
    void flushWritesNoEndMarkerSoNextMessageStaysReadable() throws Exception {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        // Block size 8, so the first message fills exactly one block.
        IDataCoderBlockOutputStream bos = new IDataCoderBlockOutputStream(raw, 8);
        bos.write("ABCDEFGH".getBytes());
        bos.flush();
        bos.finish();
        bos.write("XY".getBytes());
        bos.flush();
        // Each finish closes one message, so the second message follows the first in raw.
        bos.finish();

        ByteArrayInputStream in = new ByteArrayInputStream(raw.toByteArray());
        IDataCoderBlockInputStream first = new IDataCoderBlockInputStream(in);
        byte[] b = new byte[8];
        assertEquals(8, first.read(b));
        assertEquals("ABCDEFGH", new String(b));
        // -1 at the first message's end; the reader stops there, leaving in positioned at the
        // start of the second message.
        assertEquals(-1, first.read(b));
        IDataCoderBlockInputStream second = new IDataCoderBlockInputStream(in);
        assertEquals(2, second.read(b, 0, 8));
        assertEquals("XY", new String(b, 0, 2));
    }

    @Test
    void aStreamCutBeforeItsEndBlockOrInsideABlockEndsInEOFException() {
        // Both start with a length of 3. The first holds the whole block but no end block, and the
        // second is cut after one of its bytes.
        for (byte[] cut : new byte[][] { { 0, 3, 'a', 'b', 'c' }, { 0, 3, 'a' } }) {
            // The timeout turns a read that never ends at end of input into a failure instead of a
            // hang.
            assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(EOFException.class,
                    () -> new IDataCoderBlockInputStream(new ByteArrayInputStream(cut)).finish()));
        }
    }
}
