package com.wm.app.prt.join;

import java.util.List;
import java.util.Map;

/**
 * Represents node in the tree representation of the boolean join expression.
 */
public abstract class JoinExpression
{
    private boolean negated = false;
    private String stringRep;

    /**
     * Constructor.
     */
    public JoinExpression()
    {
    }

    /**
     * Setter method to add the objects representing the subtrees below this
     * node (for non-leaf nodes).
     */
    public abstract void setKids(List kids);


    /**
     * Recursively evaluates (logically computes) this part of the expression
     * tree.
     */
    public abstract JoinResult evaluate(Map receivedEvents, Map state);
    

    /**
     * Returns the string representation of this item.
     */
    public abstract String getStringRep();
    

    /**
     * Returns the string representation of this item (caches the value).
     */
    public String toString()
    {
        // The string form is cached on first use and never rebuilt, so later changes to the
        // negated flag or the kids are not reflected.
        if (stringRep == null)
            stringRep = getStringRep();
        return stringRep;
    }
    
    /**
     * Whether this expression tree item is "negated" (logical NOT).
     */
    public boolean isNegated()
    {
        return negated;
    }

    /**
     * Setter for the negated flag.
     */
    public void setNegated(boolean negated)
    {
        this.negated = negated;
    }
    
    /**
     * Handles inverting the JoinResult when negative logic is involved. If
     * appopriate (i.e. based on this.negated), the input JoinResult's state is
     * flipped. That is, if it was "SATISFIED" it becomes "NOT_SATISFIED". If it
     * was "NOT_SATISFIED" it becomes "SATISFIED". The "NOT_YET_SATISFIED" state
     * is not affected.
     * 
     * @param result The subexpression result for which we determine the final state.
     * @return The possibly-flipped JoinResult.
     */
    protected JoinResult handleNegatedResult(JoinResult result)
    {
        // Only a decided result is inverted; NOT_YET_SATISFIED stays as is, so a negated node
        // still waits for its input.
        if (negated)
        {
            if (result.isSatisfied())
                result.setNotSatisfied();
            else if (result.isNotSatisfied())
                result.setSatisfied();
        }

        // The same instance is modified and returned, not a copy.
        return result;
    }
}
