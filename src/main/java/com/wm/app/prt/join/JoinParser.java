package com.wm.app.prt.join;

import com.wm.app.prt.ProcessException;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.util.ArrayUtils;
import com.wm.util.NCName;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses a join expression into a wrapped AST object.
 */
public class JoinParser
{
    private final static int TOK_NOT = 0;
    private final static int TOK_AND = 1;
    private final static int TOK_XOR = 2;
    private final static int TOK_OR = 3;
    private final static int TOK_LEAF = 4;
    private final static int TOK_LPAREN = 5;
    private final static int TOK_RPAREN = 6;
    private final static int TOK_MOR = 7;
    /**
     * This word always selects the plain or evaluator, whatever the version.
     */
    private final static String STR_MOR = "unsynchronizedor";
    private final static String STR_OR = "or";
    private final static String STR_AND = "and";
    private final static String STR_NOT = "not";

    /**
     * Never instantiated.
     */
    private JoinParser()
    {
    }

    static final class Token
    {
        private int type;
        private StringBuffer val;
        private String xorId;
        private long xorTimeout;
        
        public Token(int type)
        {
            this.type = type;
        }
        
        public void add(char chr)
        {
            if (val == null)
                val = new StringBuffer();
                
            val.append(chr);
        }
        
        public String get()
        { 
            if (type == TOK_NOT)
                return STR_NOT;
            else if (type == TOK_AND)
                return STR_AND;
            else if (type == TOK_XOR)
                return "xor";
            else if (type == TOK_OR)
                return STR_OR;
            else if (type == TOK_MOR) 
                return STR_MOR;
            else if (type == TOK_LPAREN)
                return "(";
            else if (type == TOK_RPAREN)
                return ")";
            
        	// val is set only for leaf and xor tokens; for other types the fixed word above is
        	// returned.
        	return val.toString(); 
        }
        
        public String toString()
        {
            return get();
        }
    }
    
    private static boolean isValidChar(char chr)
    {
        // Besides Java identifier characters, ':', '.', '-' and '/' may appear in names; ':' lets
        // the xor id and timeout stay in one token.
        return Character.isJavaIdentifierPart(chr) || (chr == ':') || (chr == '.') || (chr == '-') || (chr == '/');
    }
    
    /**
     * Parses/tokenizes the join expression string into a List representation
     * (list of Token instances).
     * 
     * @param expr The text of the join to parse.
     * @return The List of tokens (JoinParser.Token) corresponding to the join expression.
     */
    private static List<Token> tokenize(String expr) throws ProcessException
    {
        List<Token> tokens = new ArrayList<Token>();
        int len = expr.length(), pos = 0;

        while (true)
        {
            // Skip whitespace
            while ((pos < len) && Character.isWhitespace(expr.charAt(pos)))
                pos++;
                
            if (pos >= len)
                return tokens; // EOF
             
            char chr = expr.charAt(pos++);

            switch (chr)
            {
                case '(':
                    tokens.add(new Token(TOK_LPAREN));
                    break;
                case ')':
                    tokens.add(new Token(TOK_RPAREN));
                    break;
                default:
                    Token tok = new Token(TOK_LEAF);
                    tokens.add(tok);
                    
                    if (isValidChar(chr))
                    {
                        tok.add(chr);
                        while (pos < len)
                        {
                            chr = expr.charAt(pos);
                            if (isValidChar(chr))
                            {
                                tok.add(chr);
                                pos++;
                            }
                            else
                                break;
                        }

                        String str = tok.get();
                        // Keywords match regardless of case, but the xor prefix matches only "xor"
                        // or "XOR", so "Xor:1" stays a leaf.
                        if (STR_AND.equalsIgnoreCase(str))
                            tok.type = TOK_AND;
                        else if (STR_OR.equalsIgnoreCase(str))
                            tok.type = TOK_OR;
                        else if (STR_MOR.equalsIgnoreCase(str))
                            tok.type = TOK_MOR;
                        else if (STR_NOT.equalsIgnoreCase(str))
                            tok.type = TOK_NOT;
                        else if (str.startsWith("xor") || str.startsWith("XOR"))
                        {
                            tok.type = TOK_XOR;
                            parseXOR(tok, str);
                        }
                    }
                    else
                    { 
                        throw new ProcessException(PRTExceptionConstants.EXC_JP_CHAR, ArrayUtils.ary(String.valueOf(chr)));
                    }
                    break;
            }
        }
    }
    
