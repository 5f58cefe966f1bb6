package com.wm.app.prt.join;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An expression defined with the modified boolean operator 'and'. It is only
 * decided once none of its kids is still not yet satisfied.
 */
public class JoinExpressionSynchronizedAnd extends JoinExpression
{
    private List kids;
    
    /**
     * Constructor.
     */
    public JoinExpressionSynchronizedAnd()
    {
    }
    
    public void setKids(List kids)
    {
        this.kids = kids;
    }

    /**
     * An empty kid list returns SATISFIED, possibly inverted by the negated flag.
     */
    public JoinResult evaluate(Map receivedEvents, Map state)
    {
        // Starts satisfied; any not satisfied kid makes the result not satisfied.
        JoinResult result = new JoinResult(); // NOT_YET_SATISFIED status
        result.setSatisfied();

        Iterator iter = kids.iterator();
        
        while (iter.hasNext())
        {
            JoinExpression kid = (JoinExpression) iter.next();
            
            JoinResult kidResult = kid.evaluate(receivedEvents, state);
            
            // If any of the kids hasn't fully gathered sources:
            if (kidResult.isNotYetSatisfied())
            {
            	// Then the result is not yet satisfied, with an empty match set.
            	result.clearMatches();
                // A single pending kid stops evaluation at once, so later kids are not evaluated
                // and no drops are collected.
                result.setNotYetSatisfied();

                return result; 
            }
            
            // Collect the kid's matches
            result.copyMatches(kidResult);
            
            // The status can only move from SATISFIED to NOT_SATISFIED here; a later satisfied kid
            // does not restore it.
            if (kidResult.isNotSatisfied())
            	result.setNotSatisfied();
        }

        return handleNegatedResult(result);
    }
    
    /**
     * Returns the string representation of this item.
     */
    public String getStringRep()
    {
        StringBuffer buf = new StringBuffer();
        
        if(this.isNegated())
        	buf.append("(not ");
        else
        	buf.append('(');
        
        buf.append("synch_and ");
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
