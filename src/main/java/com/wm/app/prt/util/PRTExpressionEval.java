package com.wm.app.prt.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.IDataWmPathProcessor;
import com.wm.lang.flow.MalformedExpressionException;
import com.wm.lang.flow.MapWmPathInfo;
import com.wm.lang.flow.resources.ExpressionEvaluatorExceptionBundle;

import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

public class PRTExpressionEval
{ 
  /**
   * Every delimiter is returned as its own token, so quotes, operators and whitespace each arrive
   * as single characters.
   */
  private static final String DELIMITERS = "=!><&|()\"'\\/% \t\n\r";
  private static final String QUOTE_DELIMITERS = "\"'%/";
  private static final String QUOTE_FIELD = "%";
  private static final String QUOTE_REGEXP = "/";
  private static final String ESCAPE = "\\";
  private static final int TYPE_STRING = 0;
  private static final int TYPE_FIELD = 1;
  private static final int TYPE_REGEXP = 2;
  private static final int TYPE_UNQUOTED = 3;
  private static final int TYPE_COMPARATOR = 4;
  private static final int TYPE_BUILTIN = 5;
  
  /* 
   * Add a few utility methods for the convenience of the expression parser. 
   */ 
  
  public static Object getFieldUsingPath(IData pipe, String path)
  {
    Object result = null;
    if (pipe != null && path != null)
    {
        // replace " with "" so that the path is properly parsed.
        // escape the double quote with another double quote.
       String escapedPath = path.replaceAll("\"","\"\"");

       MapWmPathInfo pathObj = MapWmPathInfo.create(escapedPath);
       if (pathObj != null)
         result = IDataWmPathProcessor.getNode(pipe, pathObj.getPathItems());
    }
    return result;
  }
  
  public static void putFieldUsingPath(IData pipe, String path, Object value)
  {
    if (pipe != null && path != null)
    {
         // replace " with "" so that the path is properly parsed.
         // escape the double quote with another double quote.
       String escapedPath = path.replaceAll("\"","\"\"");
       IDataWmPathProcessor.putNode(pipe, value, escapedPath);
    } 
  }
  
  /* 
   * Check whether a field exists at the given path.
   */ 
  
  public static boolean findFieldUsingPath(IData pipe, String path)
  {
    boolean result = false;
    if (pipe != null && path != null)
    {
      // replace " with "" so that the path is properly parsed.
      // escape the double quote with another double quote.
      String escapedPath = path.replaceAll("\"","\"\"");

      MapWmPathInfo pathObj = MapWmPathInfo.create(escapedPath);
      if (pathObj != null && IDataWmPathProcessor.find (pipe, pathObj.getDataPathItem()))
        result = true;
    }
    return result;
 
  }
  
  /**
   * Evaluate <param>expression</param> to a boolean value.
   *
   * @param expression string to be evaluated as boolean expression
   * @param data document to use when searching for fields
   * @param cSensitive should string comparisons be case sensitive.
   * @return <code>boolean</code> result of expression
   */

  public static boolean evalToBoolean(String expression, IData data, boolean cSensitive)
    throws MalformedExpressionException
  {
    PRTExpressionEval eval = new PRTExpressionEval(data, cSensitive);
    return getBoolean(eval.evaluate(expression));
  }

  /**
   * Evaluate <param>expression</param> to a boolean value using
   * a case-sensitive comparison when searching for condition values.
   *
   * @param expression string to be evaluated as boolean expression
   * @param data document to use when searching for fields
   * @return <code>boolean</code> result of expression
   */

  public static boolean evalToBoolean(String expression, IData data) throws MalformedExpressionException
  {
    
    return evalToBoolean(expression, data, true);
    
  }

  /**
   * Create <code>PRTExpressionEval</code> to against <param>data</param> 
   * for fields in conditions.
   *
   * @param data document to use when searching for fields
   * @param cSensitive should string comparisons be case sensitive.
   */

