package wm.prt;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.HealthCheck;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.resources.MessageUtil;
import com.wm.app.prt.util.DiagnosticData;
import com.wm.app.prt.util.InspectDB;
import com.wm.app.prt.util.ServiceUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Diagnostic services: the database snapshot of an instance, the diagnostic zip of an instance and
 * the engine's health.
 */
public class debug
{
	/**
	 * Puts into the pipeline every engine and audit row of an instance iteration and of its direct
	 * children (InspectDB): in InstanceId and InstanceIteration (an Integer or a string; when
	 * absent, InstanceId may be the combined id:iteration).
	 */
	public static void inspectDB ( IData pipeline ) throws ServiceException
	{
		try
		{
			String id = ServiceUtils.getRequiredParam ( pipeline, "InstanceId" );
			IDataCursor c = pipeline.getCursor();
			// Read as Object, so InstanceIteration may be an Integer or a String.
			Object iter = IDataUtil.get ( c, "InstanceIteration" );
			c.destroy();
			// A non-numeric InstanceIteration throws NumberFormatException here, which is rethrown
			// as a service error.
			int iteration = iter != null ? Integer.parseInt ( iter.toString().trim() ) : AuditLogging.getIteration ( id );
			// With InstanceIteration given, InstanceId is used as it is; without it, InstanceId is
			// split as a combined id:iteration.
			IDataUtil.merge ( InspectDB.inspectDB ( iter != null ? id : AuditLogging.getProcessID ( id ), iteration ), pipeline );
		}
		catch ( Exception e )
		{
			ServiceUtils.rethrow ( e, "wm.prt.debug", "inspectDB" );
		}
	}

	/**
	 * Writes the diagnostic zip of an instance under packages/WmPRT/pub/ (process definition, QoS
	 * settings, engine version, database versions, inspectDB.xml, instance log, model package,
	 * errors.txt when a part failed): in ProcessInstanceID; out zipFile and entries.
	 */
	public static void saveDiagnosticData ( IData pipeline ) throws ServiceException
	{
		try
		{
			String pid = ServiceUtils.getRequiredParam ( pipeline, "ProcessInstanceID" );
			String name = DiagnosticData.getProcessName ( pid );
			// For example name Order and pid abc:2 give Order_abc_2.zip; a null process name gives
			// the prefix instance.
			File zip = new File ( Server.getResources().getPackagePubDir ( "WmPRT" ), ( name == null ? "instance" : name ) + "_"
					+ AuditLogging.getProcessID ( pid ) + "_" + AuditLogging.getIteration ( pid ) + ".zip" );
			ZipOutputStream out = new ZipOutputStream ( new FileOutputStream ( zip ) );
			try
			{
				// Every part is passed to addErrors as its result in this order; addErrors writes
				// errors.txt when a part failed.
				DiagnosticData.addErrors ( new String[] { DiagnosticData.saveProcessFile ( pid, out ),
						DiagnosticData.saveModelQoS ( pid, out ), DiagnosticData.savePEVersion ( out ),
						DiagnosticData.saveDBConfiguration ( out ), DiagnosticData.saveInspectDBOutput ( pid, out ),
						DiagnosticData.saveInstanceLog ( pid, out ), DiagnosticData.saveModelPackage ( pid, out ) }, out );
			}
			finally
			{
				// Closing writes the zip's central directory, so the file can be reopened and
				// listed only after this.
				out.close();
			}
			List<String> entries = new ArrayList<String>();
			// The listing comes from the finished file, so entries shows what was actually
			// written, errors.txt included.
			try ( ZipFile zf = new ZipFile ( zip ) )
			{
				for ( Enumeration<? extends ZipEntry> e = zf.entries(); e.hasMoreElements(); )
					entries.add ( e.nextElement().getName() );
			}
			IDataCursor c = pipeline.getCursor();
			IDataUtil.put ( c, "zipFile", zip.getPath() );
			IDataUtil.put ( c, "entries", entries.toArray ( new String[entries.size()] ) );
			c.destroy();
		}
		catch ( Exception e )
		{
			ServiceUtils.rethrow ( e, "wm.prt.debug", "saveDiagnosticData" );
		}
	}

	/**
	 * The health of the engine: out checks (name, title, status 1 green, 2 yellow, 3 red, message)
	 * and startupMessages (source, messages).
	 */
	public static void getHealthStatus ( IData pipeline ) throws ServiceException
	{
		Locale locale = Locale.getDefault();
		HealthCheck.HealthCheckEnum[] all = HealthCheck.HealthCheckEnum.values();
		IData[] checks = new IData[all.length];
		for ( int i = 0; i < all.length; i++ )
		{
			HealthCheck.HealthCheckStatus s;
			try
			{
				// A check that throws is reported red with the exception text instead of failing
				// the whole service.
				s = all[i].getStatus ( locale );
			}
			catch ( Exception e )
			{
				s = new HealthCheck.HealthCheckStatus ( HealthCheck.STATUS_RED, String.valueOf ( e ) );
			}
			checks[i] = IDataFactory.create ( new Object[][] { { "name", all[i].name() },
					{ "title", msg ( locale, all[i].getPRTMessage(), null ) }, { "status", s.value }, { "message", s.message } } );
		}
		List<IData> startup = new ArrayList<IData>();
		// Keys are cast to Integer message codes and values to lists of HealthCheckMessages; other
		// types throw ClassCastException.
		for ( Object o : HealthCheck.getStartupMessages().entrySet() )
		{
			Map.Entry entry = (Map.Entry) o;
			List<String> texts = new ArrayList<String>();
			for ( Object m : (List) entry.getValue() )
				texts.add ( msg ( locale, ( (HealthCheck.HealthCheckMessages) m ).getPRTMessage(), ( (HealthCheck.HealthCheckMessages) m ).getArray() ) );
			startup.add ( IDataFactory.create ( new Object[][] { { "source", msg ( locale, (Integer) entry.getKey(), null ) },
					{ "messages", texts.toArray ( new String[texts.size()] ) } } ) );
		}
		IDataCursor c = pipeline.getCursor();
		IDataUtil.put ( c, "checks", checks );
		IDataUtil.put ( c, "startupMessages", startup.toArray ( new IData[startup.size()] ) );
		c.destroy();
	}

	/** The text of a general message, or its code and arguments when the bundle has no text for it. */
	private static String msg ( Locale locale, int code, Object[] args )
	{
		try
		{
			return MessageUtil.getGeneralMsg ( locale, code, args );
		}
		catch ( RuntimeException e )
		{
			// For example code 12 with args {"x", 3} gives "12 [x, 3]"; with null args only "12".
			return code + ( args == null ? "" : " " + java.util.Arrays.toString ( args ) );
		}
	}
}
