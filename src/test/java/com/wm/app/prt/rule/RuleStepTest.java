/*
 * Runs business-rule steps on a started test engine, and checks the rule input and output mapping
 * on its own. The BeforeAll method starts the engine once and deploys two models built by
 * ruleModel that differ only in the ruleset name. The first two tests publish a document with a
 * random key, wait for the run to reach E or H, and inspect its output or its steps. The last two
 * call Rule.prepareRuleInput and Rule.getRuleOutput directly on hand-built IData, without the
 * engine.
 */
package com.wm.app.prt.rule;

import static com.wm.app.prt.EngineTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.prt.EngineTestSupport;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.BusinessRuleParameter;
import com.wm.app.prt.model.BusinessRuleTask;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.IsUtils;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Business-rule steps: A (document) -> R (ruleset prtj.steps:discount, input Doc,
 * output Discount) -> E; the rule input and output mapping; a ruleset that does not exist takes
 * R's error transition.
 */
class RuleStepTest {
	@BeforeAll
	static void host() throws Exception {
		// The engine must start first, because deploying and the publishing tests need it running.
		// Both models are deployed once for all tests.
		EngineTestSupport.start();
		deploy(ruleModel("JRule", "discount"));
		deploy(ruleModel("JRuleErr", "noSuchRuleset"));
	}

	static PRTFragmentDef ruleModel(String mid, String ruleset) {
		PRTFragmentDef f = model(mid, true);
		BaseStep a = step("A", "prtj.steps:Record");
		a.setIsStart(true);
		// Subscribing A to a document type named after the model id lets each model be triggered
		// on its own, through prtj.docs:JRule or prtj.docs:JRuleErr.
		a.addInputPublish("Doc", "prtj.docs:" + mid, false);
		a.addOutputTransition("Server1", "R", null, null);
		f.addStep(a);
		// The rule reads the pipeline's Doc as an Order fact and declares a single output,
		// Discount, which the run then carries on to E.
		BusinessRuleTask r = new BusinessRuleTask(null, null, "prtj.steps", ruleset, new BusinessRuleParameter[] { new BusinessRuleParameter("Doc", "Order") },
				new BusinessRuleParameter[] { new BusinessRuleParameter("Discount") });
		r.setStepId("R");
		r.addInputTransition("A");
		r.addOutputTransition("Server1", "E", null, null);
		r.setErrorTransition("Server1", "H");
		f.addStep(r);
		// E and H both take R as input and run the same recording service, so the step a run
		// reaches is what tells which branch R took.
		for (String s : new String[] { "E", "H" }) {
			BaseStep b = step(s, "prtj.steps:Record");
			b.addInputTransition("R");
			f.addStep(b);
		}
		return f;
	}

	@Test
	void ruleOutputReachesNextStep() throws Exception {
		// A random key keeps this run apart from other runs in the same database.
		String key = UUID.randomUUID().toString();
		publish("prtj.docs:JRule", IDataFactory.create(new Object[][] { { "key", key }, { "amount", "150" } }));
		// The expected record shows Doc passed through unchanged, next to the Discount returned by
		// the ruleset for an amount of 150.
		awaitRun("JRule", "E", "Doc={key=" + key + ",amount=150} Discount={percent=10}");
	}

	@Test
	void missingRulesetTakesErrorTransition() throws Exception {
		String key = UUID.randomUUID().toString();
		publish("prtj.docs:JRuleErr", IDataFactory.create(new Object[][] { { "key", key }, { "amount", "1" } }));
		// Waiting on H with this key confirms the error branch ran for this document. The step
		// list then shows that the normal branch to E did not.
		String pid = awaitRun("JRuleErr", "H", key);
		assertFalse(steps(pid).contains("E"));
	}

	@Test
	void inputMapping() {
		BusinessRuleTask r = new BusinessRuleTask(null, null, "P", "S",
				new BusinessRuleParameter[] { new BusinessRuleParameter("Doc/order", "Order"), new BusinessRuleParameter("Missing") },
				new BusinessRuleParameter[] { new BusinessRuleParameter("Discount"), new BusinessRuleParameter("Score") });
		IData order = IDataFactory.create(new Object[][] { { "n", "1" } });
		// Doc/order is a path: the fact is the order record nested under Doc, reached by following
		// the slash-separated name.
		IData in = Rule.prepareRuleInput(IDataFactory.create(new Object[][] { { "Doc", IDataFactory.create(new Object[][] { { "order", order } }) } }), r);
		assertEquals("P", IsUtils.accessStringVariableInQName(in, "Project Name"));
		assertEquals("S", IsUtils.accessStringVariableInQName(in, "Ruleset Name"));
		IData[] inputs = (IData[]) IsUtils.accessVariableInQName(in, "Inputs");
		assertEquals(2, inputs.length);
		assertEquals("Doc/order", IsUtils.accessStringVariableInQName(inputs[0], "Parameter Name"));
		assertEquals("Order", IsUtils.accessStringVariableInQName(inputs[0], "Class Name"));
		// assertSame shows the nested record is put into the input as the same object.
		assertSame(order, IsUtils.accessVariableInQName(inputs[0], "Fact IData"));
		assertNull(IsUtils.accessVariableInQName(inputs[1], "Fact IData"), "a missing fact still gets an entry");
		// The desired outputs follow the declared order, so Score is at index 1.
		IData[] wanted = (IData[]) IsUtils.accessVariableInQName(in, "Desired Outputs");
		assertEquals("Score", IsUtils.accessStringVariableInQName(wanted[1], "Parameter Name"));
	}

	@Test
	void outputMappingKeepsDeclaredOutputsOnly() {
		BusinessRuleTask r = new BusinessRuleTask(null, null, "P", "S", new BusinessRuleParameter[0],
				new BusinessRuleParameter[] { new BusinessRuleParameter("Discount"), new BusinessRuleParameter("Score") });
		IData d = IDataFactory.create(new Object[][] { { "p", "10" } }), x = IDataFactory.create();
		// Outputs come as an array of records, each holding a parameter name and a fact. Here
		// Undeclared is first, Discount second and Score third.
		IData result = IDataFactory.create(new Object[][] { { "Outputs", new IData[] { out("Undeclared", x), out("Discount", d), out("Score", x) } } });
		IData mapped = Rule.getRuleOutput(result, r);
		assertSame(d, IsUtils.accessVariableInQName(mapped, "Discount"));
		assertNull(IsUtils.accessVariableInQName(mapped, "Undeclared"), "an undeclared name is dropped");
		// With two declared outputs, only the first two records are read: Undeclared is dropped by
		// name, Discount is kept, and Score in third place is never reached.
		assertNull(IsUtils.accessVariableInQName(mapped, "Score"), "only as many outputs as declared are read");
	}

	/**
	 * Builds one output record in the shape that getRuleOutput reads.
	 */
	static IData out(String name, IData fact) {
		return IDataFactory.create(new Object[][] { { "Parameter Name", name }, { "Fact IData", fact } });
	}
}