  private PRTExpressionEval(IData data, boolean cSensitive)
  {
    this.gData = data;
    // The cursor is used only for the top-level key check in getValue. Nested paths go through
    // getFieldUsingPath.
    this.gDataCursor = data.getCursor();
    this.gCaseSensitive = cSensitive;
  }

  /**
   * Parse <param>expression</param> and return result of expression
   * evaluation.  Throws {@link MalformedExpressionException} if
   * <param>expression</param> is improperly formed.
   *
   * @param expression expression to parse for evaluation
   * @return <code>Object</code> resulting from evaluation of 
   * <param>expression</param> or null if the result is null, a missing
   * field or a pattern.
   */

  private Object evaluate(String expression)
    throws MalformedExpressionException
  {
    if (expression == null) {
      return null;
    }
    Token[] tokens = getTokens(expression);
    return parse(tokens);
  }
  
  /**
   * Parse <param>expression</param> and throws {@link MalformedExpressionException} if
   * <param>expression</param> is improperly formed.
   *
   * @param expression expression to parse for evaluation
   */
  
  public static void syntaxCheck(String expression) throws MalformedExpressionException
  {
    // The check runs against an empty document, so it only catches syntax errors. Field lookups
    // still happen during this parse.
    PRTExpressionEval exprEval = new PRTExpressionEval(IDataFactory.create(), true);
    exprEval.parse(expression);
  }

   /**
   * Parse <param>expression</param> and return result of expression
   * evaluation.  Throws {@link MalformedExpressionException} if
   * <param>expression</param> is improperly formed.
   *
   * @param expression expression to parse for evaluation
   * @return <code>Object</code> resulting from evaluation of 
   * <param>expression</param> or null if the result is null, a missing
   * field or a pattern.
   */

  private Object parse(String expression)
    throws MalformedExpressionException
  {
    if (expression == null) 
    {
      return null;
    }
    Token[] tokens = getTokens(expression);
    return parse(tokens);
  }

  /*
   * to make matching of strings to token definitions easier, define
   * special tokens for known operators and built-ins. don't
   * need to do anything special with these besides recognize them
   * so their value is left null.
   */

  private final static Token TOKEN_AND = new Token(TYPE_BUILTIN, null);
  private final static Token TOKEN_OR = new Token(TYPE_BUILTIN, null);
  private final static Token TOKEN_EQUALS = new Token (TYPE_COMPARATOR, null);
  private final static Token TOKEN_NOT_EQUALS = new Token(TYPE_COMPARATOR, null);
  private final static Token TOKEN_GREATER_THAN = new Token(TYPE_COMPARATOR, null);
  private final static Token TOKEN_GREATER_OR_EQUAL = new Token(TYPE_COMPARATOR, null);
  private final static Token TOKEN_LESS_THAN = new Token(TYPE_COMPARATOR, null); 
  private final static Token TOKEN_LESS_OR_EQUAL = new Token(TYPE_COMPARATOR, null); 
  /**
   * Each operator is a single shared instance, so the parser recognises it by reference.
   */
  private final static Token TOKEN_NOT = new Token(TYPE_BUILTIN, null);
  private final static Token TOKEN_NULL = new Token (TYPE_BUILTIN, null);
  private final static Token TOKEN_OPEN_PAREN = new Token(TYPE_BUILTIN, null);
  private final static Token TOKEN_CLOSE_PAREN = new Token(TYPE_BUILTIN, null);

  private final static Object[][] TOKEN_TABLE =
  {
    {"=",  TOKEN_EQUALS},
    {"==", TOKEN_EQUALS},
    {"L_EQUALS", TOKEN_EQUALS},
    {"!=", TOKEN_NOT_EQUALS},
    {"<>", TOKEN_NOT_EQUALS},
    {"L_NOT_EQUALS", TOKEN_NOT_EQUALS},
    {">",  TOKEN_GREATER_THAN},
    {"L_GREATER_THAN", TOKEN_GREATER_THAN},
    {">=",  TOKEN_GREATER_OR_EQUAL},
    {"L_GREATER_OR_EQUAL", TOKEN_GREATER_OR_EQUAL},
    {"<",  TOKEN_LESS_THAN},
    {"L_LESS_THAN", TOKEN_LESS_THAN},
    {"<=",  TOKEN_LESS_OR_EQUAL},
    {"L_LESS_OR_EQUAL", TOKEN_LESS_OR_EQUAL},
    {"&", TOKEN_AND},
    {"&&", TOKEN_AND},
    {"and", TOKEN_AND},
    {"|", TOKEN_OR},
    {"||", TOKEN_OR},
    {"or", TOKEN_OR},
    {"!", TOKEN_NOT},
    {"not", TOKEN_NOT},
    {"(", TOKEN_OPEN_PAREN},
    {")", TOKEN_CLOSE_PAREN},
    {"$null", TOKEN_NULL},
  };

