package wm.prt;

import com.webmethods.sc.WmSecureString;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.eforms.CRManager;
import com.wm.app.prt.eforms.CRManagerFactory;
import com.wm.app.prt.eforms.EFormCRManager;
import com.wm.app.prt.eforms.EFormDocType;
import com.wm.app.prt.eforms.EFormListener;
import com.wm.app.prt.eforms.EFormUtils;
import com.wm.app.prt.eforms.ListenerManager;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.util.IDataCodingUtil;
import com.wm.app.prt.util.ServiceUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.security.OutboundPasswordStore;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The form listener service the listener port lets through (ListenerManager.init).
 */
public final class eforms {

	/**
	 * Sets form repository friendlyName: host, port, path, login, password, listeningPath,
	 * templatePath and ccsID go to its .JCR file in the package's config folder (the password to
	 * the password manager), the repository is read again and the listeners of its models move to
	 * it (ListenerManager.restartListeners), as do the enabled models that name it and had none. A
	 * repository that exists changes only with overwrite true. Output: status, false when a
	 * listener could not be restarted.
	 */
	public static void update(IData pipeline) throws ServiceException {
		String name = ServiceUtils.getRequiredParam(pipeline, "friendlyName");
		IDataCursor c = pipeline.getCursor();
		try {
			// getName() keeps only the last path element, so a name holding a separator fails this
			// check and the .JCR file is only ever written directly in the config folder.
			File file = new File(Server.getResources().getPackageConfigDir(EFormUtils.PRT), name + EFormUtils.JCR);
			if (!file.getName().equals(name + EFormUtils.JCR)) {
				throw new ServiceException("invalid form repository name " + name);
			}
			// A new repository needs no overwrite; an existing file changes only when overwrite is
			// true.
			if (file.exists() && !IDataUtil.getBoolean(c, EFormUtils.OVERWRITE)) {
				throw new ServiceException("form repository " + name + " exists: set overwrite to change it");
			}
			String password = IDataUtil.getString(c, EFormUtils.PASSWORD);
			IData settings = new EFormCRManager(name, IDataUtil.getString(c, EFormUtils.HOST), IDataUtil.getString(c, EFormUtils.PORT),
					IDataUtil.getString(c, EFormUtils.LOGIN), password, IDataUtil.getString(c, EFormUtils.PATH), IDataUtil.getString(c, EFormUtils.LISTENING_PATH),
					IDataUtil.getString(c, EFormUtils.TEMPLATE_PATH), IDataUtil.getString(c, EFormUtils.CCSID)).toIData().get(0);
			IDataCursor s = settings.getCursor();
			// This entry of the manager's settings is not written to the .JCR file.
			IDataUtil.remove(s, "canBeReceive");
			s.destroy();
			// With no password given, the password manager's entry is left as it was.
			if (password != null) {
				OutboundPasswordStore.getSCPasswordManager().storePassword("eFormHandle_" + name, new WmSecureString(password));
			}
			// the old listener stops; the forms its models take carry over to the new settings
			CRManager old = ListenerManager.getRepoIndex().get(name);
			// The old manager's form docs are copied here, before its listener and model index are
			// cleared and it is replaced in the index.
			Map<EFormDocType, List<ModelIdentifier>> docs = new HashMap<EFormDocType, List<ModelIdentifier>>();
			if (old instanceof EFormCRManager) {
				EFormListener listener = ((EFormCRManager) old).getListener();
				if (listener != null) {
					listener.getRepo().removeListener(listener);
				}
				docs.putAll(((EFormCRManager) old).getEFormDocs());
				((EFormCRManager) old).setEFormListener(null);
				((EFormCRManager) old).getModelIndex().clear();
			}
			// The file must be written first: readCRFile below loads the settings from it.
			IDataCodingUtil.getXmlCoder().writeToFile(file, settings);
			CRManager manager = CRManagerFactory.createNewInstance(file.getName());
			manager.readCRFile();
			// Replaces the old manager under the same name.
			ListenerManager.getRepoIndex().put(name, manager);
			((EFormCRManager) manager).getEFormDocs().putAll(docs);
			// With no form docs carried over, no restart is tried and status is true.
			boolean status = docs.isEmpty() || ListenerManager.restartListeners(name);
			// enabled models that name the repository but have no listener on it (it was unknown) get one
			for (ModelIdentifier mid : ModelIndexer.listAllModelIDs()) {
				String[] fids = ModelIndexer.fragIdsForModel(mid);
				for (int i = 0; fids != null && i < fids.length; i++) {
					PRTFragmentDef frag = ModelIndexer.getFragment(mid, fids[i]);
					// Models restartListeners already attached to the new manager are in its model
					// index and skipped here.
					if (frag != null && frag.getEFormIndex().containsKey(name) && !((EFormCRManager) manager).getModelIndex().containsKey(mid)
							&& Storage.isModelEnabled(mid)) {
						ListenerManager.addListeners(frag);
					}
				}
			}
			IDataUtil.put(c, "status", String.valueOf(status));
		} catch (ServiceException e) {
			// A ServiceException passes through as it is; any other failure is wrapped.
			throw e;
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally {
			c.destroy();
		}
	}
}
