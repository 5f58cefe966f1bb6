/*
 * Links process steps to a case server over its REST interface. startCase logs in through login,
 * which posts the escaped credentials and gathers the Set-Cookie values, then posts the case data
 * to the case's record URL with that cookie. aaCaseCallback logs in the same way and fetches one
 * record through getCaseData, which hands the reply to getOutputs to flatten it into a map from
 * element names to text. It then uses the process fields in that map to find the waiting step,
 * merges the step's queued events with the record fields, and publishes a restart event. Nothing
 * is kept between calls: each call builds its own HTTP client and cookie string.
 */
package wm.prt;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.EventPublish;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.PRTConstants;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.ProcessStatus;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.StatusManager;
import com.wm.app.prt.StepPipeline;
import com.wm.app.prt.aacase.Case;
import com.wm.app.prt.event.Event;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.resources.logging.JL;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.util.IDataCodingUtil;
import com.wm.app.prt.util.JMSUtils;
import com.wm.app.prt.util.ServiceUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Case steps on a case server: startCase creates the step's case record (Case.prepareCaseInput);
 * aaCaseCallback, called when the case is done, restarts the waiting step with the record's
 * fields. Each call logs in on its own: no server, login or session is kept between calls.
 */
public class AACase
{
	/** In: AACaseID, AADomain (host:port), AAUserName, AAPassword, CaseData; Out: "Case Queue", the HTTP status of the create. A failed login or create throws. */
	public static final void startCase ( IData document ) throws ServiceException, ISRuntimeException
	{
		IDataCursor pipelineCursor = document.getCursor();
		
		String caseId = ServiceUtils.getRequiredParam(document, "AACaseID");
		String AADomain = ServiceUtils.getRequiredParam(document, "AADomain");
		String username = ServiceUtils.getRequiredParam(document, "AAUserName");
		String password = ServiceUtils.getRequiredParam(document, "AAPassword");
		
		String caseData = ServiceUtils.getRequiredParam ( document, "CaseData" );
		
		String baseUrl = "https://" + AADomain + "/networking/rest";
		// Login runs before the try, so its ServiceException passes straight out to the caller.
		String cookieString = login(AADomain, username, password);

		try
		{
        HttpClient hclient = new HttpClient();
        // The case id is placed in the path unencoded.
        PostMethod postMethod = new PostMethod (baseUrl + "/record/" + caseId + "?retrieveRecord=true");
        postMethod.setRequestEntity(new StringRequestEntity(caseData, "application/xml", "UTF-8"));
        postMethod.addRequestHeader("Cookie", cookieString);
        int httpStatus = hclient.executeMethod(postMethod);
        // The connection is released before the status check, so it is freed even when the check
        // below throws. The response body is never read.
        postMethod.releaseConnection();
        // Integer division accepts any 2xx status: 201/100 = 2 passes, while 302/100 = 3 throws.
        if (httpStatus / 100 != 2)
            throw new ServiceException("case " + caseId + " not created on " + AADomain + ": HTTP status " + httpStatus);

        // The status goes into the pipeline as an Integer and is the service's only output.
        IDataUtil.put( pipelineCursor, "Case Queue" , httpStatus);
        
		}
		catch (IOException e)
		{
			// The encoding error StringRequestEntity can raise for "UTF-8" is an IOException too,
			// so it ends up here.
			throw new ServiceException(e);
		}
    	finally
    	{
            // The cursor is destroyed on every exit from the try, including the status exception.
            pipelineCursor.destroy();
    	}

	}



/*
 * Logs in to the case server by posting the credentials as XML and returns
 * the session cookies from the response.
 */

private static String login(String AADomain, String username, String password) throws ServiceException
{
    String baseUrl = "https://" + AADomain + "/networking/rest";
    String logout_url = baseUrl + "/logout";
    String login_url = baseUrl + "/login";
      
    // Both credentials are escaped, so a password "a<b" is sent as "a&lt;b".
    String xml = new StringBuilder().append("<platform>")
        .append("<login><userName>")
        .append(escapeXml(username)).append("</userName>")
        .append("<password>").append(escapeXml(password)).append("</password>")
        .append("</login>")
        .append("</platform>").toString();
    // A response with no Set-Cookie header returns this empty string.
    String cookieString = "";
    DefaultHttpClient httpClient = new DefaultHttpClient();
    
    try {
        HttpPost postRequest = new HttpPost(login_url);
        StringEntity input = new StringEntity(xml); 
        input.setContentType("application/xml");
        postRequest.setEntity(input);
        
        HttpResponse response = httpClient.execute(postRequest);
        // Only exactly 200 counts as a successful login, while startCase accepts any 2xx for the
        // create.
        if (response.getStatusLine().getStatusCode() != 200) {
            throw new ServiceException("login to case server " + AADomain + " failed: HTTP status "
                + response.getStatusLine().getStatusCode());
        }  
        
        Header[] headers = response.getHeaders("Set-Cookie");
        for (Header h : headers)
        {
            // Each full header value, including any attributes, is followed by "; ". Two headers
            // "A=1" and "B=2" give "A=1; B=2; ".
            cookieString += h.getValue().toString() + "; " ;
        }       
       } 
    catch (IOException e) {
        throw new ServiceException(e);
    }        
    finally {
       // Runs whether login succeeds or throws; the client is not reused after this.
       httpClient.getConnectionManager().shutdown();
    }
    return cookieString;
}

// Escapes XML special characters so the credentials cannot alter the request document
private static String escapeXml(String value)
{
    // Null comes back unchanged, and the StringBuilder in login then appends it as the text
    // "null".
    if (value == null)
        return null;
    // "&" must be replaced first; if it came later, the "&" inside "&lt;" would be escaped again:
    // "<" to "&lt;" to "&amp;lt;".
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&apos;");
}

/**
 * In: recordId and caseId of a case record startCase created; AADomain, AAUserName and AAPassword
 * name the case server and its login, else the settings watt.prt.AACase.domain, .user and .password
 * do. Reads the record and restarts its step (which waits with its pipeline queued) with the
 * stored pipeline and the record's fields under Outputs.
 */
public static void aaCaseCallback ( IData document )
throws ServiceException
{
		// param reads the domain and credentials through this cursor, so it is destroyed only
		// after login.
		IDataCursor pipelineCursor = document.getCursor();
		
		String recordId = ServiceUtils.getRequiredParam(document, "recordId");
		String caseId = ServiceUtils.getRequiredParam(document, "caseId");
		// A pipeline value wins over the system property; see param.
		String domain = param(pipelineCursor, Case.KEY_DOMAIN, "watt.prt.AACase.domain");
		String cookie = login(domain, param(pipelineCursor, Case.KEY_USERNAME, "watt.prt.AACase.user"),
				param(pipelineCursor, Case.KEY_PASSWORD, "watt.prt.AACase.password"));
		pipelineCursor.destroy();

		Map <String, String> caseReturnData = getCaseData(domain, cookie, recordId, caseId);
		
		// The names are the local names of the record's child elements as getOutputs collects
		// them. The model version may be missing; the other four fields are required.
		String pid = caseReturnData.get("cases_processinstanceid_899521965");
		String iter = caseReturnData.get("processiteration_899521965");
		String mid = caseReturnData.get("processmodelid_899521965");
		String vers = caseReturnData.get("processmodelversion_899521965");
		String sid = caseReturnData.get("processstepid_899521965");
		if (pid == null || iter == null || mid == null || sid == null)
			throw new ServiceException("record " + recordId + " of case " + caseId + " names no process step");
		StepPipeline stepPipe = new StepPipeline();

		ModelIdentifier modelIdentifier = new ModelIdentifier(mid, vers);

		String targetSid = sid;

		try
		{
			QualityOfService qos = Storage.getModelQoS(modelIdentifier);
			// Status is keyed by "pid:iter", so pid "P1" with iter "3" gives "P1:3".
			ProcessStatus status = Storage.getStatus(pid + ":" + iter, false, qos.isVolatileTracking());
			PRTFragmentDef frag = ModelIndexer.getFragmentForStep(modelIdentifier, sid);

			// A step that is not in the model, or a process that is no longer running, is logged
			// and ends the callback normally without any restart.
			if (frag == null || !status.isRunning(frag.isFailedNotEscalatedConsideredRunning()))
			{
				// we are no longer running. log and return
				JL.logExecution(2, 911, new Object[] { pid + ":" + iter });
				return;
			}
			// the step's pipeline, queued at the step (in the step's store) while the case is open
			List stepEvents = Storage.getStepEventData(pid + ":" + iter, sid, null, null, qos.optimizeVolatileTracking(frag.getStep(sid)));
			// An empty list means nothing is queued for this step, so there is nothing to restart.
			if (stepEvents.isEmpty())
				throw new ServiceException("step " + sid + " of process " + pid + ":" + iter + " waits for no case");
			// Events are merged in list order, so later ones can overwrite earlier values in
			// stepPipe.
			for (Object evt : stepEvents)
				stepPipe.merge((Event) evt);
			IData outputs = IDataFactory.create();
			IDataCursor outCursor = outputs.getCursor();
			// The null key that getOutputs can store for text or whitespace children is skipped
			// here.
			for (Map.Entry<String, String> field : caseReturnData.entrySet())
				if (field.getKey() != null)
					IDataUtil.put(outCursor, field.getKey(), field.getValue());
			outCursor.destroy();
			outCursor = stepPipe.getPipe().getCursor();
			// The record's fields go under Case.KEY_CASE_OUTPUTS in the merged pipeline, replacing
			// any value already there.
			IDataUtil.put(outCursor, Case.KEY_CASE_OUTPUTS, outputs);
			outCursor.destroy();
		}
		catch (ProcessException e)
		{
			ServiceUtils.rethrow( e, "wm.prt.AACase", "aaCaseCallback" );
		}
		
		
		try
		{
			// iter must be a decimal integer, or Integer.valueOf throws NumberFormatException
			// instead of ServiceException. The pipeline is binary-encoded, and the target step is
			// sid.
			IData evt = StatusManager.createChangeEvent(pid, Integer.valueOf(iter), modelIdentifier,
					PRTConstants.instanceAction(12), Boolean.valueOf(false), null,
					IDataCodingUtil.binEncode(stepPipe.getPipe()), targetSid, Boolean.valueOf(false));

			// With messaging, the event goes out as the Restart control event; without it, it is
			// published locally as a change command.
			if (JMSUtils.isMessagingEnabled)
			{
				// with messaging
				EventPublish.sendControlEvent(evt, "wm.prt.status:Restart");
			}
			else
			{
				// without messaging
				EventPublish.publishLocalEvent(evt, "wm.prt.status:ChangeCommand");
			}

		}
		catch (ProcessException pex)
		{
			ServiceUtils.rethrow( pex, "wm.prt.AACase", "aaCaseCallback" );
		}
}

/** The pipeline's value of key, else the setting; throws when neither is there. */
private static String param(IDataCursor cursor, String key, String setting) throws ServiceException
{
	String value = IDataUtil.getString(cursor, key);
	// A pipeline value of "" is not null, so the setting is never consulted and the empty check
	// below throws.
	value = value != null ? value : System.getProperty(setting);
	if (value == null || value.isEmpty())
		throw new ServiceException("no " + key + " given and no setting " + setting);
	return value;
}

private static Map <String, String> getCaseData(String AADomain, String cookieString, String recordId, String caseId) throws ServiceException
{
	// The URL has the case id first, then the record id.
	String url = "https://" + AADomain + "/networking/rest/record/" + caseId + "/" + recordId; 
    DefaultHttpClient httpClient = new DefaultHttpClient();
     
   try {
        HttpGet getRequest = new HttpGet(url);
        // getOutputs parses the body as XML.
        getRequest.addHeader("accept", "application/xml");
        getRequest.setHeader("Cookie", cookieString);

        HttpResponse response = httpClient.execute(getRequest);
        if (response.getStatusLine().getStatusCode() != 200)
        {
            throw new ServiceException("record " + recordId + " of case " + caseId + " not read from " + AADomain + ": HTTP status " + response.getStatusLine().getStatusCode());
        }
        // The body stream must be parsed here, before the finally block shuts down the connection
        // manager and closes it.
        return getOutputs(response.getEntity().getContent());
	} 
    catch (IOException e)
    {
        throw new ServiceException(e);
    }
    finally
    {
            httpClient.getConnectionManager().shutdown();
    }
}
/**
 * Maps each child node of every record element to its text content, keyed by local name. A later
 * record's field overwrites a same-named earlier one. Text and whitespace nodes have a null local
 * name, so they all share one null key.
 */
public static Map <String, String> getOutputs(InputStream xmlIn)
{
	Map <String, String> caseData = new HashMap<String, String>();
	try {
    DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
    // Without namespace awareness, getLocalName returns null for elements and every field would
    // land under the null key.
    docFactory.setNamespaceAware(true); // never forget this!
    // A reply that contains any DOCTYPE fails to parse and so yields an empty map.
    docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
    Document doc = docBuilder.parse(new InputSource(xmlIn));
    // This matches elements whose qualified name is "record" at any depth of the document.
    NodeList recordNodes = doc.getElementsByTagName("record");
    Node recordNode = null;
    NodeList nodes = null;
    Node node=null;
    for (int i = 0; i < recordNodes.getLength(); i++)
    {
    	recordNode = recordNodes.item(i);
    	nodes = recordNode.getChildNodes();
    	for (int j = 0; j < nodes.getLength(); j++)
    	{
    		node = nodes.item(j);
    		caseData.put(node.getLocalName(), node.getTextContent());
    	}
    }
 }
 catch (Exception e)
 {
     // After a parse or read failure, the fields collected so far are still returned.
     e.printStackTrace(System.out);
 }
 catch (Throwable t)
 {
     // return whatever was collected
 }
	// The map is never null; it is empty when nothing was parsed.
	return caseData;
}
}