  private final static int TABLE_LENGTH = TOKEN_TABLE.length;

  /* special object instance for a null value */
  private static final Object NULL_OBJECT = new Object();
 /* special object instance for a missing field */
  private static final Object MISSING_FIELD_OBJECT = new Object();

  private static void throwException(String key)
    throws MalformedExpressionException
  {
    throw new MalformedExpressionException(ExpressionEvaluatorExceptionBundle.class, key, "");
  }

  private static final int STATE_NORMAL = 0;
  private static final int STATE_QUOTE = 1;
  private static final int STATE_ESCAPE = 2;

  private int gState = STATE_NORMAL;
  private int gNextState;
  private String gQuoteStr;

  private boolean collectibleTokenType(int type)
  {
    return ((type == TYPE_STRING)
          ||(type == TYPE_FIELD)
          ||(type == TYPE_REGEXP));
  }

  private int stringToTokenType(String str)
  {
    if (str.equals(QUOTE_FIELD)) {
      return TYPE_FIELD;
    } else if (str.equals(QUOTE_REGEXP)) {
      return TYPE_REGEXP;
    } else {
      return TYPE_STRING;
    }
  }

  private Token matchToken(String str)
  {
    for(int i = 0; i < TABLE_LENGTH; ++i)
    {
      if (TOKEN_TABLE[i][0].equals(str))
      {
        return (Token)TOKEN_TABLE[i][1];
      }
    }
    return null;
  }

  private void addTokenToVector(Vector tokens, Token token)
  {
    int size = tokens.size();
    // Adjacent quoted pieces of the same kind are joined. The tokenizer splits "a b" into a, space
    // and b, and they come back together here as one string. Two neighbouring quoted strings such
    // as "a""b" also join, giving ab.
    if (collectibleTokenType(token.type) && size > 0) {
      Token last = (Token)tokens.elementAt(size - 1);
      if (last.type == token.type) {
        last.value = (String)last.value + (String)token.value;
        return;
      }
    }
    tokens.addElement(token);
  }

  /**
   * Add token represented by <param>token</param> to <param>tokens</param>,
   * or decide to build a compound token based on additional input from
   * <param>nextToken</param>.
   * @return true iff stream should skip <param>nextToken</param>
   */

