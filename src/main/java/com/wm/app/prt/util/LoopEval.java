package com.wm.app.prt.util;

import com.wm.app.prt.ProcessException;
import com.wm.app.prt.model.LoopCharacteristic;
import com.wm.app.prt.model.MultiInstanceLoopCharacteristic;
import com.wm.app.prt.model.StandardLoopCharacteristic;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.MalformedExpressionException;
import com.wm.util.ArrayUtils;

/**
   Class LoopEval - Loop evaluator for processing Loop Characteristics
   */
public final class LoopEval
{
    /**
     * Construction
     */
    private LoopEval()
    {
    }

    /**
     * Public API Methods
     */
    
    /**
     * Determine whether to loop based on loop characteristic and pipeline data
     */
    public static boolean continueLoop(LoopCharacteristic loop, IData pipe)
        throws ProcessException
    {
        if (loop instanceof StandardLoopCharacteristic) {
            return continueLoopStandard((StandardLoopCharacteristic) loop, pipe);
        } else {
            // Anything that is not a standard loop is cast to multi-instance; any other subtype
            // throws ClassCastException.
            return continueLoopMultiInstance((MultiInstanceLoopCharacteristic) loop, pipe);
        }
    }
    
    
    /**
     * Determine whether to loop based on loop characteristic, pipeline data, and loop counter
     */
    public static boolean continueLoop(LoopCharacteristic loop, IData pipe, int loopCounter)
        throws ProcessException
    {
        if (loop instanceof StandardLoopCharacteristic) {
            // The counter in ProcessData is advanced before the test, even when the test then ends
            // the loop.
            if (((StandardLoopCharacteristic) loop).isTestBefore()) {
                // Only increment pipe's loopcounter field when about to loop
                incrementPipeLoopCounter(pipe);
            }
            return continueLoopStandard((StandardLoopCharacteristic) loop, pipe, loopCounter);
        } else {
            return continueLoopMultiInstance((MultiInstanceLoopCharacteristic) loop, pipe, loopCounter);
        }
    }

    
    /**
     * Private Utility Methods
     */
    
    private static boolean continueLoopStandard(StandardLoopCharacteristic loop, IData pipe)
        throws ProcessException
    {
        if (loop.isTestBefore()) {
            // Test-after loops always run once more here; only test-before loops check the
            // condition.
            return evalLoopCondition(loop.getLoopCondition(), pipe);
        } else {
            return true;
        }
    }
    

    private static boolean continueLoopStandard(StandardLoopCharacteristic loop, IData pipe, int loopCounter)
        throws ProcessException
    {
        // If we've reached (or exceeded) the loop maximum, don't loop again
        if (loop.getLoopMaximum() > 0) {
            // For example maximum 3 allows counters 0, 1 and 2, and stops at 3.
            if (loopCounter >= loop.getLoopMaximum()) {
                return false;
            }
        } else if (loop.getLoopMaximumField() != null) {
            // The maximum field is read from the pipeline each time it is checked, so it may
            // change between iterations.
            long loopMaximumFieldVal =
                    ServiceUtils.getNumberFromPipeline(pipe, loop.getLoopMaximumField());
            // If we've reached (or exceeded) the loop maximum, don't loop again
            if (loopCounter >= loopMaximumFieldVal) {
                return false;
            }
        }
        
        // Evaluate the loop condition and return that result
        return evalLoopCondition(loop.getLoopCondition(), pipe);
    }
    

    /**
     * Multi-instance loops never repeat here; both overloads always return false.
     */
    private static boolean continueLoopMultiInstance(MultiInstanceLoopCharacteristic loop, IData pipe)
        throws ProcessException
    {
        // TODO: Handle creating a multi-instance here
        return false;
    }
    

    private static boolean continueLoopMultiInstance(MultiInstanceLoopCharacteristic loop,
                                                    IData pipe,
                                                    int loopCounter)
        throws ProcessException
    {
        // TODO: Handle creating a multi-instance subactivity here
        return false;
    }
    

    private static boolean evalLoopCondition(String loopCondition, IData pipe)
        throws ProcessException
    {
        // A missing condition ends the loop.
        if (loopCondition != null) {
            try {
                return PRTExpressionEval.evalToBoolean(loopCondition, pipe);
            } catch (MalformedExpressionException e) {
                // A malformed expression is raised as an evaluation error that names the condition
                // text.
                throw new ProcessException(e,
                                           PRTExceptionConstants.EXC_EVAL_ERROR,
                                           ArrayUtils.ary(loopCondition));
            }
        } else {
            return false;
        }
    }
    

    private static void incrementPipeLoopCounter(IData pipe)
    {
        IDataCursor pipeCur = pipe.getCursor();
        IData processData = IDataUtil.getIData(pipeCur, "ProcessData");
        if (processData != null) {

            IDataCursor processDataCur = processData.getCursor();

            int pipeLoopCounter =
                    Integer.valueOf(IDataUtil.getString(processDataCur, "LoopCounter"));
            pipeLoopCounter++;
            IDataUtil.put(processDataCur, "LoopCounter", Integer.toString(pipeLoopCounter));

            processDataCur.destroy();

            // The ProcessData entry is put back in the pipe after the counter is updated.
            IDataUtil.put(pipeCur, "ProcessData", processData);
        }
        pipeCur.destroy();
    }
}
