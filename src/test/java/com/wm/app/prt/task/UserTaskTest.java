/*
 * Deploys the JTask model once for the class, then drives its user task through instance commands
 * and the task services. startInstance publishes a document with a fresh key and polls until the
 * task is active. task() reads a field of the instance's newest task through searchTasks; change()
 * sends ChangeCommand. note() polls the records until step E has written its note, and invoke()
 * turns name/value pairs into a service call.
 */
package com.wm.app.prt.task;

import static com.wm.app.prt.EngineTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.EngineTestSupport;
import com.wm.app.prt.InstanceManager;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.model.UserTask;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.util.IsUtils;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * User tasks: model JTask, A (document prtj.docs:JTask) -> T (user task, output
 * mapping prtj.steps:Record) -> E; its task on the task list stand-in follows the instance
 * (suspend, resume, stop, fail), is found by its pid with or without iteration, is escalated, and
 * once completed resumes the instance with the task's data.
 */
class UserTaskTest {
	static PRTFragmentDef frag;

	@BeforeAll
	static void host() throws Exception {
		EngineTestSupport.start();
		PRTFragmentDef f = model("JTask", true);
		BaseStep a = step("A", "prtj.steps:Record");
		a.setIsStart(true);
		a.addInputPublish("Doc", "prtj.docs:JTask", false);
		a.addOutputTransition("Server1", "T", null, null);
		f.addStep(a);
		UserTask t = new UserTask(null, "prtj.steps:Record");
		t.setStepId("T");
		t.addInputTransition("A");
		t.addOutputTransition("Server1", "E", null, null);
		f.addStep(t);
		BaseStep e = step("E", "prtj.steps:Record");
		e.addInputTransition("T");
		f.addStep(e);
		frag = deploy(f);
	}

	@Test
	void tasksFollowTheInstance() throws Exception {
		String pid = startInstance();
		// Looked up with the ":1" iteration suffix; the other tests pass the bare pid.
		assertEquals("active", task(pid + ":1", "TaskInfo:status"), "found by the pid with its iteration too");
		// The assertions expect Action 10 to suspend the task with its instance and Action 11 to
		// make it active again.
		change(pid, "Action", "10");
		assertEquals("suspended", task(pid, "TaskInfo:status"));
		change(pid, "Action", "11");
		assertEquals("active", task(pid, "TaskInfo:status"));
		change(pid, "Stop", "true");
		assertEquals("cancelled", task(pid, "TaskInfo:status"));
	}

	@Test
	void completedTaskResumesTheInstance() throws Exception {
		String pid = startInstance();
		IData data = IDataFactory.create(new Object[][] { { "Doc", IDataFactory.create(new Object[][] { { "key", "k" } }) }, { "verdict", "signed" } });
		// Completing the task through updateTask carries TaskData into the instance, which then
		// runs E.
		invoke("pub.task.taskclient:updateTask", "taskID", task(pid, "TaskID"), "TaskInfo", IDataFactory.create(new Object[][] { { "status", "completed" } }),
				"TaskData", data);
		String note = note(pid, "E");
		assertEquals("Doc={key=k} verdict=signed", note, "the task's data, without its TaskInfo");
		assertTrue(steps(pid).containsAll(java.util.List.of("A", "T", "E")), "the output mapping service ran");
		assertEquals("completed", task(pid, "TaskInfo:status"));
	}

	@Test
	void escalationRaisesActiveTasksOnly() throws Exception {
		String active = startInstance(), suspended = startInstance();
		change(suspended, "Action", "10");
		IData out = invoke("wm.prt.task:escalateTasks", "ProcessInstanceID", active, "Priority", "high");
		// Each entry reads "stepId (taskId)". Only the active instance's task is listed.
		assertArrayEquals(new String[] { "T (" + task(active, "TaskID") + ")" }, (String[]) IsUtils.accessVariableInQName(out, "EscalatedTasks"));
		assertEquals("high", task(active, "TaskInfo:priority"));
		assertEquals(0, ((String[]) IsUtils.accessVariableInQName(invoke("wm.prt.task:escalateTasks", "ProcessInstanceID", suspended, "Priority", "high"),
				"EscalatedTasks")).length);
	}

	@Test
	void failedInstanceFailsItsTasks() throws Exception {
		String pid = startInstance();
		// The fail request takes the pid with its iteration and the model id.
		InstanceManager.requestFail(pid + ":1", new ModelIdentifier("JTask", "1"));
		assertEquals("failed", task(pid, "TaskInfo:status"));
	}

	@Test
	void errorPaths() throws Exception {
		String pid = startInstance();
		// a fragment without user tasks controls none
		TaskControl.cancelTasks(model("JNoTask", true), pid + ":1");
		assertEquals("active", task(pid, "TaskInfo:status"));
		// A search without ProcessInstanceID fails with ServiceException.
		assertThrows(ServiceException.class, () -> invoke("wm.prt.task:searchTasks"));
	}

	/** Publishes a new document; returns the instance once its task is on the task list. */
	static String startInstance() throws Exception {
		// A random key lets awaitRun find this instance among all the others.
		String key = UUID.randomUUID().toString();
		publish("prtj.docs:JTask", IDataFactory.create(new Object[][] { { "key", key } }));
		String pid = awaitRun("JTask", "A", key);
		// Failures while polling count as "not yet", so a slow task list only delays the wait.
		assertTrue(await(() -> {
			try {
				return "active".equals(task(pid, "TaskInfo:status"));
			} catch (Exception e) {
				return false;
			}
		}), "no task for " + pid);
		return pid;
	}

	/** A field of the instance's newest task (TaskID, TaskInfo:status ...), by wm.prt.task:searchTasks. */
	static String task(String pid, String path) throws Exception {
		IData[] tasks = (IData[]) IsUtils.accessVariableInQName(invoke("wm.prt.task:searchTasks", "ProcessInstanceID", pid), "Tasks");
		// Takes the last task as the newest and returns null when the list is empty.
		return tasks.length == 0 ? null : IsUtils.accessStringVariableInQName(tasks[tasks.length - 1], path);
	}

	static void change(String pid, String key, String value) throws Exception {
		invoke("wm.prt.status:ChangeCommand", "ProcessInstanceID", pid, key, value);
	}

	static String note(String pid, String step) throws Exception {
		// A one-element array, because the lambda can only assign through an effectively final
		// reference.
		String[] note = new String[1];
		await(() -> {
			try {
				for (IData r : records("JTask", pid))
					if (step.equals(field(r, "step"))) note[0] = field(r, "note");
			} catch (Exception e) {
				// The lambda cannot throw the checked exception, so it is wrapped.
				throw new IllegalStateException(e);
			}
			return note[0] != null;
		});
		// If the wait gives up, this is null and the caller's assertion fails.
		return note[0];
	}

	static IData invoke(String svc, Object... pairs) throws Exception {
		// Pairs the arguments two by two; four arguments give two entries, and an odd last
		// argument is dropped by the integer division.
		Object[][] p = new Object[pairs.length / 2][];
		for (int i = 0; i < p.length; i++) p[i] = new Object[] { pairs[2 * i], pairs[2 * i + 1] };
		return Service.doInvoke(NSName.create(svc), IDataFactory.create(p));
	}
}