  private boolean addToken(Vector tokens, String token, String nextToken)
  {
    Token builtIn;
    int type;
    switch(gState)
    {
      case STATE_NORMAL:
        /* 
         * check to see if a possible compound token is present.
         * if so, change token that is added to vector.
         */

        if (token.length() == 1
          && nextToken != null
          && nextToken.length() == 1
          && (builtIn = matchToken(token + nextToken)) != null)
        {
          addTokenToVector(tokens, builtIn);
          return true;
        }

        if (token.length() == 1)
        {
          char tokenChar = token.charAt(0);
          if (QUOTE_DELIMITERS.indexOf(tokenChar) >= 0) {
            gState = STATE_QUOTE;
            gQuoteStr = token;
            return false;
          } else if (Character.isWhitespace(tokenChar))  {
            return false;
          }
        }

        if ((builtIn = matchToken(token)) != null) {
          addTokenToVector(tokens, builtIn);
        } else {
          addTokenToVector(tokens, new Token(TYPE_UNQUOTED, token));
        }
  
        return false;

      case STATE_QUOTE:
        type = stringToTokenType(gQuoteStr);
        // Inside /.../ a backslash is kept as text so that the pattern compiler receives its own
        // escapes. In "..." and %...% the backslash is dropped and the next token is taken
        // literally.
        if (type != TYPE_REGEXP && token.equals(ESCAPE)) {
          gNextState = gState;
          gState = STATE_ESCAPE;
          /* don't add the escape token to the vector */
          return false;
        }
        // The piece just before the closing delimiter is added and the delimiter itself is
        // skipped, so the closing quote never reaches the token list.
        if (nextToken != null && nextToken.equals(gQuoteStr)) {
          /* 
           * nextToken closes the quoted string: add this token,
           * reset state to normal and skip the closing quote.
           */
          addTokenToVector(tokens, new Token(type, token));
          gState = STATE_NORMAL;
          return true;
        }
        // This is reached when the closing delimiter follows the opening one directly, as in "" or
        // %%.
        if (token.equals(gQuoteStr)) {
          /* nothing between the quotes (e.g. "" or %%): add an empty string */
          addTokenToVector(tokens, new Token (type, ""));
          gState = STATE_NORMAL;
          return false;
        }
        addTokenToVector(tokens, new Token(type, token));
        return false;

      case STATE_ESCAPE:
        gState = gNextState;
        addTokenToVector(tokens, new Token(stringToTokenType(gQuoteStr), token));
        return false;

      default:
        return false;
    }
  }
  
  private Token[] getTokens(String expression)
    throws MalformedExpressionException
  {
    StringTokenizer tokenizer =
      new StringTokenizer(expression, DELIMITERS, true);
    
    Vector tokens = new Vector();

    String token=null, nextToken=null;
    boolean skip = false;
    // The state is reset for each call, because it lives in instance fields.
    gState = STATE_NORMAL;
    
    if (tokenizer.hasMoreTokens()) {
      token = tokenizer.nextToken();
    }

    while(tokenizer.hasMoreTokens()) {
      nextToken = tokenizer.nextToken();
      skip = addToken(tokens, token, nextToken);
      if (skip) {
        /* information in nextToken used in addToken */
        if (tokenizer.hasMoreTokens()) {
          token = tokenizer.nextToken();
        } else {
          token = null;
        }
      } else {
        token = nextToken;
      }
    }

    if (token != null) {
      addToken(tokens, token, null);
    }

    // An expression that ends inside a quote, or right after an escape, is rejected instead of
    // being treated as closed.
    if (gState != STATE_NORMAL) {
      throwException(ExpressionEvaluatorExceptionBundle.NO_CLOSING_DELIMITER);
    }

    Token[] tokenArray =  new Token[tokens.size()];
    tokens.copyInto(tokenArray);
    return tokenArray;
  }

  private static class Token
  {
    protected int type;
    protected Object value;

    public Token(int type, Object value)
    {
      this.type = type;
      this.value = value;
    }

    public String toString()
    {
      return "type: " + type + ", value: " + value;
    }

    public boolean equals(Token token)
    {
      if (type != token.type) {
        return false;
      } else if (type == TYPE_BUILTIN) {
        /* each operator token is represented by one special instance */ 
        return this == token;
      } else if (value != null && token.value != null) {
        return value.equals(token.value);
      } else{
        return value == token.value;
      }
    }
  }

  private static class Position {
    private int pos;

    public Position(int pos) {
      this.pos = pos;
    }

    public void incr() {
      ++pos;
    }

    public int get() {
      return pos;
    }

    public String toString() {
      return "pos: " + pos;
    }
  }

