/* Stand-in for the forms repository's client API: what a repository listener is told when content is added. */
package com.sag.eform.repo;

public interface ContentRepositoryListener {
    /** A file was added; path is the repository path of the file, "/" first and '/' between folders, e.g. "/inbox/order1.xml". */
    void contentAdded(String path);
}
