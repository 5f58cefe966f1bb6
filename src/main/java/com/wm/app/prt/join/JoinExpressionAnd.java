package com.wm.app.prt.join;

import java.util.List;
import java.util.Map;

/**
 * An expression defined with the boolean operator 'and'.
 */
public class JoinExpressionAnd extends JoinExpression
{
    private List kids = null;

    /**
     * Constructor.
     */
    public JoinExpressionAnd()
    {
    }

    public void setKids(List kids)
    {
        this.kids = kids;
    }

    /**
     * Kids are evaluated in list order; the negated flag of this node applies to the result.
     */
    public JoinResult evaluate(Map receivedEvents, Map state)
    {
        JoinResult result = new JoinResult(); // NOT_YET_SATISFIED status
        
        boolean ignoreMatches = false;
        boolean notSatisfied = false;
        
        for (int i = 0; i < kids.size(); i++)
        {
            JoinExpression kid = (JoinExpression) kids.get(i);
            
            JoinResult kidresult = kid.evaluate(receivedEvents, state);
                        
            if (kidresult.isNotYetSatisfied())
            {
                // Once any kid is pending, matches of later kids are no longer collected, only
                // their drops.
                ignoreMatches = true;
            }
            else if (ignoreMatches)
            {
                // Only drops are kept from decided kids that follow a pending one.
                result.copyDrops(kidresult);
            }
            else
            {
                // Before any pending kid, both matches and drops are merged. Matches from earlier
                // kids are still cleared below if a later kid is pending.
                result.copyAll(kidresult);
                notSatisfied |= kidresult.isNotSatisfied();
            }
        }
        
        // Only return matches if no child is still not yet satisfied; a not satisfied child
        // decides the and as not satisfied
        if (ignoreMatches)
            result.clearMatches();
        else if (notSatisfied)
            result.setNotSatisfied();
        else
            result.setSatisfied();

        return handleNegatedResult(result);
    }

    public String getStringRep()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("(and ");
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
