/*
 * Checks one named document against the received events, which are keyed on document ids: present
 * means satisfied, present with a "!" prefix means not satisfied, absent means not yet satisfied,
 * and the inherited negated flag then flips the decided states.
 */
package com.wm.app.prt.join;

import com.wm.app.prt.event.EventIdentifier;

import java.util.List;
import java.util.Map;

/**
 * A non-boolean leaf element of the tree.
 */
public class JoinExpressionLeaf extends JoinExpression
{
    private final String doc;

    /**
     * Constructor.
     */
    public JoinExpressionLeaf(String doc)
    {
        this.doc = doc;
    }

    /**
     * Does nothing since leaf nodes don't have kiddos.
     */
    public void setKids(List kids)
    {
    }

    public JoinResult evaluate(Map receivedEvents, Map state)
    {
        JoinResult result = null;
        
        // The plain key is checked first, so when both "a" and "!a" were received the leaf counts
        // as satisfied.
        if (receivedEvents.containsKey(doc))
        {
            result = new JoinResult( (EventIdentifier)receivedEvents.get(doc) );
            result.setSatisfied();
        }
        else if (receivedEvents.containsKey("!" + doc))
        {
            result = new JoinResult( (EventIdentifier)receivedEvents.get("!" + doc) );
            result.setNotSatisfied();
        }
        else
        {
            result = new JoinResult(); // NOT_YET_SATISFIED
        }
        
        // For example, a negated leaf "a" with only "!a" received returns satisfied, keeping that
        // event as its match.
        return handleNegatedResult(result);
    }

    public String getStringRep()
    {
        if (isNegated())
            return "(not leaf " + doc + ")";
        else
            return "(leaf " + doc + ")";
    }
}
