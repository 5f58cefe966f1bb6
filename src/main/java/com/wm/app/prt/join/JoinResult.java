package com.wm.app.prt.join;

import com.wm.app.prt.event.EventIdentifier;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Represents the computed results of a join evaluation.
 */
public class JoinResult
{
    private static final int SATISFIED = 0;
    private static final int NOT_YET_SATISFIED = 1;
    private static final int NOT_SATISFIED = 2;
    
    /**
     * May hold document ids or event identifiers, so it is typed as Object.
     */
    private Set<Object> drops;
    /**
     * The event identifiers matched by the join.
     */
    private Set<EventIdentifier> matches;
    private int status;  // one of the status constants
    
    private boolean stateDirty;

    public JoinResult()
    {
        // Status starts as NOT_YET_SATISFIED, and both sets start empty.
        this(null);
    }

    /**
    *
    * Creates a new JoinResult with the given EventIdentifier as the first match.
    * For convenience, if match is null, the internal "matches" collection remains empty.
    */
   public JoinResult(EventIdentifier match)
   {
       this.drops = new HashSet<Object>();
       this.matches = new HashSet<EventIdentifier>();
       
       if(match != null)
    	   matches.add(match);
       
       this.status = NOT_YET_SATISFIED;
   }
   
    /**
     * Returns the objects to drop. Could be document IDs or event
     * identifiers.
     * 
     * @return the drop array.
     */
    public Set getDrops()
    {
        return drops;
    }
    
    /**
     * Returns the event identifiers matched by the join.
     * 
     * @return The match array containing the events as input to the join.
     */
    public Set getMatches()
    {
        return matches;
    }
    
    public boolean addMatch(EventIdentifier match)
    {
    	return matches.add(match);
    }
    
    public boolean isStateDirty(){
        return this.stateDirty;
    }
    
    
    /**
     * Set only by the xor after it writes to the state map; the copy methods below carry it up to
     * the parent.
     */
    public void setStateDirty(boolean stateDirty){
        this.stateDirty = stateDirty;
    }

    public void clearMatches()
    {
        matches.clear();
    }

    /**
     * Unlike the other copy methods, this does not take drops or the dirty flag from the result.
     */
    public void copyMatches(JoinResult result)
    {
    	if(result != null)
    		matches.addAll(result.matches);
    }

    /**
     * Drops and the dirty flag are merged; matches are not.
     */
    public void copyDrops(JoinResult result)
    {
    	if(result != null)
    	{
    		drops.addAll(result.drops);
	        if(result.stateDirty == true){
	            this.stateDirty = true;
	        }
    	}
    }
    
    /**
     * The other result's matches are added as drops, so the events of a second decided xor kid are
     * discarded.
     */
    public void copyAllAsDrops(JoinResult result)
    {
    	if(result != null)
    	{
    		drops.addAll(result.matches);
    		drops.addAll(result.drops);
    		if(result.stateDirty)
    			stateDirty = true;
    	}
    }
    
    public void copyAll(JoinResult result)
    {
    	if (result != null)
    	{
    		matches.addAll(result.matches);
    		drops.addAll(result.drops);
    		if(result.stateDirty)
    			stateDirty = true;
    	}
    }
    
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        
        buf.append("(jr");

        switch(status)
        {
        	case SATISFIED:
        	    buf.append(" (satisfied)");
        	    break;
        	case NOT_YET_SATISFIED:
        	    buf.append(" (not yet satisfied)");
        	    break;
        	case NOT_SATISFIED:
        	    buf.append(" (not satisfied)");
        	    break;
        	default:
        		buf.append(" (unknown status)");
        }
        
        if ((matches != null) && !matches.isEmpty())
        {
            buf.append(" (m");
    	    for (Iterator i = matches.iterator(); i.hasNext();)
    	        buf.append(' ').append(i.next());
            buf.append(')');
        }
        
        if ((drops != null) && !drops.isEmpty())
        {
            buf.append(" (drops");
            for (Iterator i = drops.iterator(); i.hasNext();)
                buf.append(' ').append(i.next());
            buf.append(')');
        }

        if (stateDirty)
            buf.append (" dirty");
        
        buf.append(')');
        return buf.toString();
    }
    
    public void setSatisfied()
    {
    	status = SATISFIED; 
    }
    
    public void setNotYetSatisfied()
    {
        status = NOT_YET_SATISFIED;
    }
    
    public void setNotSatisfied()
    {
    	status = NOT_SATISFIED;
    }
    
    public boolean isSatisfied()
    {
    	return status == SATISFIED; 
    }
    
    public boolean isNotYetSatisfied()
    {
    	return status == NOT_YET_SATISFIED; 
    }
    
    public boolean isNotSatisfied()
    {
    	return status == NOT_SATISFIED;
    }
}
