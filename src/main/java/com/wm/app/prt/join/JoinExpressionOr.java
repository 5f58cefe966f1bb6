package com.wm.app.prt.join;

import java.util.List;
import java.util.Map;

/**
 * An expression defined with the boolean operator 'or'.
 */
public class JoinExpressionOr extends JoinExpression
{
    private List kids;

    /**
     * Cconstructor.
     */
    public JoinExpressionOr()
    {
    }

    public void setKids(List kids)
    {
        this.kids = kids;
    }

    /**
     * Unlike the other operators, a kid that is NOT_SATISFIED or pending never changes the result,
     * so the or stays NOT_YET_SATISFIED until some kid is satisfied. The negated flag applies to
     * the result.
     */
    public JoinResult evaluate(Map receivedEvents, Map state)
    {
        JoinResult result = new JoinResult();
        
        for (int i = 0; i < kids.size(); i++)
        {
            JoinExpression kid = (JoinExpression) kids.get(i);
            
            JoinResult kidresult = kid.evaluate(receivedEvents, state);
            
            // The first satisfied kid decides the or; every later kid only contributes its drops.
            if(result.isSatisfied())
            {
                // already satisfied, only keep the kid's drops
                result.copyDrops(kidresult);
            }
            else if(kidresult.isSatisfied())
            {
                // a kid is matched, add it to matches
                result.copyAll(kidresult);
                result.setSatisfied();
            }
            // else, a kid is NOT_YET or already NOT_SATISFIED, keep looping.
        }

        return handleNegatedResult(result);
    }
    
    public String getStringRep()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("(or ");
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
