package com.wm.app.prt.join;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An expression defined with the boolean operator 'xor' including timeout.
 */
public class JoinExpressionXor extends JoinExpression
{
    /*
     * All kids are evaluated. The first kid that is no longer not yet
     * satisfied satisfies the xor; the events of later such kids are dropped.
     * Once satisfied, received events that appear in still pending kids are
     * dropped too, and the pending kids are stored in the state together with
     * an expiry time. Until that time has passed, events of the pending kids
     * are dropped and the result stays not yet satisfied.
     */
    private static final long DEFAULT_XOR_TIMEOUT = 3628800000L; // 42 days
    private final String id;
    private final long timeout;
    private List kids;

    /**
     * Constructor.
     */
    public JoinExpressionXor(String id, long timeout)
    {
        this.id = id;
        this.timeout = timeout;
    }

    public void setKids(List kids)
    {
        this.kids = kids;
    }

    /**
     * The state map entry for id holds {Long expiry millis, List of kid strings} and is shared by
     * all xors with that id.
     */
    public JoinResult evaluate(Map receivedEvents, Map state)
    {
        long now = System.currentTimeMillis();
        Object[] mystate = (Object[])state.get(id);
        Long expiry = (mystate == null ? null : (Long)mystate[0]);
        // The window is inclusive: at now == expiry the xor is still in timeout mode.
        if (expiry != null && expiry.longValue() >= now)
        {
            // we are still in timeout mode
            List unsatisfiedKids = (List)(mystate[1]);
            JoinResult pendingResult = new JoinResult();	                    
            Iterator iter = receivedEvents.values().iterator();
            while(iter.hasNext()) {
            	Object obj = iter.next();
		    	for(int i = 0; i < unsatisfiedKids.size(); i++) {
		            // An event belongs to a pending kid when the kid's string form names it as a
		            // whole leaf, so an event "a" does not match a kid "(leaf ab)".
		            if(names((String)(unsatisfiedKids.get(i)), obj)) {
		            	pendingResult.getDrops().add(obj);
		            }
		    	}
	        }
            // The pending list is never shrunk here, so this only removes state stored with no
            // pending kids.
            if(unsatisfiedKids.isEmpty() == true) {
                // No kids left pending, so delete state
                state.remove(id);
            }
            pendingResult.setNotYetSatisfied();
            return pendingResult;
        }
        
        // On with the join evaluation...
        // Evaluate all docs even if one is satisfied
        JoinResult result = new JoinResult();
        List unsatisfiedKids = new ArrayList();

        for (int i = 0; i < kids.size(); i++)
        {
            JoinExpression kid = (JoinExpression)(kids.get(i));
            JoinResult kidresult = kid.evaluate(receivedEvents, state);
            if (kidresult.isNotYetSatisfied()) 
            {
                // The string form of pending kids is stored because it must survive in the state
                // map between evaluations.
                unsatisfiedKids.add( kid.toString() );
            } 
            else if (result.isSatisfied())
            { // another kid already satisfied the xor, drop this one's events
            	result.copyAllAsDrops(kidresult);
            }
            else 
            {
                // the first decided kid satisfies the xor
                result.copyAll(kidresult);
                result.setSatisfied();
            }
        }

        // Nothing is written to the state when no kid is decided.
        if (!result.isSatisfied()) 
        {
            // No kid was decided yet, so the result is still NOT_YET_SATISFIED
            return result;
        }
        
        // Gather children in JoinResult drop list
        Iterator iter = receivedEvents.values().iterator();
        while(iter.hasNext()) {
            Object obj = iter.next();
            for(int i = 0; i < unsatisfiedKids.size(); i++) {
                // Events already matched or dropped are skipped so no event is both a match and a
                // drop.
                if(names((String)(unsatisfiedKids.get(i)), obj) 
                   && result.getMatches().contains(obj) == false && result.getDrops().contains(obj) == false) 
                {
            	    result.getDrops().add(obj);
                }
            }
        }

        // A timeout of zero or below falls back to the default. Example: now = 1000 and timeout
        // 200 give expiry 1200.
        Long expire = Long.valueOf(now + (timeout > 0 ? timeout : DEFAULT_XOR_TIMEOUT));
        state.put(id, new Object[] {expire, unsatisfiedKids});
        // Marks that the state map changed so the caller can store it.
        result.setStateDirty(true);
        return handleNegatedResult(result);
    }

    /**
     * Whether the string form of a kid names the event as one of its leaves.
     */
    private static boolean names(String kid, Object event)
    {
        return Arrays.asList(kid.split("[\\s()]+")).contains(event.toString());
    }
    
    public String getStringRep()
    {
        StringBuffer buf = new StringBuffer();
        
        buf.append("(xor:").append(id);
        if (timeout > 0)
            buf.append(':').append(timeout);
        
        buf.append(' ');
        for (int i = 0; i < kids.size(); i++)
        {
            buf.append(kids.get(i));
            if (i < kids.size() - 1)
                buf.append(' ');
        }
        buf.append(')');
        return buf.toString();
    }

}
