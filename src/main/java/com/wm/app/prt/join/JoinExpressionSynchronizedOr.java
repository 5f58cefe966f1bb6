package com.wm.app.prt.join;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An expression defined with the modified boolean operator 'or'. It is only
 * decided once none of its kids is still not yet satisfied.
 */
public class JoinExpressionSynchronizedOr extends JoinExpression
{
	private List kids;
	
	public JoinExpressionSynchronizedOr()
	{
		
	}
	
	public void setKids(List kids)
	{
		this.kids = kids;
	}
	
    /**
     * Starts NOT_SATISFIED, so an empty kid list yields NOT_SATISFIED before negation.
     */
    public JoinResult evaluate(Map receivedEvents, Map state)
    {
        JoinResult result = new JoinResult(); // NOT_YET_SATISFIED status
        result.setNotSatisfied();
        
        Iterator iter = kids.iterator();
        
        while (iter.hasNext())
        {
            JoinExpression kid = (JoinExpression) iter.next();
            
            JoinResult kidResult = kid.evaluate(receivedEvents, state);

            if (kidResult.isNotYetSatisfied())
            {
            	result.clearMatches();
                result.setNotYetSatisfied();
                // Returns before negation, so NOT_YET_SATISFIED is never inverted.
                return result;
            }
            
            // Collect the kid's matches
            result.copyMatches(kidResult);
            
            // Any satisfied kid satisfies the or
            if (kidResult.isSatisfied())
            	result.setSatisfied();
        }
        
        return handleNegatedResult(result);
    }
    
    public String getStringRep()
    {
        StringBuffer buf = new StringBuffer();
        
        if(this.isNegated())
        	buf.append("(not ");
        else
        	buf.append('(');
        
        buf.append("synch_or ");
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
