package com.wm.app.prt.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream writing data in length-prefixed blocks; an empty block
 * marks the end of the data.
 */
class IDataCoderBlockOutputStream extends OutputStream {
    byte[] buf;
    int written;
    int bsize;

    OutputStream os;

    public IDataCoderBlockOutputStream(OutputStream os) {
        // The default block size of 4096 fits the two-byte length prefix; bsize must stay at or
        // below 65535.
        this(os, 4096);
    }

    public IDataCoderBlockOutputStream(OutputStream os, int bsize) {
        this.os = os;
        this.written = 0;
        this.bsize = bsize;
        this.buf = new byte[bsize];
    }

    /**
     * Writes the pending bytes as a block but no end block and does not close the underlying
     * stream; only finish writes the terminator.
     */
    public void close() throws IOException {
        writeBuf();
    }

    /**
     * Emits the pending bytes as a block; with nothing pending it writes nothing, since an empty
     * block is read back as the end of the data.
     */
    public void flush() throws IOException {
        if (written > 0)
            writeBuf();
    }

    public void write(int v) throws IOException {
        buf[written++] = (byte) v;

        if (written >= bsize)
            writeBuf();
    }

    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int o, int l) throws IOException {
        int max;

        // Fills the buffer and emits full blocks until the rest fits, e.g. 100 bytes with bsize 40
        // gives two blocks of 40 and keeps 20 pending.
        while (written + l > bsize) {
            max = bsize - written;
            System.arraycopy(b, o, buf, written, max);

            o += max;
            l -= max;
            written += max;

            writeBuf();
        }

        if (l > 0) {
            System.arraycopy(b, o, buf, written, l);

            written += l;

            if (written >= bsize)
                writeBuf();
        }
    }

    public void finish() throws IOException {
        // write the partial block, then an empty block to finish
        if (written > 0) {
            // The first call writes the partial block and resets written to 0, so the second call
            // writes the empty end block.
            writeBuf();
            writeBuf();
        } else {
            // 0 (finish)
            writeBuf();
        }
    }

    void log(String msg) {
        System.err.println("BOS: " + msg);
    }

    private void writeBuf() throws IOException {
        // Length is written high byte first, matching the reader's fill.
        os.write((written >> 8) & 0xff);
        os.write((written >> 0) & 0xff);
        if (written > 0)
            os.write(buf, 0, written);
        written = 0;
        os.flush();
    }

    public static void main(String[] args) throws Exception {
        // Writes 100 bytes as one block of 100 followed by an end block.
        IDataCoderBlockOutputStream bo = new IDataCoderBlockOutputStream(new FileOutputStream(
                "block.txt"));

        bo.write("0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789"
                .getBytes());

        bo.finish();
    }
}
