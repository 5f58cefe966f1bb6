/*
 * Provides two pipeline services for audit logging. logActivityMessages writes a user activity
 * message, and logCustomId records a custom ID for a process instance. Both read their inputs from
 * the IData pipeline and pass any exception to ServiceUtils.rethrow, tagged with this class and
 * method name.
 */
package pub.prt;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.PRTConstants;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.util.ServiceUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * 
 * Logging services.
 *  
 */
public class log
{
	/**
	 * Writes a user activity message to the audit log, for a process
	 * instance when ProcessData is given and otherwise for the calling service.
	 * 
	 * @param document pipeline holding FullMessage, BriefMessage, ProcessData and EntryType
	 * @throws ServiceException
	 */

	public static void logActivityMessages ( IData document )
			throws ServiceException
	{
		try
		{
			IDataCursor pipelineCursor = document.getCursor();
			String fullMessage = IDataUtil.getString ( pipelineCursor, "FullMessage" );
			String briefMessage = IDataUtil.getString ( pipelineCursor,
					"BriefMessage" );
			IData processData = IDataUtil.getIData ( pipelineCursor,
					"ProcessData" );
			// The cursor is released before getRequiredParam reads the document again on its own.
			pipelineCursor.destroy();

			String entryTypeStr = ServiceUtils.getRequiredParam ( document,
					"EntryType" );
			// Converts the EntryType text into the numeric code the audit log expects.
			int entryType = PRTConstants.getEntryType ( entryTypeStr );

			// Stays null when the service runs without a current user.
			String user = null;

			if ( Service.getUser() != null )
			{
				user = Service.getUser().getName();
			}

			// With ProcessData the message is tied to a process instance; without it, it is logged
			// against the parent service name.
			if ( processData != null )
			{
				AuditLogging.logActivityMessage ( entryType, briefMessage,
						fullMessage, user, processData );
			}
			else
			{
				AuditLogging.logActivityMessageForNonProcess ( entryType,
						briefMessage, fullMessage,
						Service.getParentServiceName(), user );
			}
		}
		catch ( Exception e )
		{
			ServiceUtils.rethrow ( e, "pub.prt.log", "logActivityMessages" );
		}
	}
	
	public static void logCustomId ( IData document )
	throws ServiceException
{
	try
	{
		String pid = ServiceUtils.getRequiredParam ( document, "ProcessInstanceID" );
		
		String customID = ServiceUtils.getRequiredParam ( document, "customID" );
		
		AuditLogging.logCustomId(pid, customID);
		
		// The custom ID goes both to the audit log and to process storage.
		Storage.saveCustomID(pid, customID);
		
	}
	catch ( Exception e )
	{
		ServiceUtils.rethrow ( e, "pub.prt.log", "logCustomId" );
	}
}

}