  private Object parse(Token[] tokens)
    throws MalformedExpressionException
  {
    Position pos = new Position(0);
    try
    {
      // An empty or all-whitespace expression yields null, which evalToBoolean reads as false.
      if (tokens == null || tokens.length <= 0) {
        return null;
      }

      expression(tokens, pos);

      // Tokens left over after a complete expression, such as a stray ), are a syntax error.
      if (pos.get() != tokens.length) {
        throwException(ExpressionEvaluatorExceptionBundle.TOO_MANY_PARTS);
      }
      
      if (gStack.isEmpty()) {
        throwException(ExpressionEvaluatorExceptionBundle.NOT_EXPRESSION);
      }
      
      Object result = popValue();
      
      if (!gStack.isEmpty()) {
        throwException(ExpressionEvaluatorExceptionBundle.TOO_MANY_PARTS);
      }
      
      // Markers and compiled patterns never reach callers. Each of them becomes null, which
      // evalToBoolean treats as false.
      return (result == NULL_OBJECT 
              || result == MISSING_FIELD_OBJECT 
              || result instanceof Pattern) 
                ? null 
                : result;
    }
    finally
    {
      /* always leave the stack empty */
      gStack.removeAllElements();
    }
  }

  /**
   * Precedence from loosest to tightest is or, and, comparator, then not and parentheses in
   * element. So a | b & c groups as a | (b & c), and not a = b groups as (not a) = b.
   */
  private void expression (Token[] tokens, Position pos)
    throws MalformedExpressionException
  {
    logicalAnd(tokens, pos);

    while (pos.get() < tokens.length && tokens[pos.get()] == TOKEN_OR) {
      pos.incr();
      checkPosition(tokens, pos);
      logicalAnd(tokens, pos);
      evalOr();
    }
  }

  private void logicalAnd (Token[] tokens, Position pos)
    throws MalformedExpressionException
  {
    comparator(tokens, pos);

    while (pos.get() < tokens.length && tokens[pos.get()] == TOKEN_AND) {
      pos.incr();
      checkPosition(tokens, pos);
      comparator(tokens, pos);
      evalAnd();
    }
  }

  /**
   * A comparator applies at most once per operand pair. In a = b = c the second = is left
   * unconsumed, and parse reports it as too many parts.
   */
  private void comparator (Token[] tokens, Position pos)
    throws MalformedExpressionException
  {
    element(tokens, pos);

    if (pos.get() < tokens.length && tokens[pos.get()].type == TYPE_COMPARATOR) 
    {
      int savePos = pos.get();

      pos.incr();
      checkPosition(tokens, pos);
      element(tokens, pos);
      // The operator is evaluated after its right operand has been parsed, and only then do the
      // values on the stack get resolved.
      evalComparator(tokens[savePos]);// don't reference tokens after pos is modified
    }
  }
  
  private void checkPosition (Token[] tokens, Position pos)
    throws MalformedExpressionException
  {
    if (pos.get() >= tokens.length) 
    {
      throwException(ExpressionEvaluatorExceptionBundle.UNEXPECTED_END);
    }
  }

  private void element(Token[] tokens, Position pos)
    throws MalformedExpressionException
  {
    Token token = tokens[pos.get()];
    if (token.type == TYPE_UNQUOTED        
        || token.type == TYPE_FIELD
        || token.type == TYPE_STRING       
        || token.type == TYPE_REGEXP 
        || token == TOKEN_NULL)            
    {
      gStack.push(token);
      pos.incr();
    }
    else if (token == TOKEN_OPEN_PAREN)
    {
      pos.incr();
      checkPosition(tokens, pos);
      expression(tokens, pos);
      if(pos.get() >= tokens.length || tokens[pos.get()] != TOKEN_CLOSE_PAREN) 
      {
        throwException(ExpressionEvaluatorExceptionBundle.UNMATCHED_PARENS);
      }
      pos.incr();
    }
    else if (token == TOKEN_NOT)
    {
      pos.incr();
      checkPosition(tokens, pos);
      element(tokens, pos);
      evalNot();
    }
    else
    {
      throwException(ExpressionEvaluatorExceptionBundle.EXPECTED_EXPR);
    }
  }

  private Object popValue()
  {
    Object obj = gStack.pop();
    if (obj instanceof Token) 
    {
      return getValue((Token)obj);
    } 
    else
    {
      return obj;
    }
  }

  private final Stack gStack = new Stack();
  private final IData gData;
  private final IDataCursor gDataCursor;
  private boolean gCaseSensitive = true;
  
