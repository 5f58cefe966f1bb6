package com.wm.app.prt.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream reading data written in length-prefixed blocks; an empty
 * block marks the end of the data.
 */
class IDataCoderBlockInputStream extends InputStream {
    /**
     * Current block; pos is the next byte to return and buflen the size of the block read in.
     */
    byte[] buf;
    int pos;
    int buflen;

    InputStream is;

    /**
     * Set once the zero-length end block has been read; after that every read returns -1.
     */
    boolean done;

    public IDataCoderBlockInputStream(InputStream is) throws IOException {
        this.is = is;
        done = false;

        // The first block is read eagerly, so construction blocks until its length prefix arrives.
        fill();
    }

    public int available() throws IOException {
        return buflen - pos;
    }

    /**
     * Leaves the underlying stream open and unread; call finish to consume up to the end block.
     */
    public void close() throws IOException {
        // XXX read rest of data if not done?
    }

    public synchronized void mark(int i) {
    }

    public synchronized void reset() {
    }

    public boolean markSupported() {
        return false;
    }

    public int read() throws IOException {
        if (done)
            return -1;

        if (pos < buflen)
            return (buf[pos++]) & 0xff;

        if (fill())
            return (buf[pos++]) & 0xff;

        return -1;
    }

    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public int read(byte[] b, int o, int l) throws IOException {
        if (done)
            return -1;

        int avail, olen = l;
        // Copies what remains of the current block and refills until the request fits. On reaching
        // the end block it returns the bytes copied, or -1 when there were none.
        while (l > buflen - pos) {
            avail = buflen - pos;
            System.arraycopy(buf, pos, b, o, avail);
            l -= avail;
            o += avail;
            pos = buflen;
            if (!fill())
                return olen == l ? -1 : olen - l;
        }
        if (l > 0) {
            System.arraycopy(buf, pos, b, o, l);
            pos += l;
        }

        return olen;
    }

    /**
     * Skips only within the current block, so it can return fewer than l even before the end.
     */
    public int skip(int l) throws IOException {
        if (pos >= buflen && !fill())
            return 0;

        if (pos < buflen) {
            int min = Math.min(buflen - pos, l);
            pos += min;
            return min;
        }

        return 0;
    }

    public void finish() throws IOException {
        while (!done)
            read();
    }

    private boolean fill() throws IOException {
        if (done)
            return false;

        // Two-byte big-endian length, so a block holds at most 65535 bytes. End of input before
        // the end block is reported as an EOFException.
        int hi = is.read();
        int lo = is.read();
        if (hi < 0 || lo < 0)
            throw new EOFException("Unexpected end of stream before end block");
        int len = ((hi & 0xff) << 8) | (lo & 0xff);
        // The buffer only ever grows and is reused for smaller blocks.
        if (buf == null || len > buf.length)
            buf = new byte[len];

        if (len == 0) {
            done = true;
            buflen = 0;
            pos = 0;
            return false;
        }

        buflen = len;

        // Loops because a read can return fewer bytes than asked; a -1 from a truncated stream
        // is reported as an EOFException.
        while (len > 0) {
            int n = is.read(buf, buflen - len, len);
            if (n < 0)
                throw new EOFException("Unexpected end of stream inside block");
            len -= n;
        }

        pos = 0;
        return true;
    }
}
