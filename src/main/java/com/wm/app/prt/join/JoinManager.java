package com.wm.app.prt.join;

import com.wm.app.prt.ProcessException;
import com.wm.app.prt.event.EventIdentifier;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Used to evaluate complex joins.
 */
public final class JoinManager
{
    /**
     * The cache key is the trimmed join text followed by the version, e.g. "(or a b)" and 2 give
     * "(or a b)2"; entries are never removed.
     */
    private static ConcurrentMap<String, JoinExpression> joinExpressions = new ConcurrentHashMap<String, JoinExpression>();
   
    /**
     * Never instantiated.
     */
    private JoinManager()
    {
    }

    /**
     * Evaluates a complex join.
     * 
     * @param joinIn The join expression.
     * @param receivedEvents The already received events keyed on the doc ids.
     * @param state Expiration info for xor's w/ timeout specified.
     * @param fragVersion The version of the namespace for fragments AND the
     *     version/type of the join evaluator to use: below 2 the plain
     *     and/or evaluators are used, from 2 on the synchronized and/or
     *     evaluators, which return not yet satisfied as long as any
     *     subexpression is not yet satisfied.
     * @param cacheJoinExpr Whether to cache the parsed join expression.
     * @return The combined/resulting JoinResult.
     */
    public static JoinResult evaluateJoin(String joinIn, Map receivedEvents, Map state, int fragVersion, boolean cacheJoinExpr) throws ProcessException
    {
        JoinExpression joinExpr = null;

        // A null or empty map of received events yields a fresh NOT_YET_SATISFIED result, and the
        // join is not parsed.
        if ((receivedEvents != null) && !receivedEvents.isEmpty())
        {
            String join = joinIn;
            if (join != null)
                join = join.trim();
            if ((join != null) && (join.length() == 0))
                join = null;
    
            if (join == null)
            {
                // A NULL join is equivalent to an AND with a single item
                JoinResult joinResult = new JoinResult( (EventIdentifier)receivedEvents.values().iterator().next() );
                joinResult.setSatisfied();
                return joinResult;
            }
            else
            {
                if (cacheJoinExpr)
                {
                    // Cache the join expression to avoid repeated parsing.
                    joinExpr = joinExpressions.get(join+fragVersion);
                    
                    if (joinExpr == null)
                    {
                        joinExpr = JoinParser.parse(join, fragVersion);
                        // Two threads may both parse; putIfAbsent keeps the first entry, and each
                        // thread uses its own parsed tree.
                        joinExpressions.putIfAbsent(join+fragVersion, joinExpr); //if present, put will silently fail
                    }
                }
                else
                {
                    joinExpr = JoinParser.parse(join, fragVersion);
                }
                        
                // Cached trees are shared across threads and callers, so evaluation must not
                // change the tree; the tree is not locked during evaluation.
                return joinExpr.evaluate(receivedEvents, state);
            }
        }
        else
        {
            return new JoinResult();
        }
    }
}
