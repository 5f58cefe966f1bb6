/*
 * Each case parses a join expression with JoinParser at a join version, evaluates it against a map
 * of head-of-queue events plus a state map, and reduces the JoinResult to one of three words.
 * Calls without a version use version 2 and a fresh state. The xor case passes one state map
 * through several evaluations, so a later evaluation sees what an earlier one fired.
 */
package com.wm.app.prt.join;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wm.app.prt.event.EventIdentifier;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/**
 * How a step's join decides on the events at the head of its queue: "x" a live transition or
 * document x, "!x" a dead path of x. SAT runs the step, YET waits, NOT is an unsatisfied join.
 */
class JoinRulesTest {

    /**
     * Keys each event by its own id, so the names given are exactly the map's keys; every event
     * gets the same fixed remaining EventIdentifier arguments.
     */
    static Map<String, EventIdentifier> ev(String... ids) {
        Map<String, EventIdentifier> m = new HashMap<>();
        for (String id : ids) m.put(id, new EventIdentifier(id, -1, -1, null));
        return m;
    }

    /**
     * Checks isSatisfied before isNotSatisfied, so a result reporting both would read SAT; the
     * state map is the caller's and is updated in place.
     */
    static String eval(String join, int version, Map state, String... ids) throws Exception {
        JoinResult r = JoinParser.parse(join, version).evaluate(ev(ids), state);
        return r.isSatisfied() ? "SAT" : r.isNotSatisfied() ? "NOT" : "YET";
    }

    static String eval(String join, String... ids) throws Exception {
        return eval(join, 2, new HashMap(), ids);
    }

    /**
     * Collects toString values into a sorted set, so assertions compare names against Set.of
     * regardless of event type or order.
     */
    static Set<String> names(Set events) {
        Set<String> s = new TreeSet<>();
        for (Object e : events) s.add(e.toString());
        return s;
    }

    @Test
    void andWaitsForEveryInputAndFailsOnADeadOne() throws Exception {
        assertEquals("YET", eval("(and a b c)", "a", "c"));
        assertEquals("SAT", eval("(and a b c)", "a", "b", "c"));
        // At version 1, and still waits for the missing a.
        assertEquals("YET", eval("(and a b)", 1, new HashMap(), "b"));
        assertEquals(Set.of("a", "b"), names(JoinParser.parse("(and a b)", 1).evaluate(ev("a", "b"), new HashMap()).getMatches()));
        // synchronized: a dead input decides it once all are in
        assertEquals("YET", eval("(and a b)", "!b"));
        assertEquals("NOT", eval("(and a b)", "a", "!b"));
        assertEquals("NOT", eval("(and a b)", 1, new HashMap(), "a", "!b"));
    }

    @Test
    void orFiresOnALiveInputAndSynchronizedOrWaitsForAll() throws Exception {
        // Version 1 fires on one live input, while version 2 on the next line waits for a.
        assertEquals("SAT", eval("(or a b)", 1, new HashMap(), "b"));
        assertEquals("YET", eval("(or a b)", "b"));
        assertEquals("SAT", eval("(or a b)", "!a", "b"));
        assertEquals("NOT", eval("(or a b)", "!a", "!b"));
        assertEquals("SAT", eval("(unsynchronizedor a b)", "a"));
    }

    @Test
    void xorFiresOnTheFirstInputAndDropsTheOthersUntilItsTimeout() throws Exception {
        Map state = new HashMap();
        // x1 has a 100 ms window; S10 arriving first fires the xor and records this in state.
        assertEquals("SAT", eval("(xor:x1:100 TX-FROM-S1 TX-FROM-S10)", 2, state, "TX-FROM-S10"));
        JoinResult late = JoinParser.parse("(xor:x1:100 TX-FROM-S1 TX-FROM-S10)", 2).evaluate(ev("TX-FROM-S1"), state);
        assertEquals(Set.of("TX-FROM-S1"), names(late.getDrops()));
        assertEquals(true, late.isNotYetSatisfied());
        // Sleeping 150 ms outlasts the 100 ms window, so the same S1 now fires instead of being
        // dropped.
        Thread.sleep(150);
        assertEquals("SAT", eval("(xor:x1:100 TX-FROM-S1 TX-FROM-S10)", 2, state, "TX-FROM-S1"));
        // kids are matched by whole name: S1 pending does not drop S10
        state = new HashMap();
        eval("(xor:x2 TX-FROM-S1 TX-FROM-S10)", 2, state, "TX-FROM-S1");
        // With x2 and a fresh state, a second S1 after the first has fired reports no drops.
        assertEquals(Set.of(), names(JoinParser.parse("(xor:x2 TX-FROM-S1 TX-FROM-S10)", 2).evaluate(ev("TX-FROM-S1"), state).getDrops()));
    }

    @Test
    void notInvertsADecidedLeafOrSubexpression() throws Exception {
        assertEquals("SAT", eval("(and a not b)", "a", "!b"));
        assertEquals("NOT", eval("(and a not b)", "a", "b"));
        assertEquals("YET", eval("(and a not b)", "a"));
        // The or is satisfied by a at version 1, and not turns that into NOT.
        assertEquals("NOT", eval("(not or a b)", 1, new HashMap(), "a"));
        // a negated subexpression is kept
        assertEquals("NOT", eval("(and a (not and b c) d)", "a", "b", "c", "d"));
        assertEquals("SAT", eval("(and a (not and b c) d)", "a", "!b", "c", "d"));
    }
}
