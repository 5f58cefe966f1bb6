package wm.prt;

import com.wm.app.prt.ProcessException;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.storage.cache.ProcessStepAudit;
import com.wm.app.prt.util.IDataCodingUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;

/**
 * Helpers that render an instance's data as text, as the diagnostic data files need them.
 */
public class dashboard
{
	/**
	 * The pipeline of the instance's last audited step (its latest pipeline), as XML; null when no
	 * step of the instance was audited with its pipeline.
	 */
	public static String getExpressPipeline ( String pid ) throws ProcessException
	{
		IData[] steps = ProcessStepAudit.readFromDatabase ( AuditLogging.getProcessID ( pid ),
				AuditLogging.getIteration ( pid ) );
		// Walks back from the last row; a null array skips the loop, and rows without an IData
		// pipeline are passed over.
		for ( int i = steps == null ? -1 : steps.length - 1; i >= 0; i-- )
		{
			IDataCursor c = steps[i].getCursor();
			Object pipe = c.first ( "pipeline" ) ? c.getValue() : null;
			// The cursor is destroyed before a possible return.
			c.destroy();
			if ( pipe instanceof IData )
			{
				return IDataCodingUtil.xmlEncode ( (IData) pipe );
			}
		}
		return null;
	}

	/**
	 * Writes the header and then the pipeline as indented "key: value" lines, documents and
	 * arrays nested below their key. The stream stays open.
	 */
	public static void printToFile ( OutputStream out, IData pipe, String header ) throws IOException
	{
		// A null header writes nothing before the pipeline.
		StringBuilder sb = new StringBuilder ( header == null ? "" : header );
		print ( sb, pipe, "" );
		// The whole text is built in memory and written as UTF-8, whatever the platform charset.
		out.write ( sb.toString().getBytes ( "UTF-8" ) );
		out.flush();
	}

	/**
	 * A null document adds nothing; every entry is written as "key: " and then its value.
	 */
	private static void print ( StringBuilder sb, IData pipe, String indent )
	{
		if ( pipe == null )
		{
			return;
		}
		IDataCursor c = pipe.getCursor();
		while ( c.next() )
		{
			sb.append ( indent ).append ( c.getKey() ).append ( ": " );
			printValue ( sb, c.getValue(), indent + "  " );
		}
		c.destroy();
	}

	/**
	 * Arrays of any type, primitives included, go through reflection; for example key a holding
	 * int[]{1,2} gives "a:", "  [0]: 1" and "  [1]: 2" on separate lines. A null value is written
	 * as "null".
	 */
	private static void printValue ( StringBuilder sb, Object value, String indent )
	{
		if ( value instanceof IData )
		{
			sb.append ( '\n' );
			print ( sb, (IData) value, indent );
		}
		else if ( value != null && value.getClass().isArray() )
		{
			sb.append ( '\n' );
			for ( int i = 0; i < Array.getLength ( value ); i++ )
			{
				sb.append ( indent ).append ( '[' ).append ( i ).append ( "]: " );
				printValue ( sb, Array.get ( value, i ), indent + "  " );
			}
		}
		else
		{
			sb.append ( value ).append ( '\n' );
		}
	}
}