  /**
   * Compile string into reg exp.  If string isn't a valid reg exp
   * just return string.
   */

  private Object getRegExp(String str)
  {
   
    // if the string is not a valid reg exp, just use the string.
     try {
       
        PatternCompiler compiler = new Perl5Compiler();
        return compiler.compile(str);

      } catch (MalformedPatternException e) {
        /* don't use reg exp anything else is okay for other string ops */
        return str;
      }
  }

  /**
   * Return <code>true</code> iff <param>str</param> matches <param>regExp</param>
   */

  private boolean regExpMatch(String str, Pattern regExp)
  {
    PatternMatcher matcher = new Perl5Matcher();
    // contains matches anywhere in the string, so /ab/ equals "xaby". Anchors are needed for a
    // whole-string match.
    return matcher.contains(str, regExp);
  }

  /**
   * The following methods that manipulate <code>gStack</code> could handle the
   * conversion between tokens and value objects.  But putting the conversion
   * in <code>popValue</code> makes the methods cleaner.
   */

  private void evalAnd()
  {
    boolean rhs = getBoolean(popValue());
    boolean lhs = getBoolean(popValue());
    gStack.push((lhs && rhs) ? Boolean.TRUE : Boolean.FALSE);
  }

  private void evalOr()
  {
    boolean rhs = getBoolean(popValue());
    boolean lhs = getBoolean(popValue());
    gStack.push((!lhs && !rhs) ? Boolean.FALSE : Boolean.TRUE);
  }

  private void evalNot()
  {
    gStack.push(getBoolean(popValue()) ? Boolean.FALSE : Boolean.TRUE);
  }

  /**
   * Only the Boolean.FALSE instance, null and the two marker objects count as false, and they are
   * matched by identity. Any other value is true, including the string "false" and a field holding
   * any non-null value.
   */
  private static boolean getBoolean(Object obj)
  {
    return !(obj == Boolean.FALSE 
          || obj == NULL_OBJECT 
          || obj == MISSING_FIELD_OBJECT 
          || obj == null);
  }

  private Object getValue(Token token)
  {
    String str = (String)token.value;

    // An unquoted word that is not a top-level key of the document but parses as a number or
    // timestamp is used as a literal. So 5 means the field named 5 only when such a key exists.
    if (token.type == TYPE_UNQUOTED 
        && !gDataCursor.first(str) 
        && (TypeConversions.objectToNumber(str) != null 
          || TypeConversions.objectToTimestamp(str) != -1)) 
    {
      /* an unquoted number or timestamp that is not a field name
       * is used as a literal value.
       */
      return str;
    } 
    else if (token.type == TYPE_UNQUOTED 
            || token.type == TYPE_FIELD)
    {
      Object obj = getFieldUsingPath(gData, str);
      if (obj == null) {
        // A null from the lookup is ambiguous. The find call separates a field set to null
        // (NULL_OBJECT) from a field that is absent (MISSING_FIELD_OBJECT).
        if (findFieldUsingPath(gData, str)) {
          return NULL_OBJECT;
        } else {
          return MISSING_FIELD_OBJECT;
        }
      }
      return obj;
    }
    else if (token.type == TYPE_STRING)
    {
      return str;
    }
    else if (token.type == TYPE_REGEXP)
    {
      /* compile reg exp strings, but if string isn't a valid reg exp
       * just use the string.
       */
      return getRegExp(str);
    }
    else if (token == TOKEN_NULL)
    {
      return NULL_OBJECT;
    }
    else
    {
      return str;
    }
  }

