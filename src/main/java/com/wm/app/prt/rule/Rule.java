/*
 * Builds the input pipeline for a business-rule call from a task's definition and the current
 * pipeline, then later picks the rule's outputs out of a returned pipeline. prepareRuleInput
 * writes the project and ruleset names, one entry per input parameter with its fact value, and one
 * entry per desired output name. getRuleOutput reads as many indexed Outputs entries as the task
 * declares outputs, and keys each fact by its parameter name.
 */
package com.wm.app.prt.rule;

import com.wm.app.prt.model.BusinessRuleParameter;
import com.wm.app.prt.model.BusinessRuleTask;
import com.wm.app.prt.util.PRTExpressionEval;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * This is a utility class used for communicating with the Business Rule Engine.
 */
public class Rule
{
    /** Package providing the Business Rule invoke service */
    public static final String RULE_INVOKE_PKG = "WmBusinessRules";
    public static final String RULE_INVOKE_SVC = "wm.businessrules.runtime.consumer:invoke";
    public static final String KEY_PROJECT_NAME = "Project Name";
    public static final String KEY_RULESET_NAME = "Ruleset Name";
    public static final String KEY_RULE_INPUTS = "Inputs";
    public static final String KEY_RULE_OUTPUTS = "Outputs";
    public static final String KEY_RULE_PARAM_NAME = "Parameter Name";
    public static final String KEY_RULE_INCLASS_NAME = "Class Name";
    public static final String KEY_RULE_FACTIDATA = "Fact IData";
    public static final String KEY_RULE_DESIRED_OUTPUTS = "Desired Outputs";
    
    /**
     * A private constructor stops instantiation, since every member is static.
     */
    private Rule() {};

      
    public static IData prepareRuleInput( IData pipe, BusinessRuleTask ruleStep )
    {
        IData[]        listArray;
        IData          invoke      = IDataFactory.create();
        IDataCursor    inputCur    = invoke.getCursor();
        IDataCursor    inCur;
        String         paramName;
        
        IDataUtil.put( inputCur, KEY_PROJECT_NAME,        ruleStep.getProjectName());
        IDataUtil.put( inputCur, KEY_RULESET_NAME,        ruleStep.getRulesetName());
        
        BusinessRuleParameter[] ruleInputs = ruleStep.getRuleInputs();
        // The array is sized to the declared inputs; with zero inputs an empty array is still
        // stored under Inputs.
        listArray = new IData[ruleInputs.length];
        
        for( int lp = 0; lp < ruleInputs.length; lp++)
        {
            listArray[lp] = IDataFactory.create();
            inCur         = listArray[lp].getCursor();
            paramName     = ruleInputs[lp].getParameterName();
            
            IDataUtil.put( inCur, KEY_RULE_PARAM_NAME,      paramName);
            IDataUtil.put( inCur, KEY_RULE_INCLASS_NAME,    ruleInputs[lp].getClassName());
            // The parameter name doubles as the lookup path into pipe, so each input name must
            // match a field path in the pipeline.
            IDataUtil.put( inCur, KEY_RULE_FACTIDATA,       PRTExpressionEval.getFieldUsingPath( pipe, paramName));
            
            // Only the cursor is released; the entry stays in the array.
            inCur.destroy();
        }
        IDataUtil.put( inputCur, KEY_RULE_INPUTS,         listArray);
        
        BusinessRuleParameter[] ruleOutputs = ruleStep.getRuleOutputs();
        // Reassigning listArray is harmless because the inputs array was already stored under
        // Inputs.
        listArray = new IData[ruleOutputs.length];
        for( int lp = 0; lp < ruleOutputs.length; lp++)
        {
            listArray[lp] = IDataFactory.create();
            inCur         = listArray[lp].getCursor();
            
            // Desired outputs carry only the parameter name, with no class or fact.
            IDataUtil.put( inCur, KEY_RULE_PARAM_NAME,      ruleOutputs[lp].getParameterName());
            inCur.destroy();
        }
        IDataUtil.put( inputCur, KEY_RULE_DESIRED_OUTPUTS,         listArray);
        inputCur.destroy();
        
        return invoke;
    }
  
    public static IData getRuleOutput( IData pipe, BusinessRuleTask ruleStep )
    {
        IData          output           = IDataFactory.create();
        IDataCursor    outputCur        = output.getCursor();
        String         paramNameKey;
        String         paramDataKey;

        String         paramName;
        IData          paramData;
        
        BusinessRuleParameter[] ruleOutputs = ruleStep.getRuleOutputs();
        for ( int i=0; i < ruleOutputs.length; i++ )
        {
            // For example, i = 1 gives the path "Outputs[1]/Parameter Name".
            paramNameKey = KEY_RULE_OUTPUTS + "[" + i + "]/" + KEY_RULE_PARAM_NAME;
            paramDataKey = KEY_RULE_OUTPUTS + "[" + i + "]/" + KEY_RULE_FACTIDATA;
            paramName = (String)PRTExpressionEval.getFieldUsingPath(pipe, paramNameKey);
            paramData = (IData)PRTExpressionEval.getFieldUsingPath(pipe, paramDataKey);
            
            // The returned entries need not follow the declared order, so each returned name is
            // checked against every declared output. A name that matches none, including a null
            // name, is dropped.
            for(int j=0; j < ruleOutputs.length; j++)
            {
                if( ruleOutputs[j].getParameterName().equals( paramName ) )
                    IDataUtil.put( outputCur, ruleOutputs[j].getParameterName(),  paramData);
            }
        }

        // The cursor is released before returning; the data written through it stays in output.
        outputCur.destroy();        
        return output;
    }
}
