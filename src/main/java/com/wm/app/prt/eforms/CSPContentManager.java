/*
 * Connects a named CSP content server to the repository layer and turns its listener and filter
 * configuration into IData records. readCRFile loads host, port, login and options from the WmPRT
 * package config file, takes the password from the password manager (or moves it there), registers
 * the address in the static hostMap, then opens the EContentRepository through getRepo.
 * listenerIData walks the repository's listeners, fills listenerMap and parses each one's search
 * and join settings. The export methods read this state, and addCSPListener and
 * addSignalToCSPListener use listenerMap to update a listener by its content ID. hostMap and
 * cspDocs are static and so are shared by every manager.
 */
package com.wm.app.prt.eforms;

import com.ibm.icu.util.StringTokenizer;
import com.sag.eform.common.SearchString;
import com.sag.eform.repo.EContentRepository;
import com.webmethods.sc.WmSecureString;
import com.webmethods.sc.security.passman.PasswordManager;
import com.webmethods.sc.security.passman.PasswordManagerException;
import com.wm.app.b2b.server.Server;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.util.IDataCodingUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.security.OutboundPasswordStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class CSPContentManager extends CRManager {

    /**
     * Event flags read from the config file. evaluateCRUDValues lowercases this field in place, so
     * later readers such as toBTIData see the lowercased form.
     */
    private String crudValues;

    /**
     * Comma-separated index IDs, parallel to operator and searchString. listenerIData overwrites
     * all four search and join fields for each listener, so after a load they hold the last
     * listener's values.
     */
    private String indexID = "";

    private String searchString = "";

    private String operator = "";

    private String joinClause = "";
       
    // CMP server
    private CSPContentAddress btServer;

    // node
    private String cmpStartNodes;
    
    // content repository
    EContentRepository repo = null;
    
    // CSP docs
    private static ConcurrentMap<String, List<ModelIdentifier>> cspDocs = new ConcurrentHashMap<String, List<ModelIdentifier>>();
    
    /**
     * Raw list of SearchString built by createSearchStringArray. listenerIData replaces it with a
     * fresh list for each listener.
     */
    private List searchStrings = new ArrayList();

    private List<String> joinClauses = new ArrayList<String>(); 
    /**
     * readCRFile overwrites this with the config value, which may be null. toListenerIData then
     * falls back to "default".
     */
    private String isName = "default";

    // map used to keep track of Host/BTServer objects
    private static Set<CSPContentAddress> hostMap = Collections.synchronizedSet(new HashSet<CSPContentAddress>());

    /**
     * The order matches the character positions in crudValues: position 0 is CREATE, 1 is DELETE,
     * 2 is UPDATE and 3 is DEACTIVATE.
     */
    private static final String[] EVENTS = { "CREATE", "DELETE", "UPDATE", "DEACTIVATE" };
    /**
     * Maps a listener's friendly name to its content ID and doc type. listenerIData fills it, and
     * an entry with the same name replaces the old one on each reload.
     */
    private Map<String, ContentPair> listenerMap = new HashMap<String, ContentPair>();
    
    /**
     * Pairs a listener's repository content ID with its "docTypes" string, so a listener found by
     * name can be updated in the repository.
     */
    class ContentPair {
        String contentID;
        String docType;

        public ContentPair(String contentID, String docType) {
            this.contentID = contentID;
            this.docType = docType;
        }

        public String getContentID() {
            return this.contentID;
        }

        public String getDocType() {
            return this.docType;
        }

        @Override
        public String toString() {
            return "ContentID: " + this.contentID + " DocType: " + this.docType;
        }
    }
    
    /**
     * Prefix of the password-manager handle, BT_HANDLE + friendlyName. A password string in the
     * file that contains this prefix counts as a handle reference, not a plain password.
     */
    private static final String BT_HANDLE = "btHandle_";


    /**
     * Sets only the name. Connection fields and btServer stay unset until readCRFile loads them.
     */
    public CSPContentManager(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    /**
     * If an equal address is already registered, checkIfBTExists swaps btServer for that stored
     * instance, so managers with the same host and port share one object.
     */
    public CSPContentManager(String friendlyName, String host, String port, String login, String password) {
        this.friendlyName = friendlyName;

        this.btServer = new CSPContentAddress(host, port);
        this.host = host;
        this.port = port;
        this.login = login;
        this.password = password;
        /*
         * Check if we have added this host/btServer already, if not add.
         */
        if (!checkIfBTExists()) {
            hostMap.add(btServer);
        }
    }

    /**
     * Appends to joinClauses and never clears it, so callers reset the list first, as
     * listenerIData does. Example: "a,b" yields "a" and "b", and empty tokens such as those in
     * "a,,b" are skipped.
     */
    public void createJoinClauseArray() {
        if (joinClause != null && joinClause.length() > 0) {
            StringTokenizer joinTokenizer = new StringTokenizer(joinClause, ",");

            while (joinTokenizer.hasMoreTokens()) {
                this.joinClauses.add(joinTokenizer.nextToken());
            }
        }
    }

    /**
     * Zips three parallel lists. indexID "3,5", operator "=,>" and searchString "abc,10" give
     * SearchString(3,"=","abc") and SearchString(5,">","10"). If the token counts differ, nothing
     * is added. A non-numeric index ID throws NumberFormatException from Integer.valueOf.
     */
    public void createSearchStringArray() {
        if (indexID != null && indexID.length() > 0) {
            StringTokenizer indexIDToken = new StringTokenizer(indexID, ",");
            StringTokenizer searchStringToken = new StringTokenizer(searchString, ",");
            StringTokenizer operatorToken = new StringTokenizer(operator, ",");

            if (checkIfTokenizerValid(indexIDToken, searchStringToken, operatorToken)) {
                while (indexIDToken.hasMoreTokens()) {
                    SearchString searchString = new SearchString(Integer.valueOf(indexIDToken.nextToken()), operatorToken.nextToken(),
                            searchStringToken.nextToken());
                    searchStrings.add(searchString);
                }
            }
        }
    }

    /**
     * Returns true only when no tokenizer is null and all have the same token count as the first.
     * A null or empty argument list also gives true.
     */
    public boolean checkIfTokenizerValid(StringTokenizer... tokenizer) {
        boolean valid = true;
        if (tokenizer != null) {
            int size = 0;
            for (int lp = 0; lp < tokenizer.length; lp++) {
                StringTokenizer tempToken = tokenizer[lp];
                if (tempToken == null) {
                    valid = false;
                    break;
                }

                if (lp == 0) {
                    size = tempToken.countTokens();
                } else {
                    if (size != tempToken.countTokens()) {
                        valid = false;
                        break;
                    }
                }
            }
        }
        return valid;
    }

    @Override
    public boolean readCRFile() throws Exception {
        boolean status = true;

        if (friendlyName != null && friendlyName.length() > 0) {
            File cfg = Server.getResources().getPackageConfigDir("WmPRT");

            StringBuffer eFormCRFile = new StringBuffer(friendlyName);
            eFormCRFile.append(".CSP");

            File btXML = new File(cfg, eFormCRFile.toString());

            // Set only when the password entry in the pipe changes. The file is rewritten only in
            // that case.
            boolean writeFile = false;
            try {
                IData pipe = IDataCodingUtil.getXmlCoder().readFromFile(btXML);

                IDataCursor pipeCursor = pipe.getCursor();
                host = IDataUtil.getString(pipeCursor, "host");
                port = IDataUtil.getString(pipeCursor, "port");
                // rejects a non-numeric port
                Integer.valueOf(port);
                btServer = new CSPContentAddress(host, port);

                login = IDataUtil.getString(pipeCursor, "login");

                // Example: friendlyName "hr" gives the handle "btHandle_hr".
                String passHandle = BT_HANDLE + friendlyName;
                  
                Object encPassword = IDataUtil.get(pipeCursor,"password");

                PasswordManager pm = OutboundPasswordStore.getSCPasswordManager();
                 
                try {
                    // A password already stored under the handle takes precedence over whatever
                    // the file holds.
                    WmSecureString passString = pm.retrievePassword(passHandle);
                    if (passString != null) {
                        password = passString.toString();

                        // A string left in the file is removed. It is replaced with the stored
                        // password's bytes only if it is a handle reference.
                        if (encPassword instanceof String) {
                            String pass = (String) encPassword;
                            IDataUtil.remove(pipeCursor,"password");
                            writeFile = true;
                            if (pass.contains("btHandle_")) {
                                IDataUtil.put(pipeCursor,"password",passString.toByteArray());
                            }
                        }
                    } else {
                        if (encPassword != null) {

                            // The byte form is what toBTIData and this method write. It is copied
                            // into the password manager and used directly.
                            if (encPassword instanceof byte[]) {
                                WmSecureString passEnc = new WmSecureString((byte[])encPassword);
                                pm.storePassword(passHandle, passEnc);
                                password = passEnc.toString();

                            } else if (encPassword instanceof String) {
                                String pass = (String) encPassword;
                                IDataUtil.remove(pipeCursor,"password");
                                // A handle reference with nothing stored under it is logged, and
                                // the password field keeps its previous value.
                                if (pass.contains("btHandle_")) {
                                    MessageLogger.exceptionGeneral(863, new Throwable(), new Object[]{null, friendlyName});
                                } else {
                                    // a plain-text password, first read: used now and kept as on later reads
                                    password = pass;
                                    pm.storePassword(passHandle, new WmSecureString(pass));
                                    IDataUtil.put(pipeCursor,"password",new WmSecureString(pass).toByteArray());
                                 }
                                writeFile = true;
                            }
                        }
                    }
                } catch (PasswordManagerException ePass) {
                    // Password errors are logged, and the rest of the configuration still loads.
                    MessageLogger.exceptionGeneral(863, new Throwable(), new Object[]{null, friendlyName});
                }

                ccsID = IDataUtil.getString(pipeCursor, "ccsID");
                isName = IDataUtil.getString(pipeCursor, "isName");
                // start nodes ("1,5") and events ("x-x-": CREATE, DELETE, UPDATE, DEACTIVATE); when
                // not set, node 7 and CREATE
                cmpStartNodes = IDataUtil.getString(pipeCursor, "cmpStartNodes");
                crudValues = IDataUtil.getString(pipeCursor, "crudValues");

                // Registers the address read from the file, or rebinds btServer to an equal one
                // that is already registered.
                if (!checkIfBTExists()) {
                    hostMap.add(btServer);
                }

                // Only the cursor is released here; the pipe IData itself is still written below.
                pipeCursor.destroy();
                
                if (writeFile) {
                    IDataCodingUtil.getXmlCoder().writeToFile(btXML, pipe);
                }

                // The repository must exist before listenerIData, which fills listenerMap and the
                // search fields. The docFilterIData result is not kept here.
                getRepo();
                
                listenerIData();
                docFilterIData();

            } catch (IOException e) {
                MessageLogger.exceptionGeneral(1800, e, new Object[] { null, friendlyName });
                status = false;
            }
        }

        return status;
    }

    public String getCMPStartNodes() {
        return this.cmpStartNodes;
    }

    @Override
    public String getFriendlyName() {
        return this.friendlyName;
    }

    public boolean isAlive() {
        return false;
    }

    /**
     * The stream port is the main port plus one, so port "5000" gives streamPort "5001". The
     * search and join fields reflect the last listener that was loaded.
     */
    public IData toDashboardIData() {
        IData crManager = IDataFactory.create();
        IDataCursor cursor = crManager.getCursor();
        IDataUtil.put(cursor, "friendlyName", this.friendlyName);
        IDataUtil.put(cursor, "host", this.host);
        IDataUtil.put(cursor, "port", this.btServer.getPort());
        IDataUtil.put(cursor, "streamPort", String.valueOf(Integer.parseInt(this.btServer.getPort()) + 1));
        IDataUtil.put(cursor, "login", this.login);

        IDataUtil.put(cursor, "crudValues", this.crudValues);
        IDataUtil.put(cursor, "cmpStartNodes", cmpStartNodes);
       
        IDataUtil.put(cursor, "searchStrings", searchStrings);
        IDataUtil.put(cursor, "indexID", indexID);
        IDataUtil.put(cursor, "operator", operator);
        IDataUtil.put(cursor, "searchString", searchString);
        IDataUtil.put(cursor, "joinClause", joinClause);
        IDataUtil.put(cursor, "joinClauses", joinClauses);
        cursor.destroy();
        return crManager;
    }

    public void setISName(String isName) {
        this.isName = isName;
    }

    /**
     * Builds the listener definition. With no start nodes it uses node "7", a null indexID becomes
     * an empty array, and the package, service and enable values are fixed. The friendly name here
     * is the address's server name, not the manager's.
     */
    public IData toListenerIData() {
        IData crManager = IDataFactory.create();
        IDataCursor cursor = crManager.getCursor();
        IDataUtil.put(cursor, "friendlyName", this.btServer.getServerFriendlyName());
        evaluateCRUDValues(cursor);

        IDataUtil.put(cursor, "nodeIDs", cmpStartNodes == null ? new String[] { "7" } : cmpStartNodes.split(","));
        IDataUtil.put(cursor, "indexIDs", indexID == null ? new String[] {} : indexID.split(","));
        IDataUtil.put(cursor, "isName", new String[] { isName == null ? "default" : isName });

        IDataUtil.put(cursor, "packageName", new String[] { "wm.econtent.econtent" });
        IDataUtil.put(cursor, "serviceName", new String[] { "publishCSPDoc" });
        IDataUtil.put(cursor, "enable", new String[] { "Yes" });

        cursor.destroy();

        return crManager;
    }

    /**
     * Maps the crudValues flags to event names. A null value gives CREATE, and an empty string
     * puts no eventType at all. "X-x-" is lowercased to "x-x-" and gives CREATE and UPDATE.
     * Exactly "xxxx", or a value with no 'x', gives "-".
     */
    private void evaluateCRUDValues(IDataCursor cursor) {

        if (crudValues == null) {
            IDataUtil.put(cursor, "eventType", new String[] { "CREATE" });
        } else if (crudValues != null && crudValues.length() > 0) {

            crudValues = crudValues.toLowerCase();

            if (crudValues.equals("xxxx")) {
                IDataUtil.put(cursor, "eventType", new String[] { "-" });
            } else {
                List<String> eventType = new ArrayList<String>();

                for (int lp = 0; lp < crudValues.length(); lp++) {
                    if (crudValues.charAt(lp) == 'x') {
                        eventType.add(CSPContentManager.EVENTS[lp]);
                    }
                }

                if (eventType.isEmpty()) {
                    IDataUtil.put(cursor, "eventType", new String[] { "-" });
                } else {
                    String eventArray[] = new String[eventType.size()];
                    eventType.toArray(eventArray);
                    IDataUtil.put(cursor, "eventType", eventArray);
                }
            }

        }
    }

    /**
     * Moves the listener to the given doc type and enables it. When isSignal is set, it also
     * switches the listener to the publish service for both signal and document.
     */
    public void addCSPListener(String docType, String listenerName, boolean isSignal) throws Exception {
        if (repo == null) {
            getRepo();
        }
        // reloaded, so a listener created on the content server since the start is found; an
        // unknown listener name leaves the repository unchanged
        ContentPair contentPair = getListenerMap().get(listenerName);
        if (contentPair != null) {
            String contentID = contentPair.getContentID();
            repo.updateListenerDocType(contentID, docType);
            repo.updateListener(contentID, "Yes");
            if (isSignal) {
                addSignalToCSPListener(listenerName, false);
            }
        }
    }

    
    /**
     * Uses listenerMap as last loaded, without reloading, so an unknown name does nothing.
     * signalOnly selects "publishCSPSignal"; otherwise the service is "publishCSPSignalAndDoc".
     */
    public void addSignalToCSPListener(String listenerName, boolean signalOnly) throws Exception {
        if (repo == null) {
            getRepo();
        }
        ContentPair contentPair = listenerMap.get(listenerName);
        if (contentPair != null) {
            String contentID = contentPair.getContentID();
            String publish = "publishCSPSignalAndDoc";
            if(signalOnly == true) {
                publish = "publishCSPSignal";
            }
            repo.updateListenerForSignal(contentID, publish);
        }
    }
    
    /**
     * Writes the password as secure-string bytes, the byte form that readCRFile accepts and passes
     * to the password manager.
     */
    public IData toBTIData() {
        IData crManager = IDataFactory.create();
        IDataCursor cursor = crManager.getCursor();
        IDataUtil.put(cursor, "friendlyName", this.friendlyName);
        IDataUtil.put(cursor, "host", this.host);
        IDataUtil.put(cursor, "port", this.port);
        IDataUtil.put(cursor, "crudValues", this.crudValues);
        IDataUtil.put(cursor, "login", this.login);

        WmSecureString passwordString = new WmSecureString(password);

        IDataUtil.put(cursor, "password", passwordString.toByteArray());

        IDataUtil.put(cursor, "cmpStartNodes", cmpStartNodes);

        cursor.destroy();
        return crManager;
    }


    /**
     * For each listener config from the repository, adds the connection fields, records the
     * name-to-content mapping, and attaches the parsed search strings and join clauses. The fields
     * must be read before the create methods run, because those methods parse the fields.
     */
    public List<IData> listenerIData() throws Exception {
        List<IData> listenerList = getRepo().listAllListenersIData(friendlyName);
        Iterator<IData> iter = listenerList.iterator();
        while (iter.hasNext()) {
            IData currentCFG = iter.next();
            IDataCursor cursor = currentCFG.getCursor();

            cspConnectionIData(cursor);
            indexID = (String) IDataUtil.get(cursor, "indexID");
            operator = (String) IDataUtil.get(cursor, "operator");
            searchString = (String) IDataUtil.get(cursor, "searchString");
            joinClause = (String) IDataUtil.get(cursor, "joinClause");
            String contentID = (String) IDataUtil.get(cursor, "contentID");
            String listenerName = (String) IDataUtil.get(cursor, "friendlyName");
            String docType = IDataUtil.getString(cursor, "docTypes");
            listenerMap.put(listenerName, new ContentPair(contentID, docType));
            
            // Fresh lists for each listener, so entries from the previous listener are not carried
            // over into the list that cursor already holds.
            joinClauses = new ArrayList<String>();
            createJoinClauseArray();

            searchStrings = new ArrayList();
            createSearchStringArray();
            IDataUtil.put(cursor, "searchStrings", searchStrings);
            IDataUtil.put(cursor, "joinClauses", joinClauses);
            IDataUtil.put(cursor, "cspStatus", "true");
            IDataUtil.put(cursor, "canBeReceive", "true");
            cursor.destroy();
        }
        return listenerList;
    }


    /**
     * Filters get the same connection fields as listeners, but "canBeReceive" is "false", which
     * marks them apart from listeners.
     */
    public List<IData> docFilterIData() throws Exception {
        List<IData> filterList = getRepo().listAllFiltersIData(friendlyName);
        Iterator<IData> iter = filterList.iterator();
        while (iter.hasNext()) {
            IData currentCFG = iter.next();
            IDataCursor cursor = currentCFG.getCursor();
            cspConnectionIData(cursor);
            IDataUtil.put(cursor, "cspStatus", "true");
            IDataUtil.put(cursor, "canBeReceive", "false");
            cursor.destroy();
        }
        return filterList;
    }
    
    
    @Override
    public List<IData> toIData() {
        IData crManager = IDataFactory.create();
        IDataCursor cursor = crManager.getCursor();
        cspConnectionIData(cursor);
        
        List<IData> crManagerList = null;
        try {
            getRepo();
            if (repo != null && repo.isLive() == false) {
                crManagerList = new ArrayList<IData>();
                IDataUtil.put(cursor, "friendlyName", this.friendlyName);
                IDataUtil.put(cursor, "cspStatus", "false");
                crManagerList.add(crManager);
            } else {
                crManagerList = listenerIData();
                List<IData> docFilterList = docFilterIData();
                if (crManagerList != null && docFilterList != null) {
                    crManagerList.addAll(docFilterList);
                } else if(crManagerList == null && docFilterList != null) {
                    crManagerList = docFilterList;
                } else if(docFilterList == null && crManagerList == null) {
                    crManagerList = new ArrayList<IData>();
                }
            }
        } catch (Exception e) {
            crManagerList = new ArrayList<IData>();
            IDataUtil.put(cursor, "friendlyName", this.friendlyName);
            IDataUtil.put(cursor, "cspStatus", "false");
            crManagerList.add(crManager);
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.destroy();
            }
        }
        return crManagerList;
    }

    /**
     * Copies host, port, login and the password, as secure-string bytes, into the given record.
     */
    private void cspConnectionIData(IDataCursor cursor) {
        IDataUtil.put(cursor, "host", this.host);
        IDataUtil.put(cursor, "port", this.port);
        IDataUtil.put(cursor, "login", this.login);

        WmSecureString passwordString = new WmSecureString(password);

        IDataUtil.put(cursor, "password", passwordString.toByteArray());
    }

    /**
     * Scans the shared set with equals. On a match it also replaces btServer with the stored
     * instance, so the method has this side effect as well as its result.
     */
    public boolean checkIfBTExists() {
        boolean result = false;
        Iterator<CSPContentAddress> iter = CSPContentManager.hostMap.iterator();
        while (iter.hasNext()) {
            CSPContentAddress key = iter.next();
            if (key.equals(btServer)) {
                btServer = key;
                result = true;
                break;
            }
        }
        return result;
    }
    
    /**
     * Splits the repository's ";"-separated answer into a set, so "Root;Forms" gives {Root,
     * Forms}. Without an existing repo, or on error, the set comes back empty.
     */
    public Set<String> getNodeNames() {
        Set<String> nodeIDs = new HashSet<String>();
        String result = null;
        if (repo != null) {
            try {
                result = repo.getNodeNames(cmpStartNodes == null ? new String[] { "7" } : cmpStartNodes.split(","));
                if (result != null) {
                    String[] nodeNames = result.split(";");
                    for (int lp = 0; lp < nodeNames.length; lp++) {
                        nodeIDs.add(nodeNames[lp]);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return nodeIDs;
    }

    @Override
    public EContentRepository getRepo() throws Exception {
        if (repo == null) {
            repo = new EContentRepository(btServer.getServerFriendlyName(), btServer.getHost(), btServer.getPort(), login, password);
        } else {
            if (!repo.isLive()) {
                repo.getRepo();
            }
        }
        return repo;
    }

    /**
     * Returns the static map, shared by every manager.
     */
    public ConcurrentMap<String, List<ModelIdentifier>> getCSPDocs() {
        return cspDocs;
    }
    
    /**
     * Reloads from the repository on each call, which also overwrites the search and join fields.
     * On failure the error is printed and the map as it stands is returned.
     */
    public Map<String, ContentPair> getListenerMap() {
        try {
            listenerIData();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return listenerMap;
    }

    /**
     * Returns {docType, contentID} for the named listener after a reload, or null if the name is
     * not in the map.
     */
    public String[] getContentInfo(String listenerName) {
        String[] contentInfo = null;

        if (getListenerMap() != null) {
            System.out.println("ListenerMap: " + listenerMap.keySet());

            ContentPair content = listenerMap.get(listenerName);
            if (content != null) {
                contentInfo = new String[2];
                contentInfo[0] = content.getDocType();
                contentInfo[1] = content.getContentID();
            }
        }
        return contentInfo;
    }
}
