/* Stand-in for the task engine's internal client services: task control of a process instance's tasks, on the task list of pub.task.taskclient. */
package wm.task;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class taskclient {
    /**
     * In: ProcessInstanceID (without iteration) and Control: complete, cancel or fail (active and
     * suspended tasks), suspend (active ones) or resume (suspended ones). Out: Count, the tasks changed.
     */
    public static void controlTasks(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        String pid = IDataUtil.getString(c, "ProcessInstanceID");
        String control = IDataUtil.getString(c, "Control");
        if (pid == null) throw new ServiceException("ProcessInstanceID is missing");
        IDataUtil.put(c, "Count", String.valueOf(pub.task.taskclient.control(pid, control)));
        c.destroy();
    }
}
