/* Stand-in for the messaging realm's client runtime flags. */
package com.pcbsys.nirvana.base;

public class nRuntime {
    /** Whether new channels are made cluster-wide; off by default. */
    public static boolean sEnableClustering = false;
}