    private static void parseXOR(Token tok, String xor) throws ProcessException
    {
        // Form is "xor:id" or "xor:id:timeout". A token with no colon fails. For "xor:a:b:500" the
        // id is "a:b" and the timeout 500.
        int colon1 = xor.indexOf(':');
        int colon2 = xor.lastIndexOf(':');
        if (colon1 < 0)
            throw new ProcessException(PRTExceptionConstants.EXC_JP_BADXOR, ArrayUtils.ary(xor));
        
        if (colon2 == colon1)
        {
            tok.xorId = xor.substring(colon1+1);
            return;
        }

        String timeoutStr = xor.substring(colon2+1);
        Long timeout = null;
        try
        {
            // A timeout that is not a number, e.g. "xor:id:abc", raises EXC_JP_BADTO.
            timeout = Long.valueOf(timeoutStr);
        }
        catch (Exception e)
        {
            throw new ProcessException(PRTExceptionConstants.EXC_JP_BADTO, ArrayUtils.ary(timeoutStr));
        }
        
        tok.xorId = xor.substring(colon1+1, colon2);
        tok.xorTimeout = timeout.longValue();
    }
    
    /**
     * Turns a list of Token instances into a nested list of Token instances
     * based on grouping parentheses.
     * 
     * @param tokens List of Token instances.
     * @return The nested list of Token instances.
     */
    private static List unitize(List<Token> tokens) throws ProcessException
    {
        List<Object> working = new ArrayList<Object>();
        List<List<Object>> parents = new ArrayList<List<Object>>(); 
        
        for (Token tok : tokens)
        {
            if (tok.type == TOK_LPAREN)
            {
                // Push parent list
                working.add(new ArrayList<Object>());
                // The list that holds the new sublist is pushed so the matching ')' can return to
                // it.
                parents.add(working);
                
                // Set it to the new sublist
                working = (List)working.get(working.size() - 1);
            }
            else if (tok.type == TOK_RPAREN)
            {
                // Move up a level
                working = parents.isEmpty() ? null : parents.remove(parents.size() - 1);
                
                if (working == null)
                    throw new ProcessException(PRTExceptionConstants.EXC_JP_BADP);
            }
            else
            {
                working.add(tok);
            }
        }

        // Ensure proper parentheses nesting was found
        if (!parents.isEmpty())
            throw new ProcessException(PRTExceptionConstants.EXC_JP_BADP2);
        
        // The result is always a list; for "(and a b)" it is [[and, a, b]], and the one-element
        // rule in parse removes the outer level.
        return working;
    }
    
