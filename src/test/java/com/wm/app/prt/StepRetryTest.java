/*
 * Checks how IntegrationServer.invokeWrapper retries a step's service. A retryable failure is
 * invoked again up to the retry count, waiting the interval between tries, and then ends in a
 * ProcessException caused by ISRuntimeException. Other failures, or a count of zero, give a single
 * attempt. Each call gets a fresh key from pipe(), so EngineTest.Steps.attempts(key) counts only
 * that call's tries.
 */
package com.wm.app.prt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The retry rules of a step's service (IntegrationServer.invokeWrapper, as StepInvoke calls it). */
class StepRetryTest {

	@BeforeAll
	static void start() {
		EngineTestSupport.start();
	}

	static String key;

	static IData pipe() {
		// Shared static state: each pipe() call replaces key. Because pipe() runs inside each
		// invoke lambda, a later attempts(key) reads only the latest invocation's count.
		key = UUID.randomUUID().toString();
		return IDataFactory.create(new Object[][] { { "Doc", IDataFactory.create(new Object[][] { { "key", key } }) } });
	}

	static IData invoke(String svc, IData pipe, int retries, long interval) throws ProcessException {
		return IntegrationServer.invokeWrapper("retry-test:1", "S", 1, svc, pipe, retries, interval);
	}

	@Test
	void theRetryableExceptionIsRetriedUpToTheCountAtTheIntervalThenFails() throws Exception {
		long t0 = System.currentTimeMillis();
		// With 2 retries the service runs 1 + 2 = 3 times, and the two 50 ms waits make at least
		// 100 ms elapse.
		ProcessException e = assertThrows(ProcessException.class, () -> invoke("EngineTest.Steps:Transient", pipe(), 2, 50));
		assertEquals(3, EngineTest.Steps.attempts(key));
		assertTrue(System.currentTimeMillis() - t0 >= 100);
		assertInstanceOf(ISRuntimeException.class, e.getCause());
	}

	@Test
	void otherExceptionsAndACountOfZeroAreNotRetried() throws Exception {
		// 3 retries are allowed, yet Boom is tried once because its failure is not the retryable
		// kind.
		assertThrows(ProcessException.class, () -> invoke("EngineTest.Steps:Boom", pipe(), 3, 0));
		assertEquals(1, EngineTest.Steps.attempts(key));
		// pipe() resets key, so this count of 1 covers only this call, where a count of 0 stops
		// the retryable failure from being retried.
		assertThrows(ProcessException.class, () -> invoke("EngineTest.Steps:Transient", pipe(), 0, 0));
		assertEquals(1, EngineTest.Steps.attempts(key));
	}
}