  private void evalComparator(Token comp)
  {
    // The right operand was pushed last, so it is popped first.
    Object rhs = gStack.pop();
    Object lhs = gStack.pop();

    boolean result=false;

    // Each operand that is still a raw token is resolved. A parenthesised comparison or a
    // not leaves a Boolean on the stack, and that value is compared as it is.
    if (lhs instanceof Token) 
    {
      lhs = getValue((Token)lhs);
    }
    if (rhs instanceof Token) 
    {
      rhs = getValue((Token)rhs);
    }

    CompEval eval = new CompEval(this, rhs, lhs);

    // A comparison involving a missing field is false for every operator, including !=. A field
    // that is present with a null value becomes NULL_OBJECT instead and is compared normally.
    if (!(lhs.equals(MISSING_FIELD_OBJECT) || rhs.equals(MISSING_FIELD_OBJECT))) 
    {
      if (comp == TOKEN_EQUALS) 
      {
        result = eval.equals();
      } 
      else if (comp == TOKEN_NOT_EQUALS) 
      {
        result = !eval.equals();
      } 
      else if (comp == TOKEN_GREATER_THAN) 
      {
        result = eval.greaterThan();
      } 
      else if (comp == TOKEN_GREATER_OR_EQUAL) 
      {
        // The other operators are built from greaterThan and equals. For 3 and 5, greaterThan is
        // false and equals is false, so < is true and <= is true.
        result = eval.greaterThan() || eval.equals();
      } 
      else if (comp == TOKEN_LESS_THAN) 
      {
        result = !eval.greaterThan() && !eval.equals();
      } 
      else if (comp == TOKEN_LESS_OR_EQUAL) 
      {
        result = !eval.greaterThan();
      }
    } 
    else 
    {
      result = false;
    }
    gStack.push(result ? Boolean.TRUE : Boolean.FALSE);
  }

  private static class CompEval
  {
    private final PRTExpressionEval eval;
    private final Object rhs;
    private final Object lhs;

    private final Double rhsNumber;
    private final Double lhsNumber;

    private long rhsTimestamp = -1;
    private long lhsTimestamp = -1;

    private final Boolean rhsBoolean;
    private final Boolean lhsBoolean;

    public CompEval(PRTExpressionEval eval, Object rhs, Object lhs)
    {
      this.eval = eval;

      this.lhs = lhs;
      this.rhs = rhs;

      lhsNumber = TypeConversions.objectToNumber(lhs);
      rhsNumber = TypeConversions.objectToNumber(rhs);
      
      lhsTimestamp = TypeConversions.objectToTimestamp(lhs);
      rhsTimestamp = TypeConversions.objectToTimestamp(rhs);

      lhsBoolean = TypeConversions.objectToBoolean(lhs);
      rhsBoolean = TypeConversions.objectToBoolean(rhs);
    }

    /** compare two objects for equality  */

    public boolean equals()
    {     
      if(lhsNumber != null && rhsNumber != null) return lhsNumber.doubleValue() == rhsNumber.doubleValue();
      else if(lhsTimestamp != -1 && rhsTimestamp != -1) return lhsTimestamp == rhsTimestamp;
      else if(lhsBoolean != null && rhsBoolean != null) return lhsBoolean.booleanValue() == rhsBoolean.booleanValue();
      else if (lhs instanceof Character || lhs instanceof String) 
      {
        if (rhs instanceof Pattern) return eval.regExpMatch(lhs.toString(), (Pattern)rhs);
        else if (!eval.gCaseSensitive) return lhs.toString().equalsIgnoreCase(rhs.toString());
        else return lhs.toString().equals(rhs.toString());
      }
      else if (lhs instanceof IData && rhs instanceof IData) {
        return IDataUtil.equals((IData)lhs, (IData)rhs); 
      } else return lhs.equals(rhs);
    }

    /** compare two objects for greater than magnitude  */

    public boolean greaterThan()
    {
      // Ordering uses numbers first, then timestamps, then plain string order. Strings compare
      // case-sensitively here even when equality ignores case. Any other pair is never greater.
      if (lhsNumber != null && rhsNumber != null) return (lhsNumber > rhsNumber);
      else if(lhsTimestamp > -1 && rhsTimestamp != -1) return lhsTimestamp > rhsTimestamp;
      else if((lhs instanceof String || lhs instanceof Character) && (rhs instanceof String || rhs instanceof Character))
        return lhs.toString().compareTo(rhs.toString()) > 0;
      else return false;
    }
  }
}
