package com.wm.app.prt.eforms;

import com.sag.eform.repo.IContentRepository;
import com.wm.data.IData;

import java.util.List;

/**
 * Base class to be extended by all Content Repository Implementations.
 */
public abstract class CRManager
{
    protected String host;
    protected String port;
    protected String login;
    protected String password;
    /**
     * Starts as an empty string rather than null.
     */
    protected String ccsID="";
    protected String friendlyName;
   /**
    * Create the content repository
    * @return IContentRepository
    * @throws Exception
    */
    public abstract IContentRepository getRepo()
        throws Exception;
    /**
     * Return IData representing this content repository's Data
     */    
    public abstract List<IData> toIData();
    /**
     * Read the parameters for this content repository
     * @throws Exception
     */
    public abstract boolean readCRFile()
        throws Exception;
    /**
     * Concrete classes decide how this name is derived.
     */
    public abstract String getFriendlyName();
}
