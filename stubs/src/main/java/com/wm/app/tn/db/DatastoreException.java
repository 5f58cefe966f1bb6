/* Stand-in for the partner-document system: a failure of its document store. */
package com.wm.app.tn.db;

public class DatastoreException extends Exception {
    private static final long serialVersionUID = 1L;

    public DatastoreException(String message) {
        super(message);
    }
}
