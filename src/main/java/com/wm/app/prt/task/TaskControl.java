package com.wm.app.prt.task;

import com.wm.app.b2b.server.Service;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.IsUtils;

import java.util.ArrayList;

/**
 * Utilities for controlling user tasks associated with a fragment.
 * Most of the methods accept a process instance's id, but none of them
 * do any verification.
 */
public final class TaskControl
{
	private TaskControl()
	{
	}

	/**
	 * Complete any tasks associated with a fragment.
	 * 
	 * @param frag
	 * 			  the fragment def object
	 * @param pid
	 *            the id of a process instance
	 * @return void
	 */
	public static void completeTasks(PRTFragmentDef frag, String pid) 
	{
		controlTasks(frag, pid, "complete");
	}

	/**
	 * Cancel any tasks associated with a fragment.
	 * 
	 * @param frag
	 * 			  the fragment def object
	 * @param pid
	 *            the id of a process instance
	 * @return void
	 */
	public static void cancelTasks(PRTFragmentDef frag, String pid) 
	{
		controlTasks(frag, pid, "cancel");
	}

	/**
	 * Fail any tasks associated with a fragment.
	 * 
	 * @param frag
	 * 			  the fragment def object
	 * @param pid
	 *            the id of a process instance
	 * @return void
	 */
	public static void failTasks(PRTFragmentDef frag, String pid) 
	{
		controlTasks(frag, pid, "fail");
	}

	/**
	 * Suspend any tasks associated with a fragment.
	 * 
	 * @param frag
	 * 			  the fragment def object
	 * @param pid
	 *            the id of a process instance
	 * @return void
	 */
	public static void stopTasks(PRTFragmentDef frag, String pid) 
	{
		controlTasks(frag, pid, "suspend");
	}

	/**
	 * Resume any tasks associated with a fragment.
	 * 
	 * @param frag
	 * 			  the fragment def object
	 * @param pid
	 *            the id of a process instance
	 * @return void
	 */
	public static void restartTasks(PRTFragmentDef frag, String pid) 
	{
		controlTasks(frag, pid, "resume");
	}

	/**
	 * Invoke engine service to control all tasks associated with a fragment. A
	 * check to see if the fragment has any user tasks is performed prior to the
	 * invoke. Errors from the invoke are logged, not thrown.
	 * 
	 * @param frag
	 * 			  the fragment def object
	 * @param pid
	 *            the id of a process instance
	 * @param control
	 *            the control action
	 * @return void
	 */
	private static void controlTasks(PRTFragmentDef frag, String pid, String control) 
	{
		// Fragments without user task steps get no log entry and no service call.
		if (frag.hasUserTaskSteps())
		{
			// log invoking tskcontr
			MessageLogger.logExecution(frag.getModelIdentifier(), pid, 5, 2000, pid, control);

			// build inputs
			IData input = IDataFactory.create();
			IDataCursor inputCur = input.getCursor();
			// The task service gets the id from AuditLogging.getProcessID rather than the raw pid.
			IDataUtil.put(inputCur, "ProcessInstanceID", AuditLogging.getProcessID(pid));
			IDataUtil.put(inputCur, "Control", control);
			inputCur.destroy();

			// call engine service
			try
			{
				// Any exception is caught and logged as message 2001, so callers continue even
				// when the task service fails.
				Service.doInvoke("wm.task.taskclient", "controlTasks", input);
			}
			catch (Exception exc)
			{
				MessageLogger.exceptionExecution(pid, 2001, exc, pid);
			}
		} // if
	} // controlTasks

	/**
	 * Invoke engine service to get tasks associated with a process instance; like controlTasks it
	 * names the instance by its process id (AuditLogging.getProcessID), the form the tasks carry
	 * 
	 * @param pid
	 *            the id of a process instance, with or without its iteration
	 * @return the list of tasks, or null if the invoke failed
	 */
	public static IData searchTasks(String pid) 
	{
		// build 1st input
		IData term = IDataFactory.create();
		IDataCursor termCursor = term.getCursor();
		IDataUtil.put(termCursor, "Fields", new String[] {"processInstanceID"} );
		IDataUtil.put(termCursor, "Operator", "=");
		IDataUtil.put(termCursor, "Value", new String[] {AuditLogging.getProcessID(pid)} );
		termCursor.destroy();

		// build 2nd input
		IData taskSearchQuery = IDataFactory.create();
		IDataCursor searchCursor = taskSearchQuery.getCursor();
		// MaxResults 0 is sent as given; its meaning is decided by the task service.
		IDataUtil.put(searchCursor, "MaxResults", 0);
		IDataUtil.put(searchCursor, "Terms", new IData[] { term });
		searchCursor.destroy();

		// build input pipeline
		IData input = IDataFactory.create();
		IDataCursor inputCursor = input.getCursor();
		IDataUtil.put(inputCursor, "TaskSearchQuery", taskSearchQuery);
		inputCursor.destroy();


		// call engine service
		IData tasks = null;
		try
		{
			// Any failure is swallowed and null is returned, so callers cannot tell a failed
			// search from one that got no result.
			tasks = Service.doInvoke("pub.task.taskclient", "searchTasks", input);
		}
		catch (Exception exc) {}
		
		return tasks;
	} // searchTasks

	/**
	 * Invoke engine service to update the priority of the active tasks in a task search result.
	 * The list of tasks that were escalated is returned as "name (id)" entries.
	 * 
	 * @param input
	 *            the task IData object
	 * @param priority
	 * 	          the new task priority
	 * @return String[] the list of escalated tasks, or null if input is null
	 */
	public static String[] updateTasks(IData input, String priority) 
	{
		// unpack input
		if (input == null) return null;
		// Assumes the search result holds a Tasks array; if it is missing, the loop below fails
		// with a NullPointerException.
		IData[] processTasks = (IData[])IsUtils.accessVariableInQName(input, "Tasks");
		String taskID = null;
		String status = null;
		String taskName = null;
		ArrayList<String> escalatedTasks = new ArrayList<String>(); 

		for (IData t : processTasks)
		{
			taskID   = IsUtils.accessStringVariableInQName(t, "TaskID");
			status   = IsUtils.accessStringVariableInQName(t, "TaskInfo:status");
			taskName = IsUtils.accessStringVariableInQName(t, "TaskInfo:name");

			// A task with no status makes this throw; tasks not active, ignoring case, are left
			// unchanged.
			if (status.equalsIgnoreCase("active"))
			{
				IData taskInfo = IDataFactory.create();
				IDataCursor tCur = taskInfo.getCursor();
				IDataUtil.put(tCur, "priority", priority);
				tCur.destroy();

				IData pipe = IDataFactory.create();
				IDataCursor pipeCursor = pipe.getCursor();
				IDataUtil.put(pipeCursor, "taskID", taskID);
				IDataUtil.put(pipeCursor, "TaskInfo", taskInfo);
				pipeCursor.destroy();

				try
				{
					Service.doInvoke("pub.task.taskclient", "updateTask", pipe);
					// Only added after updateTask returns, so a failed update is left out of the
					// list and not reported.
					escalatedTasks.add(taskName + " (" + taskID + ")");
				}
				catch (Exception exc) {}
			} // active task
		} // for

		// An empty array is returned when no active task was updated.
		String[] result = new String[escalatedTasks.size()];
		return escalatedTasks.toArray(result);
	} // updateTasks
} // TaskControl
