package wm.prt;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.task.TaskControl;
import com.wm.app.prt.util.ServiceUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * The user tasks of a process instance on the task list (TaskControl); the engine itself
 * completes, fails, suspends, resumes and cancels them with the instance.
 */
public final class task {

	/** In: ProcessInstanceID (with or without its iteration). Out: Tasks, each TaskID and TaskInfo (name, status, priority ...). */
	public static void searchTasks(IData pipeline) throws ServiceException {
		// tasks() has already checked that Tasks is an IData[], which may be empty.
		IDataCursor c = tasks(pipeline).getCursor();
		Object tasks = IDataUtil.get(c, "Tasks");
		c.destroy();
		put(pipeline, "Tasks", tasks);
	}

	/** In: ProcessInstanceID and Priority, given to the instance's active tasks. Out: EscalatedTasks, "name (TaskID)" of each. */
	public static void escalateTasks(IData pipeline) throws ServiceException {
		// Read first, so a missing Priority fails before the task list is searched.
		String priority = ServiceUtils.getRequiredParam(pipeline, "Priority");
		// updateTasks gets the whole search result, not only its Tasks.
		put(pipeline, "EscalatedTasks", TaskControl.updateTasks(tasks(pipeline), priority));
	}

	/** The search result (Tasks) for the instance; throws when the task list cannot be searched. */
	private static IData tasks(IData pipeline) throws ServiceException {
		IData found = TaskControl.searchTasks(ServiceUtils.getRequiredParam(pipeline, "ProcessInstanceID"));
		IDataCursor c = found == null ? null : found.getCursor();
		// A null result, a missing Tasks and a Tasks of any other type all give the same error; an
		// empty array passes.
		boolean ok = c != null && IDataUtil.get(c, "Tasks") instanceof IData[];
		if (c != null) {
			c.destroy();
		}
		if (!ok) {
			throw new ServiceException("the task list could not be searched");
		}
		return found;
	}

	private static void put(IData pipeline, String key, Object value) {
		IDataCursor c = pipeline.getCursor();
		IDataUtil.put(c, key, value);
		c.destroy();
	}
}
