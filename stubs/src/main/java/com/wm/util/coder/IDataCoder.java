/* Stand-in for the host's IData coder base: encode/decode to streams, plus byte-array and file helpers built on them. */
package com.wm.util.coder;

import com.wm.data.IData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class IDataCoder {
    public abstract void encode(OutputStream os, IData data) throws IOException, InvalidDatatypeException;

    public abstract IData decode(InputStream is) throws IOException, InvalidDatatypeException;

    public byte[] encodeToBytes(IData data) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            encode(bos, data);
        } catch (InvalidDatatypeException e) {
            throw new IOException(e.getMessage(), e);
        }
        return bos.toByteArray();
    }

    public IData decodeFromBytes(byte[] bytes) throws IOException {
        try {
            return decode(new ByteArrayInputStream(bytes));
        } catch (InvalidDatatypeException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public void writeToFile(File file, IData data) throws IOException {
        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(file))) {
            encode(os, data);
        } catch (InvalidDatatypeException e) {
            throw new IOException(file + ": " + e.getMessage(), e);
        }
    }

    public IData readFromFile(File file) throws IOException {
        try (InputStream is = new BufferedInputStream(new FileInputStream(file))) {
            return decode(is);
        } catch (InvalidDatatypeException e) {
            throw new IOException(file + ": " + e.getMessage(), e);
        }
    }
}
