/* Stand-in for the host: built-in service wm.server.packages:packageInfo, from the host's loaded packages and their manifests. */
package wm.server;

import com.wm.app.b2b.server.HostFiles;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class packages {
    /**
     * In: package, the name of a loaded package. Out: name, version (the manifest's version, "0.0" without
     * one), patchlist (a document a patch of the manifest's comma-separated patches, with its name; empty
     * without). An unknown package or an unreadable manifest is an error.
     */
    public static void packageInfo(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        String name = IDataUtil.getString(c, "package");
        Package pkg = null;
        for (Package p : PackageManager.getAllPackages()) if (p.getName().equals(name)) pkg = p;
        if (pkg == null) {
            c.destroy();
            throw new ServiceException("no package " + name + " is loaded");
        }
        Properties manifest;
        try {
            manifest = HostFiles.readProperties(new File(pkg.getDir(), "manifest"));
        } catch (IOException e) {
            c.destroy();
            throw new ServiceException("manifest of package " + name + " not read: " + e);
        }
        List<IData> patches = new ArrayList<>();
        for (String p : manifest.getProperty("patches", "").split(","))
            if (!p.isBlank()) patches.add(IDataFactory.create(new Object[][] {{"name", p.trim()}}));
        IDataUtil.put(c, "name", name);
        IDataUtil.put(c, "version", manifest.getProperty("version", "0.0").trim());
        IDataUtil.put(c, "patchlist", patches.toArray(new IData[0]));
        c.destroy();
    }
}