    /**
     * Parses a list of Token instances (i.e. a join expression) into 
     * an instance of a JoinExpression.
     * 
     * @param obj Token instance or List of Token instances.
     * @param fragVersion The version of the concrete join evaluator to use
     *        (i.e. <code>JoinExpressionAnd</code> vs <code>JoinExpressionSynchronizedAnd</code>).
     * @return A JoinExpression representing the input join expr/token sequence.
     */
    private static JoinExpression parse(Object obj, int fragVersion) throws ProcessException
    {
        if (obj instanceof Token)
        {
            Token tok = (Token)obj;
            switch (tok.type)
            {
                case TOK_NOT:
                {
                    // A standalone "not" becomes a negated marker leaf with no document; the loop
                    // below applies it to the following sibling and never adds it as a kid.
                    JoinExpressionLeaf leaf = new JoinExpressionLeaf(null);
                    leaf.setNegated(true);
                    return leaf;
                }
                case TOK_LEAF:
                {
                    // Leaf names are run through NCName.decode before they are matched against
                    // received event keys.
                    return new JoinExpressionLeaf(NCName.decode(tok.get()));
                }
                default:
                {
                    throw new ProcessException(PRTExceptionConstants.EXC_JP_BADSTDAL, ArrayUtils.ary(tok.get()));
                }
            }
        }

        List list = (List)obj;
        
        // A single element list is parsed as that element
        if (list.size() == 1)
            return parse(list.get(0), fragVersion);

        // Get operation
        Token oper = (Token)list.get(0);
        int nextTokenPos = 1;
        
        // Do we have a NOT?
        boolean nextNegated = false;
        // A leading "not" negates the operator node itself, e.g. "(not and a b)".
        if (oper.type == TOK_NOT)
        {
            nextNegated = true;
            oper = (Token)list.get(nextTokenPos++);
        }
        
        JoinExpression joinExpr = null;
      
        switch (oper.type)
        {
            case TOK_AND:
            	// Versions below 2 use the plain and/or, 2 and above the synchronized ones; xor
            	// and unsynchronizedor ignore the version.
            	if(fragVersion < 2)
            		joinExpr = new JoinExpressionAnd(); 
            	else
            		joinExpr = new JoinExpressionSynchronizedAnd();
            	break;
            case TOK_XOR:
                joinExpr = new JoinExpressionXor(oper.xorId, oper.xorTimeout);
                break;
            case TOK_OR:
            	if(fragVersion < 2)
            		joinExpr = new JoinExpressionOr(); 
            	else
            		joinExpr = new JoinExpressionSynchronizedOr();
                break;
            case TOK_MOR:
                joinExpr = new JoinExpressionOr();
                break;
            default:
                throw new ProcessException(PRTExceptionConstants.EXC_JP_BADSTDAL, ArrayUtils.ary(oper.get()));
        }
        
        if (nextNegated)
        	joinExpr.setNegated(true);
        
        List<JoinExpression> kids = new ArrayList<JoinExpression>();
        nextNegated = false;
        for (int i = nextTokenPos; i < list.size(); i++) 
        {
            JoinExpression expr = parse(list.get(i), fragVersion);
            // A bare "not" is taken as a pending "not" for the next kid and dropped from the kids;
            // a subexpression negated inside its parentheses is a kid like any other.
            if ((list.get(i) instanceof Token) && ((Token)list.get(i)).type == TOK_NOT)
                nextNegated = true;
            else 
            {
                if (nextNegated)
                {
                    expr.setNegated(true);
                    nextNegated = false;
                }
                kids.add(expr);
            }
        }
        
        joinExpr.setKids(kids);
        return joinExpr;
    }

    /**
     * Parses the text of a join expression into a wrapped AST.
     * 
     * @param join The join string to parse.
     * @param fragVersion The version of the concrete join evaluator to use
     *        (i.e. <code>JoinExpressionAnd</code> vs <code>JoinExpressionSynchronizedAnd</code>).
     * @return A JoinExpression representing the input join expression.
     */
    public static JoinExpression parse(String join, int fragVersion) throws ProcessException
    {
        List<Token> tokens = tokenize(join);
        List tokenList = unitize(tokens);
        return parse(tokenList, fragVersion);
    }

    /**
     * Test method.
     */
    public static void main(String[] args) throws ProcessException
    {
        // Each expression is parsed with version 1 and its string form is printed to standard
        // error. An xor needs its id (xor:id or xor:id:timeout), or parse throws EXC_JP_BADXOR.
        String[] exprs = 
        { "a                          ", // JoinExpressionLeaf
          "(or a b)                   ", // JoinExpressionOr
          "(and a b)                  ", // JoinExpressionAnd
          "(and a (and b c))          ", // JoinExpressionAnd
          "(or (and a b) (and c d))   ", // JoinExpressionOr and JoinExpressionAnd
          "(xor:200 a b c)", // JoinExpressionXor
          "(((((and doc1 doc2 doc3)))))", // JoinExpressionAnd
          "(and doc1 doc2 doc3)",
          "(xor:x1 doc1 doc2 doc3)",
          "(or doc1 doc2 doc3)",
          "(and (or doc1 doc2) (or doc3 doc4))",
          "(xor:x2 (and doc1 doc2) (or doc3 doc4))",
          "(and (or doc1 doc2) foo bar baz (or (xor:x3 a b) doc3 doc4))" }; 

        for (int i = 0; i < exprs.length; i++)
        {
            System.err.println("=========================================");
            System.err.println(exprs[i]);
            System.err.println(parse(exprs[i], 1));
        }
    }
}
