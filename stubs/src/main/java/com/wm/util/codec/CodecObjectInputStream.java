/* Stand-in for the host's object input stream: Java deserialization that also finds classes through the thread's context loader. */
package com.wm.util.codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

public class CodecObjectInputStream extends ObjectInputStream {
    public CodecObjectInputStream(InputStream in) throws IOException {
        super(in);
    }

    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        try {
            return super.resolveClass(desc);
        } catch (ClassNotFoundException e) {
            ClassLoader ctx = Thread.currentThread().getContextClassLoader();
            if (ctx == null) throw e;
            return Class.forName(desc.getName(), false, ctx);
        }
    }
}
