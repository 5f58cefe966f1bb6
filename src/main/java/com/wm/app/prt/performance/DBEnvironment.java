/*
 * Records one server's database connection pool settings (server name, minimum and maximum
 * connections, idle timeout) and renders them three ways: as IData for coding, as a labelled IData
 * through format, and as CSV rows. exportToCSV writes a collection of these objects to a file and
 * puts the header on the first row only. EnvironmentCollector builds instances from the pool
 * configuration and uses -1 for any value it could not read.
 */
package com.wm.app.prt.performance;

import com.wm.app.prt.ProcessException;
import com.wm.app.prt.util.FileUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataCodable;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;

public class DBEnvironment implements IDataCodable
{
	private String serverName;
	private long minConn;
	private long maxConn;
	private long idleTimeout;
	
	public DBEnvironment()
	{
	}
	
	public DBEnvironment(String serverName, long minConn, long maxConn, long idleTimeout)
	{
		this.serverName = serverName;
		this.minConn = minConn;
		this.maxConn = maxConn;
		this.idleTimeout = idleTimeout;
	}
	
	public String getServerName()
	{
		return serverName;
	}
	
	public void setServerName(String serverName)
	{
		this.serverName = serverName;
	}
	
	public long getMinConn()
	{
		return minConn;
	}
	
	public void setMinConn(long minConn)
	{
		this.minConn = minConn;
	}
	
	public long getMaxConn()
	{
		return maxConn;
	}
	
	public void setMaxConn(long maxConn)
	{
		this.maxConn = maxConn;
	}

	public long getIdleTimeout()
	{
		return idleTimeout;
	}
	
	public void setIdleTimeout(long idleTimeout)
	{
		this.idleTimeout = idleTimeout;
	}
	
	public IData getIData()
	{
		IData returnData = IDataFactory.create();
		IDataCursor returnDataCur = returnData.getCursor();
		
		IDataUtil.put(returnDataCur, "serverName", this.serverName);
		// The long fields are put as boxed Long values, which is the type setIData casts back to.
		IDataUtil.put(returnDataCur, "minConn", this.minConn);
		IDataUtil.put(returnDataCur, "maxConn", this.maxConn);
		IDataUtil.put(returnDataCur, "idleTimeout", this.idleTimeout);
		returnDataCur.destroy();
		
		return returnData;
	}

	public void setIData(IData data)
	{
		IDataCursor dataCursor = data.getCursor();
		
		if (dataCursor.first("serverName"))
			serverName = (String)dataCursor.getValue();
		// The casts expect Long, so a value stored as a String or an Integer raises
		// ClassCastException. Input must come from getIData or use the same types.
		if (dataCursor.first("minConn"))
			minConn = (Long)dataCursor.getValue();
		if (dataCursor.first("maxConn"))
			maxConn = (Long)dataCursor.getValue();
		if (dataCursor.first("idleTimeout"))
			idleTimeout = (Long)dataCursor.getValue();
		
		dataCursor.destroy();
	}
	
	/**
	 * With a header, the two lines are joined by a newline, for example
	 * "ServerName,MinConn,MaxConn,IdleTimeout\nsrv1,2,10,60000". Without one, only the detail row
	 * is returned.
	 */
	public String toCSV(boolean withHeader)
	{
		if (withHeader)
			return getHeader() + "\n" + getDetail();
		else
			return getDetail();
	}
	
	protected String getHeader()
	{
		return "ServerName,MinConn,MaxConn,IdleTimeout";
	}
	
	protected String getDetail()
	{
		// Fields are concatenated as they are, so a null server name prints as "null".
		return serverName + "," + minConn + "," + maxConn + "," + idleTimeout;
	}
	
	/**
	 * Leaves out the server name and gives each number as a string under a display label
	 * containing spaces.
	 */
	public IData format()
	{
		IData returnData = IDataFactory.create();
		IDataCursor returnDataCur = returnData.getCursor();
		
		IDataUtil.put(returnDataCur, "Min Conn", String.valueOf(this.minConn));
		IDataUtil.put(returnDataCur, "Max Conn", String.valueOf(this.maxConn));
		IDataUtil.put(returnDataCur, "Idle Timeout", String.valueOf(this.idleTimeout));
		returnDataCur.destroy();
		
		return returnData;
	}

	public static void exportToCSV(String fileName, String validDirName, Collection envData) throws IOException, ProcessException
	{
		// The check runs before PrintWriter creates or truncates the file, so a rejected name
		// leaves the file untouched.
		FileUtils.validateFile(fileName, validDirName, true);
		
		PrintWriter csvFile = new PrintWriter(fileName);
		
		// withHeader is true only for the first element, so the header is written once, and an
		// empty collection leaves an empty file. Every element must be a DBEnvironment, or the
		// cast fails.
		boolean withHeader = true;
		Iterator iter = envData.iterator();
		while (iter.hasNext())
		{
			DBEnvironment dbEnv = (DBEnvironment) iter.next();
			csvFile.println(dbEnv.toCSV(withHeader));
			
			withHeader = false;
		}
		
		csvFile.close();
	}
}
