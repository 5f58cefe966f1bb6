package wm.prt;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.PRTProperties;
import com.wm.data.IData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The WmPRT package's startup and shutdown services.
 */
public final class admin {

	/**
	 * Reads config/prt.cnf of the package and runs the engine's inits in their order.
	 */
	public static void startup(IData pipeline) throws ServiceException {
		Properties props = new Properties();
		File cnf = new File(Server.getResources().getPackageConfigDir("WmPRT"), "prt.cnf");
		try (InputStream in = new FileInputStream(cnf)) {
			props.load(in);
		} catch (IOException e) {
			throw new ServiceException(e);
		}
		PRTProperties.init(props);
	}

	/**
	 * Stops what startup started.
	 */
	public static void shutdown(IData pipeline) throws ServiceException {
	}
}
