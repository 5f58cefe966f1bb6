/* Stand-in for the task engine's client services: a task list in memory, one task per user-task step run, searched, updated and controlled per process instance. */
package pub.task;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A task is TaskID, TaskInfo (name, status, priority and the processInstanceID, processIteration,
 * processModelID, processModelVersion and stepID of the step that created it) and TaskData (the
 * step's pipeline). Statuses: active, suspended, completed, cancelled, failed.
 */
public class taskclient {
    /**
     * Tasks live only in this map and are lost when the JVM stops, unlike the task engine, which
     * keeps them in its database.
     */
    private static final Map<String, IData> TASKS = new LinkedHashMap<>();
    private static long lastId;

    /** In: the pipeline of a user-task step (its ProcessData names instance, model and step). Out: TaskID of the new active task. */
    public static void createTask(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        IData pd = IDataUtil.getIData(c, "ProcessData");
        c.destroy();
        String[] keys = { "ProcessInstanceID", "ProcessIteration", "ProcessModelID", "ProcessModelVersion", "ProcessStepID" };
        Object[][] info = new Object[keys.length + 3][];
        IDataCursor p = pd == null ? null : pd.getCursor();
        for (int i = 0; i < keys.length; i++) {
            String v = p == null ? null : IDataUtil.getString(p, keys[i]);
            if (v == null) throw new ServiceException("ProcessData/" + keys[i] + " is missing: a task is created for a process step");
            info[i] = new Object[] { i == 4 ? "stepID" : Character.toLowerCase(keys[i].charAt(0)) + keys[i].substring(1), v };
        }
        p.destroy();
        info[5] = new Object[] { "name", info[4][1] };
        info[6] = new Object[] { "status", "active" };
        info[7] = new Object[] { "priority", "normal" };
        String id;
        synchronized (TASKS) {
            id = String.valueOf(++lastId);
            TASKS.put(id, IDataFactory.create(new Object[][] { { "TaskID", id }, { "TaskInfo", IDataFactory.create(info) }, { "TaskData", IDataUtil.deepClone(pipeline) } }));
        }
        put(pipeline, "TaskID", id);
    }

    /**
     * In: TaskSearchQuery with MaxResults (0: all) and Terms, each Fields, Operator ("=" or "!=") and
     * Value: a task matches a term when one of the TaskInfo fields equals one of the values ("!=": none
     * does), and the query when it matches every term. Out: Tasks (TaskID, TaskInfo), TaskCount.
     */
    public static void searchTasks(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        IData query = IDataUtil.getIData(c, "TaskSearchQuery");
        c.destroy();
        if (query == null) throw new ServiceException("TaskSearchQuery is missing");
        IDataCursor q = query.getCursor();
        int max = IDataUtil.getInt(q, "MaxResults", 0);
        IData[] terms = IDataUtil.getIDataArray(q, "Terms");
        q.destroy();
        List<IData> found = new ArrayList<>();
        synchronized (TASKS) {
            for (IData task : TASKS.values()) {
                boolean match = true;
                for (int i = 0; terms != null && i < terms.length; i++) match &= matches(info(task), terms[i]);
                if (match && (max <= 0 || found.size() < max)) found.add(IDataFactory.create(new Object[][] { { "TaskID", get(task, "TaskID") }, { "TaskInfo", IDataUtil.deepClone(info(task)) } }));
            }
        }
        put(pipeline, "Tasks", found.toArray(new IData[0]));
        put(pipeline, "TaskCount", String.valueOf(found.size()));
    }

    /**
     * In: taskID, TaskInfo (the fields to change, e.g. priority or status), TaskData (optional: the
     * task's new data). Only an active task can be completed; completing it resumes its process: the
     * instance is restarted at the task's step with TaskData and TaskInfo (wm.prt.status:ChangeCommand).
     */
    public static void updateTask(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        String id = IDataUtil.getString(c, "taskID");
        IData change = IDataUtil.getIData(c, "TaskInfo");
        IData data = IDataUtil.getIData(c, "TaskData");
        c.destroy();
        IData task, info;
        synchronized (TASKS) {
            task = TASKS.get(id);
            if (task == null) throw new ServiceException("no task " + id);
            info = info(task);
            String to = change == null ? null : get(change, "status");
            if ("completed".equals(to) && !"active".equals(get(info, "status")))
                throw new ServiceException("task " + id + " is " + get(info, "status") + ", so it is not completed");
            if (change != null) IDataUtil.merge(change, info);
            if (data != null) put(task, "TaskData", IDataUtil.deepClone(data));
            if (!"completed".equals(to)) return;
        }
        IData pipe = IDataUtil.deepClone((IData) value(task, "TaskData"));
        put(pipe, "TaskInfo", IDataUtil.deepClone(info));
        IData evt = IDataFactory.create(new Object[][] { { "ProcessInstanceID", get(info, "processInstanceID") }, { "ProcessIteration", get(info, "processIteration") },
                { "ProcessModelID", get(info, "processModelID") }, { "ProcessModelVersion", get(info, "processModelVersion") }, { "Action", "12" },
                { "TargetStepID", get(info, "stepID") }, { "Pipeline", pipe } });
        Service.doInvoke("pub.publish", "publish", IDataFactory.create(new Object[][] { { "documentTypeName", "wm.prt.status:ChangeCommand" }, { "document", evt } }));
    }

    /** The task control of wm.task.taskclient:controlTasks on the tasks of a process instance; returns how many changed. */
    public static int control(String pid, String control) throws ServiceException {
        String to = Map.of("complete", "completed", "cancel", "cancelled", "fail", "failed", "suspend", "suspended", "resume", "active").get(String.valueOf(control));
        if (to == null) throw new ServiceException("unknown task control " + control);
        List<String> from = "resume".equals(control) ? List.of("suspended") : "suspend".equals(control) ? List.of("active") : List.of("active", "suspended");
        int n = 0;
        synchronized (TASKS) {
            for (IData task : TASKS.values()) {
                IData info = info(task);
                if (String.valueOf(pid).equals(get(info, "processInstanceID")) && from.contains(get(info, "status"))) {
                    put(info, "status", to);
                    n++;
                }
            }
        }
        return n;
    }

    private static boolean matches(IData info, IData term) throws ServiceException {
        IDataCursor t = term.getCursor();
        Object fields = IDataUtil.get(t, "Fields"), values = IDataUtil.get(t, "Value");
        String op = IDataUtil.getString(t, "Operator");
        t.destroy();
        if (!"=".equals(op) && !"!=".equals(op)) throw new ServiceException("unknown search operator " + op);
        boolean any = false;
        for (Object f : fields instanceof Object[] ? (Object[]) fields : new Object[] { fields })
            for (Object v : values instanceof Object[] ? (Object[]) values : new Object[] { values })
                any |= v != null && String.valueOf(v).equals(get(info, String.valueOf(f)));
        return any == "=".equals(op);
    }

    private static IData info(IData task) {
        return (IData) value(task, "TaskInfo");
    }

    private static String get(IData d, String key) {
        Object v = value(d, key);
        return v == null ? null : v.toString();
    }

    private static Object value(IData d, String key) {
        IDataCursor c = d.getCursor();
        Object v = IDataUtil.get(c, key);
        c.destroy();
        return v;
    }

    private static void put(IData d, String key, Object value) {
        IDataCursor c = d.getCursor();
        IDataUtil.put(c, key, value);
        c.destroy();
    }
}
