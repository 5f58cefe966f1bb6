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
import com.wm.data.IDataUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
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

public class AACase
{
	static String cookieString = "";
	static String AADomain = "";
	static String username = "";
	static String password = "";

	public static final void startCase ( IData document ) throws ServiceException, ISRuntimeException
	{
		IDataCursor pipelineCursor = document.getCursor();
		
		String caseId = ServiceUtils.getRequiredParam(document, "AACaseID");
		AADomain = ServiceUtils.getRequiredParam(document, "AADomain");
		username = ServiceUtils.getRequiredParam(document, "AAUserName");
		password = ServiceUtils.getRequiredParam(document, "AAPassword");
		
		String sp = ServiceUtils.getRequiredParam ( document, "CaseData" );
		
		String baseUrl = "http://" + AADomain + "/networking/rest";
		String baseUrlrecord = baseUrl + "/record/cases?fieldList=*&pageSize=10";
		cookieString = login();
		
        System.out.println("All cases:\n  ");

		try
		{
		System.out.println("ADD cases:\n  ");
        HttpClient hclient = new HttpClient();
        PostMethod postMethod = new PostMethod (baseUrl + "/record/" + caseId + "?retrieveRecord=true");
        System.out.println("string " + sp);
        postMethod.setRequestEntity(new StringRequestEntity(sp, "application/xml", "UTF-8"));
        postMethod.addRequestHeader("Cookie", cookieString);
        int executeMethod = hclient.executeMethod(postMethod);

        IDataUtil.put( pipelineCursor, "Case Queue" , executeMethod);
        
		}
		catch (Exception e)
		{
        	System.out.println(e.getMessage());
        	e.printStackTrace();
        	return;
		}
    	finally
    	{
            System.out.println("Logout ");
    	}

	}



/*
 * Logs in to the case server by posting the credentials as XML and returns
 * the session cookies from the response.
 */

private static String login()
{
    String baseUrl = "http://" + AADomain + "/networking/rest";
    String logout_url = baseUrl + "/logout";
    String login_url = baseUrl + "/login";
      
    String xml = new StringBuilder().append("<platform>")
        .append("<login><userName>")
        .append(escapeXml(username)).append("</userName>")
        .append("<password>").append(escapeXml(password)).append("</password>")
        .append("</login>")
        .append("</platform>").toString();
    String cookieString = "";
    
    try {
        DefaultHttpClient httpClient = new DefaultHttpClient();
         
        HttpPost postRequest = new HttpPost(login_url);
        StringEntity input = new StringEntity(xml); 
        input.setContentType("application/xml");
        postRequest.setEntity(input);
        
        HttpResponse response = httpClient.execute(postRequest);
        if (response.getStatusLine().getStatusCode() != 200) {
            throw new RuntimeException("Failed : HTTP error code : "
                + response.getStatusLine().getStatusCode());
        }  
        
        Header[] headers = response.getHeaders("Set-Cookie");
        for (Header h : headers)
        {
            cookieString += h.getValue().toString() + "; " ;
        }       

       httpClient.getConnectionManager().shutdown();

       } 
    catch (Exception e) {
        e.printStackTrace();
    }        
    return cookieString;
}

// Escapes XML special characters so the credentials cannot alter the request document
private static String escapeXml(String value)
{
    if (value == null)
        return null;
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&apos;");
}

public static void aaCaseCallback ( IData document )
throws ServiceException
{
		IDataCursor pipelineCursor = document.getCursor();
		
		String recordId = ServiceUtils.getRequiredParam(document, "recordId");
		String caseId = ServiceUtils.getRequiredParam(document, "caseId");

		System.out.println(" CALLBACK - AA callback was made. recordId and caseId are: " + recordId + "  " + caseId);
		
		Map <String, String>caseReturnData = getCaseData(recordId, caseId);
		
		String pid = caseReturnData.get("cases_processinstanceid_899521965");
		String iter = caseReturnData.get("processiteration_899521965");
		String mid = caseReturnData.get("processmodelid_899521965");
		String vers = caseReturnData.get("processmodelversion_899521965");
		String sid = caseReturnData.get("processstepid_899521965");
		String spid = caseReturnData.get("subprocessID");
		String lserver = caseReturnData.get("logicalserver_899521965");
		StepPipeline stepPipe = new StepPipeline();
		
		int liveTransitions = 0;
		List stepEvents = null;

		try
		{
			stepEvents = Storage.getStepEventData(pid + ":" + vers, sid, null, null, false);
		}
		catch (ISRuntimeException e1)
		{
			e1.printStackTrace();
		}
		catch (ProcessException e1)
		{
			e1.printStackTrace();
		}

		Iterator it = stepEvents.iterator();

		while (it.hasNext())
		{
			Event evt = (Event) it.next();
			evt.getMetaData();
			stepPipe.merge(evt);
		}
		pipelineCursor.destroy();

		ModelIdentifier modelIdentifier = new ModelIdentifier(mid, vers);

		String targetSid = sid;

		try
		{
			QualityOfService qos = Storage.getModelQoS(modelIdentifier);
			ProcessStatus status = Storage.getStatus(pid + ":" + iter, false, qos.isVolatileTracking());
			PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelIdentifier);

			if (!status.isRunning(frag.isFailedNotEscalatedConsideredRunning()))
			{
				// we are no longer running. log and return
				JL.logExecution(2, 911, new Object[] { pid + ":" + iter });
				return;
			}

		}
		catch (ProcessException e)
		{
			ServiceUtils.rethrow( e, "wm.prt.AACase", "aaCaseCallback" );
		}
		
		
		try
		{
			IData evt = StatusManager.createChangeEvent(pid, Integer.valueOf(iter), modelIdentifier,
					PRTConstants.instanceAction(12), Boolean.valueOf(false), null,
					IDataCodingUtil.binEncode(stepPipe.getPipe()), targetSid, Boolean.valueOf(false));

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

private static Map <String, String> getCaseData(String recordId, String caseId)
{
	String url = "http://" + AADomain + "/networking/rest/record/" + caseId + "/" + recordId; 
    DefaultHttpClient httpClient = new DefaultHttpClient();
     
   try {
        HttpGet getRequest = new HttpGet(url);
        getRequest.addHeader("accept", "application/xml");
        getRequest.setHeader("Cookie", cookieString);

        HttpResponse response = httpClient.execute(getRequest);
        if (response.getStatusLine().getStatusCode() != 200)
        {
            throw new RuntimeException("Failed : HTTP error code : " + response.getStatusLine().getStatusCode());
        }
        System.out.println("Output from Server .... \n");
        Map <String, String> returnDataMap = getOutputs(response.getEntity().getContent());
        return returnDataMap;
        
        
	} 
    catch (HttpException e)
    {
        System.err.println("Fatal protocol violation: " + e.getMessage());
    	e.printStackTrace();
    } 
    catch (IOException e)
    {
        System.err.println("Fatal transport error: " + e.getMessage());
    	e.printStackTrace();
    }
    finally
    {
            httpClient.getConnectionManager().shutdown();
    }
    return null;
}
public static Map <String, String> getOutputs(InputStream xmlIn)
{
	Map <String, String> caseData = new HashMap<String, String>();
	try {
    DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
    docFactory.setNamespaceAware(true); // never forget this!
    docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
    Document doc = docBuilder.parse(new InputSource(xmlIn));
    NodeList recordNodes = doc.getElementsByTagName("record");
    Node recordNode = null;
    NodeList nodes = null;
    Node node=null;
    for (int i = 0; i < recordNodes.getLength(); i++)
    {
    	recordNode = recordNodes.item(i);
    	System.out.println(" localname1 is " + recordNode.getLocalName());
    	System.out.println(" value1 is " + recordNode.getNodeValue());
    	System.out.println(" nodename1 is " + recordNode.getNodeName());
    	System.out.println(" first child1 nodename  is " + recordNode.getFirstChild().getNodeName());
    	nodes = recordNode.getChildNodes();

    	System.out.println(" record size is " + nodes.getLength());
    	for (int j = 0; j < nodes.getLength(); j++)
    	{
    		node = nodes.item(j);
    		System.out.println(" localname is " + node.getLocalName());
    		System.out.println(" textContent is " + node.getTextContent());		
    		caseData.put(node.getLocalName(), node.getTextContent());
    	}
    }
 }
 catch (Exception e)
 {
     e.printStackTrace(System.out);
 }
 catch (Throwable t)
 {
     // return whatever was collected
 }
	return caseData;
}
}
