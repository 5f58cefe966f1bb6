/* Stand-in for the forms product's client API: the base of its repository clients (forms repository, content server). */
package com.sag.eform.repo;

public abstract class IContentRepository {
    /** Ends the connection: no more listener calls; the client is no longer live. */
    public abstract void disconnect();
}
