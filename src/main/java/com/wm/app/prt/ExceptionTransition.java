package com.wm.app.prt;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
* Creates the ExceptionTransitionInfo object which can be added 
* to the pipeline when an exception causes the step to transition.
*/
public final class ExceptionTransition {
  
//names of the cause for the transition
  public static final String CANCEL = "Cancel";
  /**
   * These names are written as the ExceptionType value in the pipeline, so changing one changes
   * what downstream steps see.
   */
  public static final String UNSATISFIED_JOIN = "UnsatisfiedJoin";
  public static final String RETRIES_EXCEEDED = "RetriesExceeded";
  public static final String PROCESS_TIMEOUT = "ProcessTimeout";
  public static final String JOIN_TIMEOUT = "JoinTimeout";
  public static final String STEP_TIMEOUT = "StepTimeout";
  public static final String STEP_ERROR = "StepError";
  public static final String END_ERROR_EVENT = "EndErrorEvent";
      
  /**
  * Private constructor to prevent instantiating of this class with operator
  * <i>new</i>.
  */
  private ExceptionTransition() {}
  
  /**
   * Adds information about an exception to be transitioned on
   * to the pipeline.
   * 
   * @param pipe The functioning pipeline of the process.
   * @param type the type of exception, e.g. UnsatisfiedJoin.
   * @param step the step that errored out.
   * @param stepIter the step iteration that errored out.
   * @param message the error message
   */
  public static IData addExceptionInfoToPipe(IData pipe, String type, String step, int stepIter, String message){  
    // A null pipe is replaced with a new one, so the caller must use the returned pipe rather than
    // the argument.
    if (pipe == null){
      pipe = IDataFactory.create();
    }
    // Add the info about the error to the pipeline
    IData excPipe = StepPipeline.ensure(pipe, "ExceptionTransitionInfo");
    IDataCursor cursor = excPipe.getCursor();
    IDataUtil.put(cursor, "ExceptionType", type);
    IDataUtil.put(cursor, "SourceStepId", step);
    IDataUtil.put(cursor, "SourceStepIteration", String.valueOf(stepIter));
    IDataUtil.put(cursor, "ErrorMessage", message);
    cursor.destroy();
    return pipe;
  }

}
