/* Stand-in for the rules engine's invoke service: runs a ruleset, here the host service "<Project Name>:<Ruleset Name>", on the rule inputs' facts. */
package wm.businessrules.runtime;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

public class consumer {
    /**
     * In: "Project Name", "Ruleset Name", "Inputs" (each "Parameter Name", "Class Name", "Fact IData")
     * and "Desired Outputs" (each "Parameter Name"). The ruleset service gets each input's fact under
     * its parameter name; Out: "Outputs", for each desired output its "Parameter Name" and "Fact IData"
     * (the document the ruleset left under that name; none when it left none).
     */
    public static void invoke(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        String project = IDataUtil.getString(c, "Project Name"), ruleset = IDataUtil.getString(c, "Ruleset Name");
        IData[] inputs = IDataUtil.getIDataArray(c, "Inputs"), wanted = IDataUtil.getIDataArray(c, "Desired Outputs");
        if (project == null || ruleset == null) throw new ServiceException("Project Name and Ruleset Name are needed");
        IData facts = IDataFactory.create();
        IDataCursor f = facts.getCursor();
        for (int i = 0; inputs != null && i < inputs.length; i++) {
            IDataCursor in = inputs[i].getCursor();
            IDataUtil.put(f, IDataUtil.getString(in, "Parameter Name"), IDataUtil.get(in, "Fact IData"));
            in.destroy();
        }
        f.destroy();
        IData result = Service.doInvoke(NSName.create(project + ":" + ruleset), facts);
        IDataCursor r = result.getCursor();
        IData[] outputs = new IData[wanted == null ? 0 : wanted.length];
        for (int i = 0; i < outputs.length; i++) {
            IDataCursor w = wanted[i].getCursor();
            String name = IDataUtil.getString(w, "Parameter Name");
            w.destroy();
            Object fact = IDataUtil.get(r, name);
            if (fact != null && !(fact instanceof IData)) throw new ServiceException("rule output " + name + " is not a document");
            outputs[i] = IDataFactory.create(new Object[][] { { "Parameter Name", name }, { "Fact IData", fact } });
        }
        r.destroy();
        IDataUtil.put(c, "Outputs", outputs);
        c.destroy();
    }
}
