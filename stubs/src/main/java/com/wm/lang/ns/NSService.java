/* Stand-in for the host: a service node, run as a public static method taking the pipeline. */
package com.wm.lang.ns;

import com.wm.data.IData;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NSService extends NSNode {
    private final Method method;

    public NSService(NSName name, Method method) {
        super(name);
        this.method = method;
    }

    /** Runs the method on the pipeline; the result is the IData it returns, or the pipeline it changed in place. */
    public IData invoke(IData pipeline) throws InvocationTargetException, IllegalAccessException {
        Object out = method.invoke(null, pipeline);
        return out instanceof IData ? (IData) out : pipeline;
    }
}
