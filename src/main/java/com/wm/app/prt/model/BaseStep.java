package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataCodable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * Base class of the activity definitions.  This class tracks information that is common to all nodes in the
 * process diagram.  The properties are designed to support properties of each node found in the Designer.
 * 
 * 
 */
public class BaseStep implements IDataCodable
{
    //----------- DATA MEMBERS -----------//

    /**
     * The fragment (process definition) this step belongs to.
     */
    protected PRTFragmentDef frag;

    /**
     * The unique ID of the routing step to be invoked.
     */
    protected String stepId;
    /**
     * The human-readable name of the step
     */
    protected String stepLabel;

    /**
     * The ID of the parent step.
     */
    protected String parentStepId;
    protected String logSid;

    protected boolean isStart;

    /**
     * If a join's input expression is an XPath expression, this property is set.
     */
    protected boolean isXPathJoinExpression = false;

    /**
     * This is a deprecated field.
     */
    protected boolean isAndPresent = false;
    protected boolean isSubEnd;

    /**
     * An input join condition for this step.  If this step has a join condition, it's isSynchronizationPoint 
     * is also true.
     */
    protected String joinExpression;

    /**
     * This step is a join point, and must wait for all incoming paths to complete before this step can execute.
     */
    protected boolean isSynchronizationPoint = false;

    /**
     * A list of all the input definitions for the current step.
     */
    protected List transitionInputs;
    protected Map pubDocInputs;
    protected Map bizDocInputs;

    // BPMN 2 - message boundary events for published documents
    protected Map pubDocBoundaryInputs;

    /**
     * A list of all the output definitions for this step. 
     */
    protected PRTStepOutputDef[] outputs;

    /**
     * A list of logged field definitions for this step
     */
    protected PRTLoggedFieldDef[] loggedInputs;
    protected PRTLoggedFieldDef[] loggedOutputs;
    // fields for pipeline logging
    private List<LoggedDocument> loggedInputFields;
    private List<LoggedDocument> loggedOutputFields;

    // For service steps only...............................................................................
    protected String servicePackage;
    protected String serviceName;
    protected IData serviceInput;
    protected int outputType;
    protected long timeoutMs;
    protected long stepTimeoutMs;
    protected String joinTimeoutExpression;
    protected String stepTimeoutExpression;
    // dynamic timeout expressions
    protected String joinTimeoutPipelineVariable;
    protected String stepTimeoutPipelineVariable;
    // business calendars...................................................................................
    protected String joinTimeoutBusiness;
    protected String joinTimeoutBusinessDaysPipelineVariable;
    protected String joinTimeoutBusinessHoursPipelineVariable;
    protected String joinTimeoutBusinessMinutesPipelineVariable;
    protected String stepTimeoutBusiness;
    
    //----------------------------------------------------
    // There are now different types of timeout for join expression and activity services.
    protected String timeoutType;
    protected String stepTimeoutType;

    protected int retryMax;
    protected int stepRetryCount;
    protected long stepRetryInterval;

    private PRTTransitionOutputDef timeoutTransition;
    private PRTTransitionOutputDef retryTransition;
    private PRTTransitionOutputDef errorTransition;
    private PRTTransitionOutputDef containerErrorTransition;
    private PRTTransitionOutputDef unsatisfiedJoinTransition;

    private String correlService;
    private String correlField;

    protected String[] globalDataCopy;

    public boolean logpipe = true;
    private boolean requiresLock = false;
    private boolean doDeprecationCheck = true;
    private boolean hasJoinTimeout = false;
    private boolean hasStepTimeout = false;
    private boolean hiddenEndStep = false;
    private boolean hiddenStartStep = false;
    private boolean containerStart = false;
    private boolean containerEnd = false;
    private boolean beginsCompensatingTransaction = false;
    private boolean startingQueueNeeded = false;
    private boolean joinSynchronized = false;
    private boolean computedJoinSynchronized = false;
    private boolean activityRunningRequired = false; // set when a boundary event requires the activity to be running

    // business calendars...................................................................................
    protected String businessCalendarAlias;
    protected String businessCalendarAliasPipelineVariable;

    protected boolean skip = false;

    // concurrent subprocesses.............................................................................
    /**
     * ID of the container (subprocess) holding this step.
     */
    protected String containerId = null;

    /**
     * Subprocess entry or exit transition of this step.
     */
    protected PRTTransitionOutputDef subprocessTransition = null;
    
    /**
     * parallel execute defaults to false
     */
    protected boolean parallelExecute = false;

     /**
     * Matching step id (e.g. PRETDE_ to POSTTDE_...)
     */
   private String matchingStepId = null;

     /**
     * Matching step (lazy initialized from the fragment)
     */
    private BaseStep matchingStep = null;
    private boolean computedMatchingStep = false;
  
    private boolean suppressUnsatisfiedJoin = false;

    // BPMN 2 - boundary events..............................................................................
    private List<BoundaryEvent> boundaryEvents = null;
     // BPMN 2 - loop characteristic
    private LoopCharacteristic loopCharacteristic = null;



    //----------- CONSTRUCTORS -----------//
    public BaseStep()
    {
        transitionInputs = new ArrayList();
        pubDocInputs = new HashMap();
        bizDocInputs = new HashMap();
        pubDocBoundaryInputs = new HashMap();
    }

    //----------- PUBLIC METHODS -----------//

    public String getStepType()
    {
        return "Step";
    }

    public String getStepId()
    {
        return stepId;
    }

    public void setStepId( String stepId )
    {
        this.stepId = stepId;
    }

    /**
     * Used to visually identify the step.
     */
    public String getStepLabel()
    {
        return stepLabel;
    }

    /**
     * Used to visually identify the step.
     */
    public void setStepLabel( String stepLabel )
    {
        this.stepLabel = stepLabel;
    }
    
    public String getParentStepId()
    {
        return parentStepId;
    }
    
    public void setParentStepId( String parentStepId )
    {
        this.parentStepId = parentStepId;
    }

    /**
     * Complete definition of the step...computes the derived properties of the step
     */
    public void completeStepDef()
    {
        // The hidden, container and matching flags are derived only for PRTStepDef instances.
        // Other subclasses keep the default false and null values.
        if (this instanceof PRTStepDef)
        {
            this.logSid = getLogSid(this.stepId);
            hiddenStartStep = computeIsHiddenStartStep();
            hiddenEndStep = computeIsHiddenEndStep();
            containerStart = computeIsContainerStartStep();
            containerEnd = computeIsContainerEndStep();
            // This uses the logSid assigned just above, so the two statements must stay in this
            // order.
            matchingStepId = computeMatchingStepId(this.logSid);
        }
        // This runs for every subclass, so logSid is set even when the PRTStepDef block is
        // skipped.
        this.logSid = getLogSid(this.stepId);
        
        // A step needs a lock when branches can reach it at the same time. That is the case when
        // it executes in parallel or has a non-empty join expression.
        requiresLock = isParallelExecute() || ModelUtils.neitherNullNorEmpty(this.joinExpression);
        activityRunningRequired = computeActivityRunningRequired();

        // Must run after the other derived flags. It reads the compensating-transaction flag and
        // the retry count, which setIData has already loaded by this point.
        startingQueueNeeded = computeStartingQueueNeeded();
    }

    private boolean computeActivityRunningRequired()
    {
        List<BoundaryEvent> boundaryEvents = getBoundaryEvents();
        if (boundaryEvents != null)
        {
            for (BoundaryEvent boundaryEvent : boundaryEvents)
            {
                if (boundaryEvent.isActivityRunningRequired())
                    return true;
            }
        }
        return false;
    }

    public String getCorrelService()
    {
        return this.correlService;
    }

    public void setCorrelService( String correlService )
    {
        this.correlService = correlService;
    }

    public String getCorrelField()
    {
        return this.correlField;
    }


    public void setCorrelField( String correlField )
    {
        this.correlField = correlField;
    }

    /*
    * The timeout in milliseconds for the StepJoin of this routing step, if it's a sync point. If the value is zero, no timeout will be set.
    */
    public long getTimeoutMs()
    {
        return timeoutMs;
    }

    /*
    *  Sets the timeout in milliseconds for the StepJoin of this routing step, if it's a sync point. If value is zero, no timeout will be set.
    *
    */
    public void setTimeoutMs( long timeoutMs )
    {
        this.timeoutMs = timeoutMs;
        // Every setter of an input to the join timeout recomputes hasJoinTimeout, so the cached
        // flag always matches the latest values.
        this.hasJoinTimeout = computeHasJoinTimeout();
    }

    /**
     * The timeout in milliseconds for the current step. If the value is zero, no timeout will be set.
     *
     * @return the timeout in milliseconds
     */
    public long getStepTimeoutMs()
    {
        return stepTimeoutMs;
    }

    /**
     * Sets the timeout in milliseconds for the current step. If the value is zero, no timeout will be set.
     */
    public void setStepTimeoutMs( long timeoutMs )
    {
        this.stepTimeoutMs = timeoutMs;
        
        // Every setter of an input to the step timeout recomputes hasStepTimeout. hasStepTimeout()
        // returns this cached value.
        this.hasStepTimeout = computeHasStepTimeout();
    }
    
    /*
     * The timeout XPath expression for the current step.
     */
    public String getStepTimeoutExpr()
    {
        return this.stepTimeoutExpression;
    }
    
    public void setStepTimeoutExpr( String stepTimeoutExpression )
    {
        this.stepTimeoutExpression = stepTimeoutExpression;
    }

    /*
     * The join timeout XPath expression for the current step.
     */
    public String getJoinTimeoutExpr()
    {
        return this.joinTimeoutExpression;
    }
    
    public void setjoinTimeoutExpr( String joinTimeoutExpression )
    {
        this.joinTimeoutExpression = joinTimeoutExpression;
    }

    /*
     * Timeout source type for join timeout on the current activity.
     *
     * @return TimeoutSourceType
     *
     */
    public String getTimeoutType()
    {
        return this.timeoutType;
    }
    
    public void setTimeoutType( String timeoutType )
    {
        this.timeoutType = timeoutType;
    }
    
    /*
     * Timeout source type for timeout on the current activity step.
     *
     * @return TimeoutSourceType
     *
     */
    public String getStepTimeoutType()
    {
        return this.stepTimeoutType;
    }
    
    public void setStepTimeoutType( String stepTimeoutType )
    {
        this.stepTimeoutType = stepTimeoutType;
    }
    

    /*
     * Returns a list of strings for the global data values for this step
     *
     * @return list of String types
     *
     */
    public String[] getGlobalDataCopy()
    {
        return globalDataCopy;
    }
    
    public void setGlobalDataCopy( String[] globalDataCopy )
    {
        this.globalDataCopy = globalDataCopy;
    }
    
    /**
    * The maximum number of retries allowed.
    */
    public int getRetryMax()
    {
        return retryMax;
    }
    
    public void setRetryMax( int retryMax )
    {
        this.retryMax = retryMax;
    }
    
    public String getServicePackage()
    {
        return servicePackage;
    }
    
    public void setServicePackage( String servicePackage )
    {
        this.servicePackage = servicePackage;
    }

    public String getServiceName()
    {
        return serviceName;
    }
    
    public void setServiceName( String serviceName )
    {
        this.serviceName = serviceName;
    }
    
    /**
    * Denotes that this step has no predecessor steps.  When the process instance is started, this step will be executed.
    */
    public boolean getIsStart()
    {
        return isStart;
    }
    
    /**
    * Denotes that this step has no predecessor steps.  When the process instance is started, this step will be executed.
    */
    public void setIsStart( boolean isStart )
    {
        this.isStart = isStart;
    }
    
    /**
    * The step will be called once after all of the Incoming branch transitions have
    * completed.
    */
    public boolean getIsSynchronizationPoint()
    {
        return isSynchronizationPoint;
    }
    
    /**
    * The step will be called once after all of the Incoming branch transitions have
    * completed.
    */
    public void setIsSynchronizationPoint( boolean isSynchronizationPoint )
    {
        this.isSynchronizationPoint = isSynchronizationPoint;
    }

    /**
    * This step terminates a subprocess.
    *
    * @return true if this is a subprocess terminating-step
    */
    public boolean isSubEnd()
    {
        return this.isSubEnd;
    }
    
    /**
    * Sets the condition for this step being the termination point for a subprocess
    *
    * @param isSub true if this is a subprocess terminating-step
    */
    public void setIsSubEnd( boolean isSub )
    {
        this.isSubEnd = isSub ;
    }
    
    public boolean isXPathJoinExpression()
    {
     
        return this.isXPathJoinExpression ;
    }
    /**
    * Use XPath instead of PShell to evaluate this condition
    */
    public void setXPathJoinExpression( boolean isXpath )
    {
     
        this.isXPathJoinExpression = isXpath ;
    }

    public String getJoinExpression()
    {
        return joinExpression;
    }
    
    public void setJoinExpression( String joinExpr )
    {
        this.joinExpression = joinExpr;
    }
    
    /**
     * Get the pipeline variable of the Join Timeout Expressions field
     * 
     * @return pipeline variable for join expression timeout
     */
    public String getJoinTimeoutPipelineVariable()
    {
        return this.joinTimeoutPipelineVariable;
    }

    /**
    * Set the pipeline variable of the Join Timeout Expressions field
    * 
    * @param joinTimeoutPipelineVariable
    */
    public void setJoinTimeoutPipelineVariable( String joinTimeoutPipelineVariable )
    {
        this.joinTimeoutPipelineVariable = joinTimeoutPipelineVariable;
        this.hasJoinTimeout = computeHasJoinTimeout();
    }

   /**
    * Get the pipeline variable of the Step Timeout Expressions
    * 
    * @return pipeline variable for step expression timeout
    */
    public String getStepTimeoutPipelineVariable()
    {
        return this.stepTimeoutPipelineVariable;
    }

    /**
     * Set the pipeline variable of the Step Timeout Expressions
     * 
     * @param stepTimeoutPipelineVariable
     */
    public void setStepTimeoutPipelineVariable( String stepTimeoutPipelineVariable )
    {
        this.stepTimeoutPipelineVariable = stepTimeoutPipelineVariable;

        this.hasStepTimeout = computeHasStepTimeout();
    }

    /**
     * Get the Business Calendar Alias Timeout Expressions for Join Expression.
     * 
     * @return String
     */
    public String getJoinTimeoutBusiness()
    {
        return this.joinTimeoutBusiness;
    }

    /**
     * Set the Business Calendar Alias Timeout Expressions for Join Expression.
     * 
     * @param joinTimeoutBusiness
     */
    public void setJoinTimeoutBusiness( String joinTimeoutBusiness )
    {
        this.joinTimeoutBusiness = joinTimeoutBusiness;
        this.hasJoinTimeout = computeHasJoinTimeout();
    }
    
    /**
     * Get days business calendar pipeline variable.
     *
     */
    public String getJoinTimeoutBusinessDaysPipelineVariable()
    {
        return this.joinTimeoutBusinessDaysPipelineVariable;
    }

    /**
     * Set days business calendar pipeline variable.
     *
     */
    public void setJoinTimeoutBusinessDaysPipelineVariable( String joinTimeoutBusinessDaysPipelineVariable )
    {
        this.joinTimeoutBusinessDaysPipelineVariable = joinTimeoutBusinessDaysPipelineVariable;
        this.hasJoinTimeout = computeHasJoinTimeout();
    }
    
    /**
     * Get hours business calendar pipeline variable.
     *
     */
    public String getJoinTimeoutBusinessHoursPipelineVariable()
    {
        return this.joinTimeoutBusinessHoursPipelineVariable;
    }

    /**
     * Set hours business calendar pipeline variable.
     *
     */
    public void setJoinTimeoutBusinessHoursPipelineVariable( String joinTimeoutBusinessHoursPipelineVariable )
    {
        this.joinTimeoutBusinessHoursPipelineVariable = joinTimeoutBusinessHoursPipelineVariable;
        this.hasJoinTimeout = computeHasJoinTimeout();
    }
    
    /**
     * Get minutes business calendar pipeline variable.
     *
     */
    public String getJoinTimeoutBusinessMinutesPipelineVariable()
    {
        return this.joinTimeoutBusinessMinutesPipelineVariable;
    }

    /**
     * Set minutes business calendar pipeline variable.
     *
     */
    public void setJoinTimeoutBusinessMinutesPipelineVariable( String joinTimeoutBusinessMinutesPipelineVariable )
    {
        this.joinTimeoutBusinessMinutesPipelineVariable = joinTimeoutBusinessMinutesPipelineVariable;
        this.hasJoinTimeout = computeHasJoinTimeout();
    }  
 
    /**
     * Get the Business Calendar Alias Timeout Expressions for Step Timeout.
     * 
     * @return String
     */
    public String getStepTimeoutBusiness()
    {
        return this.stepTimeoutBusiness;
    }
    
    /**
     * Set the Business Calendar Alias Timeout Expressions for Step Timeout.
     * 
     * @param stepTimeoutBusiness
     */
    public void setStepTimeoutBusiness( String stepTimeoutBusiness )
    {
        this.stepTimeoutBusiness = stepTimeoutBusiness;

        this.hasStepTimeout = computeHasStepTimeout();
    }

    /**
     * Returns an array of the inputs to this routing step
     */
     public PRTStepInputDef[] getInputsAsArray()
     {
        // Order: transition inputs, then business documents, then published documents. Boundary
        // inputs are not included.
        List inputList = new ArrayList();
        inputList.addAll(transitionInputs);
        inputList.addAll(bizDocInputs.values());
        inputList.addAll(pubDocInputs.values());
        PRTStepInputDef[] inputs = new PRTStepInputDef[inputList.size()];
        return (PRTStepInputDef[]) inputList.toArray(inputs);
     }

    /**
     * Returns an array of the outputs to this routing step
     */
    public PRTStepOutputDef[] getOutputs()
    {
        return outputs;
    }

    /**
     * Sets the array of the outputs to this routing step
     */
    public void setOutputs( PRTStepOutputDef[] outputs )
    {
        this.outputs = outputs;
    }

    /**
     * Returns a list of PRTTransitionOutputDefs
     *
     */
    public List getOutputTransitions()
    {
        List outputTransitions = new ArrayList();
        if ( outputs != null )
        {
            for ( int i = 0; i < outputs.length; i++ )
            {
                // Published document outputs and null slots are skipped, so only transitions are
                // returned.
                if ( outputs[i] != null && outputs[i] instanceof PRTTransitionOutputDef )
                {
                    outputTransitions.add( outputs[i] );
                }
            }
        }
        return outputTransitions;
    }

    
    /**
     * Returns an array of the field definitions which should be logged on the way in to the step
     */
    public PRTLoggedFieldDef[] getLoggedInputs()
    {
        return loggedInputs;
    }
    
    /**
     * Sets the array of field definitions which should be logged on the way in to the step
     */
    public void setLoggedInputs( PRTLoggedFieldDef[] loggedInputs )
    {
        this.loggedInputs = loggedInputs;
    }
    
    /**
     * Returns an array of the field definitions which should be logged on the way out of the step
     */
    public PRTLoggedFieldDef[] getLoggedOutputs()
    {
        return loggedOutputs;
    }
    
    /**
     * Sets an array of the field definitions which should be logged on the way out of the step
     */
    public void setLoggedOutputs( PRTLoggedFieldDef[] loggedOutputs )
    {
        this.loggedOutputs = loggedOutputs;
    }
    
    public List<LoggedDocument> getLoggedInputFields()
    {
        return loggedInputFields;
    }

    public void setLoggedInputFields(List<LoggedDocument> loggedInputFields)
    {
        this.loggedInputFields = loggedInputFields;
    }

    public List<LoggedDocument> getLoggedOutputFields()
    {
        return loggedOutputFields;
    }

    public void setLoggedOutputFields(List<LoggedDocument> loggedOutputFields)
    {
        this.loggedOutputFields = loggedOutputFields;
    }


    /**
    * The contents of the service input pipeline.  Actually an instance of the definition of the service input pipeline.
    */
    public IData getServiceInput()
    {
        return serviceInput;
    }
    
    /**
    * The contents of the service input pipeline.  Actually an instance of the definition of the service input pipeline.
    */
    public void setServiceInput( IData serviceInput )
    {
        this.serviceInput = serviceInput;
    }

    /**
    * Flag to bypass logging pipeline data at a step.<br>
    * Defaults to "on" (i.e.: pipeline data are logged)
    *
    * @return if true, pipeline data at this step are logged
    */
    public boolean getLogPipe()
    {
        return logpipe;
    }
    
    /**
    * Sets a flag to prevent logging pipeline data at this step.<br>
    * Defaults to "on" (i.e.: pipeline data are logged)
    *
    * @param logPipe if true, pipeline data at this step are logged
    */
    public void setLogPipe( boolean logPipe )
    {
        logpipe = logPipe;
    }
    
    /**
    * Returns one of the defined Business document inputs for the named document type.
    */
    public PRTBizDocInputDef getBizDocInputDef( String docType )
    {
        return ( PRTBizDocInputDef ) bizDocInputs.get( docType );
    }
    
    /**
    * Returns a collection of all the Business document inputs
    */
    public Collection getBizDocInputs()
    {
        return bizDocInputs.values();
    }
    
    /**
    * Returns one of the defined Published document inputs for the named document type.
    */
    public PRTPublishedDocInputDef getPublishedDocInputDef( String docType )
    {
        return ( PRTPublishedDocInputDef ) pubDocInputs.get( docType );
    }
    
    /**
    * Returns a collection of all the Published documents
    */
    public Collection getPublishedDocInputs()
    {
        return pubDocInputs.values();
    }
    
    public Collection getPublishedDocBoundaryInputs()
    {
        return pubDocBoundaryInputs.values();
    }

    /**
    * Adds a transition input definition to this routing step
    */
    public PRTTransitionInputDef addInputTransition( String from )
    {
        PRTTransitionInputDef input = new PRTTransitionInputDef();
        input.setSourceStepId( from );
        transitionInputs.add( input );
        return input;
    }

    
    /**
     * Adds a publish document input definition to this routing step
     *
     * @param fromSubProc indicates that this step's input is coming from a subprocess
     */
    public PRTPublishedDocInputDef addInputPublish( String docName, String docType, boolean fromSubProc )
    {
        PRTPublishedDocInputDef input = new PRTPublishedDocInputDef();
        input.docName = docName;
        input.docType = docType;
        input.subprocessExit = fromSubProc;
        // Document inputs are keyed by document type. A second input of the same type replaces the
        // first, and an eForm input shares this map with published inputs.
        pubDocInputs.put( docType, input );
        return input;
    }

    /**
     * Adds an eForm input definition to this routing step
     *
     * @param fromSubProc indicates that this step's input is coming from a subprocess
     */
    public PRTEFormInputDef addInputEForm(String docName,
                                           String docType,
                                           boolean fromSubProc,
                                           String template,
                                           String friendlyName)

    {
        PRTEFormInputDef input = new PRTEFormInputDef();
        input.docName = docName;
        input.docType = docType;
        input.subprocessExit = fromSubProc;
        input.template = template;
        input.friendlyName = friendlyName;

        pubDocInputs.put(docType, input);
        return input;
    }


    public void addInputEForm(PRTEFormInputDef pubDoc)
    {
        pubDocInputs.put(pubDoc.docType, pubDoc );
    }
    public void addInputPublish( PRTPublishedDocInputDef pubDoc )
    {
        pubDocInputs.put( pubDoc.docType, pubDoc );
    }
    
    public void addInputTransition( PRTTransitionInputDef input )
    {
        transitionInputs.add( input );
    }
    public List getTransitionInputs()
    {
        return transitionInputs;
    }
    
    public void addInputBizDoc( PRTBizDocInputDef bizDoc )
    {
        bizDocInputs.put( bizDoc.docType, bizDoc );
    }
    
    /**
    * Add an output transition from this step
    *
    * @param srv the ID of the target server
    * @param stp the ID of the target step
    * @param cond the condition which must be satisfied to take this transition
    * @param keys the pipeline keys to be copied from an input document.
    */
    public PRTTransitionOutputDef addOutputTransition( String srv, String stp, String cond, String[] keys )
    {
        return addOutputTransition( srv, stp, cond, keys, null );
    }

    /**
     * The array grows by exactly one slot on each add. This costs O(n) per call and keeps the
     * insertion order.
     */
    public PRTTransitionOutputDef addOutputTransition( String srv, String stp, String cond, String[] keys, String JMSDestination )
    {
        // Add to the array
        if ( outputs == null )
        {
            outputs = new PRTStepOutputDef[1];
        }
        else
        {
            PRTStepOutputDef[] newOutputs = new PRTStepOutputDef[outputs.length + 1];
            System.arraycopy( outputs, 0, newOutputs, 0, outputs.length );
            outputs = newOutputs;
        }
        
        // Add the new output transition
        PRTTransitionOutputDef trOutput = new PRTTransitionOutputDef();
        trOutput.targetServerId = srv;
        trOutput.targetStepId = stp;
        trOutput.condition = cond;
        trOutput.pipeKeys = keys;
        trOutput.destination = JMSDestination;
        outputs[outputs.length - 1] = trOutput;
        return trOutput;
    }
    
    /**
    * Add an output publish from this step
    *
    * @param docName the name of the published document
    * @param docType the type of the published document
    * @param isSubInvoke the flag indicating that the document will initiate a sub process
    * @param subprocessModelID the subprocess model ID for this document, if it has one
    */
    public PRTPublishedDocOutputDef addOutputPublish( String docName, String docType, boolean isSubInvoke, String subprocessModelID )
    {
        return addOutputPublish( docName, docType, isSubInvoke, subprocessModelID, null, null );
    }

    public PRTPublishedDocOutputDef addOutputPublish( String docName, String docType, boolean isSubInvoke, String subprocessModelID, String JMSdestination, String JMSConnectionAlias )
    {
        // Add to the array
        if ( outputs == null )
        {
            outputs = new PRTStepOutputDef[1];
        }
        else
        {
            PRTStepOutputDef[] newOutputs = new PRTStepOutputDef[outputs.length + 1];
            System.arraycopy( outputs, 0, newOutputs, 0, outputs.length );
            outputs = newOutputs;
        }
        
        // Add the new output publish definition
        outputs[outputs.length - 1] = new PRTPublishedDocOutputDef();
        ( ( PRTPublishedDocOutputDef ) outputs[outputs.length - 1] ).docType = docType;
        ( ( PRTPublishedDocOutputDef ) outputs[outputs.length - 1] ).docName = docName;
        ( ( PRTPublishedDocOutputDef ) outputs[outputs.length - 1] ).isSubprocessInvoke = isSubInvoke;
        ( ( PRTPublishedDocOutputDef ) outputs[outputs.length - 1] ).subprocessModelID = subprocessModelID;
        ( ( PRTPublishedDocOutputDef ) outputs[outputs.length - 1] ).destination = JMSdestination;
        ( ( PRTPublishedDocOutputDef ) outputs[outputs.length - 1] ).connectionAlias = JMSConnectionAlias;

        return ( ( PRTPublishedDocOutputDef ) outputs[outputs.length - 1] );
    }
    
    /**
    * Add an input or output field that will be logged at runtime
    *
    * @param fieldName name of the field to be logged
    * @param aliasName pipeline key for the field value to be retrieved
    * @param docName name of the document containing field to be logged
    * @param fieldType type of the field taken from the PRTEntityDef constants.
    * @param fieldID the unique ID of the field
    * @param isGlobalData - flag indicating if this string is global data
    * @param isInput flag indicating whether this is a logged output field or input field.
    */
    public void addLoggedField( String fieldName, String aliasName, String docName, int fieldType, String fieldID, boolean isGlobalData, boolean isInput )
    {
        // Points at whichever array was just grown by one, so the new field always goes in its
        // last slot.
        PRTLoggedFieldDef[] loggedFields;
        if ( isInput )
        {
            if ( loggedInputs == null )
            {
                loggedInputs = new PRTLoggedFieldDef[1];
            }
            else
            {
                PRTLoggedFieldDef[] newLogged = new PRTLoggedFieldDef[loggedInputs.length + 1];
                System.arraycopy( loggedInputs, 0, newLogged, 0, loggedInputs.length );
                loggedInputs = newLogged;
            }
            loggedFields = loggedInputs;
        }
        else
        {
            if ( loggedOutputs == null )
            {
                loggedOutputs = new PRTLoggedFieldDef[1];
            }
            else
            {
                PRTLoggedFieldDef[] newLogged = new PRTLoggedFieldDef[loggedOutputs.length + 1];
                System.arraycopy( loggedOutputs, 0, newLogged, 0, loggedOutputs.length );
                loggedOutputs = newLogged;
            }
            loggedFields = loggedOutputs;
        }
        
        loggedFields[loggedFields.length - 1] = new PRTLoggedFieldDef();
        loggedFields[loggedFields.length - 1].fieldName = fieldName;
        loggedFields[loggedFields.length - 1].fieldAlias = aliasName;
        loggedFields[loggedFields.length - 1].docName = docName;
        loggedFields[loggedFields.length - 1].fieldType = fieldType;
        loggedFields[loggedFields.length - 1].isGlobalData = isGlobalData;

        // A non-empty field ID marks the field as a TN field. A null or empty ID leaves isTN at
        // false and fieldID unset.
        if ( fieldID != null && !fieldID.equals( "" ) )
        {
            loggedFields[loggedFields.length - 1].isTN = true;
            loggedFields[loggedFields.length - 1].fieldID = fieldID;
        }
    }
    
    /**
    * Returns a string representation of this object.
    */
    public String toString()
    {
        return this.getIData().toString();
    }
    
    
    /**
    * Returns this object in the form of an IData.
    */
    public IData getIData()
    {
        IData data = IDataFactory.create( new Object[][] { {
            "stepId", getStepId()
        }
        , {
            "stepLabel", getStepLabel()
        }
        , {
            "parentStepId", getParentStepId()
        }
        , {
            "isStart", getIsStart() ? "true" : "false"
        }
        , {
            "joinExpression", getJoinExpression()
        }
        , {
            "isSynchronizationPoint", getIsSynchronizationPoint() ? "true" : "false"
        }
        , {
            "inputs", getInputsAsArray()
        }
        , {
            "loggedInputs", getLoggedInputs()
        }
        , {
            "loggedOutputs", getLoggedOutputs()
        }
        , {
            "servicePackage", getServicePackage()
        }
        , {
            "serviceName", getServiceName()
        }
        , {
            "serviceInput", getServiceInput()
        }
        , {
            "outputs", getOutputs()
        }
        , {
            "timeoutMs", Long.toString( getTimeoutMs() )
        }
        , {
            "stepTimeoutMs", Long.toString( getStepTimeoutMs() )
        }
        , {
            "stepTimeoutExpr", getStepTimeoutExpr()
        }
        , {
            "joinTimeoutExpr", getJoinTimeoutExpr()
        }
        , {
            "stepTimeoutPipelineVariable", getStepTimeoutPipelineVariable()
        }
        , {
            "joinTimeoutPipelineVariable", getJoinTimeoutPipelineVariable()
        }
        , {
            "stepTimeoutBusiness", getStepTimeoutBusiness()
        }
        , {
            "joinTimeoutBusiness", getJoinTimeoutBusiness()
        }
        , {
            "joinTimeoutBusinessDaysPipelineVariable", getJoinTimeoutBusinessDaysPipelineVariable()
        }
        , {
            "joinTimeoutBusinessHoursPipelineVariable", getJoinTimeoutBusinessHoursPipelineVariable()
        }
        , {
            "joinTimeoutBusinessMinutesPipelineVariable", getJoinTimeoutBusinessMinutesPipelineVariable()
        }
        , {
            "timeoutType", getTimeoutType()
        }
        , {
            "stepTimeoutType", getStepTimeoutType()
        }
        , {
            "retryMax", Integer.toString( getRetryMax() )
        }
        , {
            "stepRetryCount", Integer.toString( getStepRetryCount() )
        }
        , {
            "stepRetryInterval", Long.toString( getStepRetryInterval() )
        }
        , {
            "timeout", getTimeoutTransition()
        }
        , {
            "retry", getRetryTransition()
        }
        , {
            "error", getErrorTransition()
        }
        , {
            "containerError", getContainerErrorTransition()
        }
        , {
            "unsatisfiedJoin", getUnsatisfiedJoinTransition()
        }
        , {
            "correlService", getCorrelService()
        }
        , {
            "correlField", getCorrelField()
        }
        , {
            "isSubEnd", isSubEnd() ? "true" : "false"
        }
        , {
            "isXPathJoinExpression", isXPathJoinExpression() ?  "true" : "false"
        }
        , {
            "globalDataCopy", getGlobalDataCopy()  
        }
        , {
            "containerId", getContainerId()
        }
        , {
            "subprocessTransition", getSubprocessTransition()
        }
        , {
            "beginsCompensatingTransaction", isBeginsCompensatingTransaction() ? "true" : "false"
        }
        , {
            "businessCalendarAlias", getBusinessCalendarAlias()
        }
        , {
            "businessCalendarAliasPipelineVariable", getBusinessCalendarAliasPipelineVariable()
        }
        , {
            "logpipe", getLogPipe() ? "true" : "false"
        }
        , {
            "skip", isSkip() ? "true" : "false"
        }
        , {
            "parallelExecute", isParallelExecute() ? "true" : "false"
        }
        , {
            "suppressUnsatisfiedJoin", isSuppressUnsatisfiedJoin() ? "true" : "false"
        }
        , {
            "loopCharacteristic", getLoopCharacteristic()
        }

        } );

        // Boundary events and logging fields are added only when present, so these keys may be
        // missing.
        IDataCursor dataCur = data.getCursor();
        if ( boundaryEvents != null )
        {
            BoundaryEvent[] dataArray = new BoundaryEvent[boundaryEvents.size()];
            IDataUtil.put( dataCur, "boundaryEvents", boundaryEvents.toArray( dataArray ) );
        }

        // fields for pipeline logging
        if ( loggedInputFields != null && !loggedInputFields.isEmpty() )
        {
            LoggedElement[] dataArray = new LoggedElement[loggedInputFields.size()];
            IDataUtil.put( dataCur, "loggedInputFields", loggedInputFields.toArray( dataArray ) );
        }
        if ( loggedOutputFields != null && !loggedOutputFields.isEmpty() )
        {
            LoggedElement[] dataArray = new LoggedElement[loggedOutputFields.size()];
            IDataUtil.put( dataCur, "loggedOutputFields", loggedOutputFields.toArray( dataArray ) );
        }
        dataCur.destroy();
        
        return data;
    }
    
    /**
    * Sets the data members of this class from the contents of the IData.
    */
    public void setIData( IData data )
    {
        IDataCursor dataCur = data.getCursor();
        
        if ( dataCur.first( "stepId" ) )
            setStepId( ( String ) dataCur.getValue() );
        
        if ( dataCur.first( "stepLabel" ) )
            setStepLabel( ( String ) dataCur.getValue() );

        if ( dataCur.first( "parentStepId" ) )
            setParentStepId( ( String ) dataCur.getValue() );

        if ( dataCur.first( "isSubEnd" ) )
            setIsSubEnd( Boolean.parseBoolean( ( String ) dataCur.getValue() ) );

        if ( dataCur.first( "isStart" ) )
            setIsStart( Boolean.parseBoolean( ( String ) dataCur.getValue() ) );
        
        if ( dataCur.first( "joinExpression" ) )
            setJoinExpression( ( String ) dataCur.getValue() );
        
        if ( dataCur.first( "isSynchronizationPoint" ) )
            setIsSynchronizationPoint( Boolean.parseBoolean( ( String ) dataCur.getValue() ) );
        
        // The decoded transition inputs replace the existing ones (such as the one the
        // PRTPostTDEStep and PRTPostWfStep constructors add), while document inputs are put by
        // type, so an input of the same type overwrites. Elements of any other type are ignored.
        if ( dataCur.first( "inputs" ) )
        {
            Object[] inp = ( Object[] ) dataCur.getValue();
            if ( inp != null )
            {
                transitionInputs.clear();
                for ( int i = 0; i < inp.length; i++ )
                {
                    if ( inp[i] instanceof PRTTransitionInputDef )
                    {
                        transitionInputs.add( inp[i] );
                    }
                    else if ( inp[i] instanceof PRTBizDocInputDef )
                    {
                        bizDocInputs.put( ( ( PRTBizDocInputDef ) inp[i] ).docType, inp[i] );
                    }
                    else if ( inp[i] instanceof PRTPublishedDocInputDef )
                    {
                        pubDocInputs.put( ( ( PRTPublishedDocInputDef ) inp[i] ).docType, inp[i] );
                    }
                }
            }
        }
        
        if ( dataCur.first( "loggedInputs" ) )
        {
            Object[] lgd = ( Object[] ) dataCur.getValue();
            if ( lgd != null )
            {
                loggedInputs = new PRTLoggedFieldDef[lgd.length];
                System.arraycopy( lgd, 0, loggedInputs, 0, lgd.length );
            }
        }
        if ( dataCur.first( "loggedOutputs" ) )
        {
            Object[] lgd = ( Object[] ) dataCur.getValue();
            if ( lgd != null )
            {
                loggedOutputs = new PRTLoggedFieldDef[lgd.length];
                System.arraycopy( lgd, 0, loggedOutputs, 0, lgd.length );
            }
        }
        // The key "logged" is an alternative source for loggedOutputs. Because it is read after
        // "loggedOutputs", it replaces that value when both are present.
        if ( dataCur.first( "logged" ) )
        {
            Object[] lgd = ( Object[] ) dataCur.getValue();
            if ( lgd != null )
            {
                loggedOutputs = new PRTLoggedFieldDef[lgd.length];
                System.arraycopy( lgd, 0, loggedOutputs, 0, lgd.length );
            }
        }
        if ( dataCur.first( "servicePackage" ) )
            setServicePackage( ( String ) dataCur.getValue() );
        
        if ( dataCur.first( "serviceName" ) )
            setServiceName( ( String ) dataCur.getValue() );
        
        if ( dataCur.first( "serviceInput" ) )
            setServiceInput( ( IData ) dataCur.getValue() );
        
        if ( dataCur.first( "outputType" ) )
            outputType = Integer.parseInt( ( String ) dataCur.getValue() );
        
        if ( dataCur.first( "outputs" ) )
        {
            Object[] outp = ( Object[] ) dataCur.getValue();
            if ( outp != null )
            {
                outputs = new PRTStepOutputDef[outp.length];
                System.arraycopy( outp, 0, outputs, 0, outp.length );
            }
        }

        if ( dataCur.first( "timeoutMs" ) )
        {
            setTimeoutMs( Long.parseLong( ( String ) dataCur.getValue() ) );
        }
        
        if ( dataCur.first( "stepTimeoutMs" ) )
        {
            setStepTimeoutMs( Long.parseLong( ( String ) dataCur.getValue() ) );
        }

        if ( dataCur.first( "stepTimeoutExpr" ) )
            setStepTimeoutExpr( ( String ) dataCur.getValue() );

        if ( dataCur.first( "joinTimeoutExpr" ) )
            setjoinTimeoutExpr( ( String ) dataCur.getValue() );

        if ( dataCur.first( "stepTimeoutPipelineVariable" ) )
            setStepTimeoutPipelineVariable( ( String ) dataCur.getValue() );

        if ( dataCur.first( "joinTimeoutPipelineVariable" ) )
            setJoinTimeoutPipelineVariable( ( String ) dataCur.getValue() );

        if ( dataCur.first( "stepTimeoutBusiness" ) )
            setStepTimeoutBusiness( ( String ) dataCur.getValue() );

        if ( dataCur.first( "joinTimeoutBusiness" ) )
            setJoinTimeoutBusiness( ( String ) dataCur.getValue() );

        if ( dataCur.first( "joinTimeoutBusinessDaysPipelineVariable" ) )
            setJoinTimeoutBusinessDaysPipelineVariable( ( String ) dataCur.getValue() );

        if ( dataCur.first( "joinTimeoutBusinessHoursPipelineVariable" ) )
            setJoinTimeoutBusinessHoursPipelineVariable( ( String ) dataCur.getValue() );

        if ( dataCur.first( "joinTimeoutBusinessMinutesPipelineVariable" ) )
            setJoinTimeoutBusinessMinutesPipelineVariable( ( String ) dataCur.getValue() );

        if ( dataCur.first( "timeoutType" ) )
            setTimeoutType( ( String ) dataCur.getValue() );

        if ( dataCur.first( "stepTimeoutType" ) )
            setStepTimeoutType( ( String ) dataCur.getValue() );
        
        if ( dataCur.first( "retryMax" ) )
            setRetryMax( Integer.parseInt( ( String ) dataCur.getValue() ) );
        
        if ( dataCur.first( "stepRetryCount" ) )
            setStepRetryCount( Integer.parseInt( ( String ) dataCur.getValue() ) );

        if ( dataCur.first( "stepRetryInterval" ) )
            setStepRetryInterval( Long.parseLong( ( String ) dataCur.getValue() ) );
        
        if ( dataCur.first( "timeout" ) )
            setTimeoutTransition( ( PRTTransitionOutputDef ) dataCur.getValue() );
        
        if ( dataCur.first( "retry" ) )
            setRetryTransition( ( PRTTransitionOutputDef ) dataCur.getValue() );
        
        if ( dataCur.first( "error" ) )
            setErrorTransition( ( PRTTransitionOutputDef ) dataCur.getValue() );
        
        if ( dataCur.first( "containerError" ) )
            setContainerErrorTransition( ( PRTTransitionOutputDef ) dataCur.getValue() );
        
        if ( dataCur.first( "unsatisfiedJoin" ) )
            setUnsatisfiedJoinTransition( ( PRTTransitionOutputDef ) dataCur.getValue() );
        
        if ( dataCur.first( "correlService" ) )
            setCorrelService( ( String ) dataCur.getValue() );
        
        if ( dataCur.first( "correlField" ) )
            setCorrelField( ( String ) dataCur.getValue() );
        if ( dataCur.first( "isXPathJoinExpression" ) )
            this.isXPathJoinExpression = Boolean.parseBoolean( ( String ) dataCur.getValue() );
        
        if ( dataCur.first( "globalDataCopy" ) )
            setGlobalDataCopy( (String[]) dataCur.getValue() );
        
        if ( dataCur.first( "containerId" ) )
        {
            setContainerId( ( String ) dataCur.getValue() );
        }
        // A subprocess transition clears any container ID read earlier, so the two never hold
        // values at the same time; the encoder writes the key with a null value when there is none.
        if ( dataCur.first( "subprocessTransition" ) && dataCur.getValue() != null )
        {
            setSubprocessTransition( ( PRTTransitionOutputDef ) dataCur.getValue() );
            setContainerId( null );
        }
        if ( dataCur.first( "businessCalendarAlias" ) )
        {
            setBusinessCalendarAlias( ( String ) dataCur.getValue() );
        }
        if ( dataCur.first( "businessCalendarAliasPipelineVariable" ) )
        {
            setBusinessCalendarAliasPipelineVariable( ( String ) dataCur.getValue() );
        }
        if ( dataCur.first( "logpipe" ) )
        {
            setLogPipe( Boolean.parseBoolean( ( String ) dataCur.getValue() ) );
        }
        if ( dataCur.first( "skip" ) )
        {
            setSkip( Boolean.parseBoolean( ( String ) dataCur.getValue() ) );
        }
        if ( dataCur.first( "parallelExecute" ) )
        {
            setParallelExecute( Boolean.parseBoolean( ( String ) dataCur.getValue() ) );
        }
        if ( dataCur.first( "beginsCompensatingTransaction" ) )
        {
            setBeginsCompensatingTransaction( Boolean.parseBoolean( ( String ) dataCur.getValue() ) );
        }
        if ( dataCur.first( "suppressUnsatisfiedJoin" ) )
        {
            setSuppressUnsatisfiedJoin( Boolean.parseBoolean( ( String ) dataCur.getValue() ) );
        }
        if ( dataCur.first( "boundaryEvents" ) )
        {
            Object[] dataArray = ( Object[] ) dataCur.getValue();
            boundaryEvents = new ArrayList();
            if ( dataArray != null )
            {
                for ( int i = 0; i < dataArray.length; i++ )
                {
                    BoundaryEvent boundaryEvent = ( BoundaryEvent ) dataArray[i];
                    boundaryEvents.add( boundaryEvent );

                    // BPMN2 - build the pubDocBoundaryInputs Map; message catch events are keyed by document type and filter.
                    if ( boundaryEvent instanceof IMessageCatch )
                    {
                        // The key is document type plus ":" plus filter, so two catch events with
                        // the same type and filter overwrite each other in this map.
                        pubDocBoundaryInputs.put( ( ( IMessageCatch ) boundaryEvent ).getDocType() + ":" + ( ( IMessageCatch ) boundaryEvent ).getFilter(), boundaryEvent );
                    }
                }
            }
        }
        // fields for pipeline logging
        if ( dataCur.first( "loggedInputFields" ) )
        {
            Object[] fieldsArray = ( Object[] ) dataCur.getValue();
            loggedInputFields = new ArrayList<LoggedDocument>();
            if ( fieldsArray != null )
            {
                for ( int i = 0; i < fieldsArray.length; i++ )
                {
                    LoggedDocument loggedDocument = ( LoggedDocument ) fieldsArray[i];
                    loggedInputFields.add( loggedDocument );
                }
            }
        }
        if ( dataCur.first( "loggedOutputFields" ) )
        {
            Object[] fieldsArray = ( Object[] ) dataCur.getValue();
            loggedOutputFields = new ArrayList<LoggedDocument>();
            if ( fieldsArray != null )
            {
                for ( int i = 0; i < fieldsArray.length; i++ )
                {
                    LoggedDocument loggedDocument = ( LoggedDocument ) fieldsArray[i];
                    loggedOutputFields.add( loggedDocument );
                }
            }
        }
        if ( dataCur.first( "loopCharacteristic" ) )
        {
            setLoopCharacteristic( ( LoopCharacteristic ) dataCur.getValue() );
        }
        dataCur.destroy();

        // setIData means the step has been populated with all the steps attributes.
        completeStepDef();
    }

    /**
    * Maximum number of retries that will actually be attempted
    */
    public int getStepRetryCount()
    {
        return stepRetryCount;
    }
    
    /**
    * Maximum number of retries that will actually be attempted
    */
    public void setStepRetryCount( int stepRetryCount )
    {
        this.stepRetryCount = stepRetryCount;
    }

    /**
    * Time in milliseconds to wait between retry attempts.
    * Only applicable if stepRetryCount > 0
    */
    public long getStepRetryInterval()
    {
        return stepRetryInterval;
    }
    
    /**
    * Time in milliseconds to wait between retry attempts.
    * Only applicable if stepRetryCount > 0
    */
    public void setStepRetryInterval( long stepRetryInterval )
    {
        // Negative intervals are stored as 0, so the retry wait is never negative.
        if ( stepRetryInterval < 0 )
        {
            this.stepRetryInterval = 0;            
        }
        else
        {
            this.stepRetryInterval = stepRetryInterval;
        }
    }
    
    /**
     * Get Business Calendar Alias.
     */
    public String getBusinessCalendarAlias()
    {
        return businessCalendarAlias;
    }
    
    /**
     * Set Business Calendar Alias.
     */
    public void setBusinessCalendarAlias( String businessCalendarAlias )
    {
        this.businessCalendarAlias = businessCalendarAlias;
    }
    
    /**
     * Get business calendar alias pipeline variable.
     */
    public String getBusinessCalendarAliasPipelineVariable()
    {
        return businessCalendarAliasPipelineVariable;
    }
    
    /**
     * Set business calendar alias pipeline variable.
     */
    public void setBusinessCalendarAliasPipelineVariable( String businessCalendarAliasPipelineVariable )
    {
        this.businessCalendarAliasPipelineVariable = businessCalendarAliasPipelineVariable;
    }
    
    public String getLogSid()
    {
        return logSid;
    }

    public boolean isHiddenStartStep()
    {
        return hiddenStartStep;
    }

    private boolean computeIsHiddenStartStep()
    {
        if (stepId != null && (stepId.startsWith("PRESUB_") || stepId.startsWith("PRETDE_") || stepId.endsWith("_Start")))
        {
            return true;
         }

        return false;
    }

    public boolean isHiddenEndStep()
    {
        return hiddenEndStep;
    }

    private boolean computeIsHiddenEndStep()
    {
        if (isSubEnd() || (stepId != null && (stepId.startsWith("POSTTDE_") || stepId.endsWith("_End"))))
        {
            return true;
        }

        return false;
    }

    private boolean computeIsContainerStartStep()
    {
        if (stepId != null && stepId.endsWith("_Start"))
        {
            return true;
        }
        return false;
    }
    
    private boolean computeIsContainerEndStep()
    {
        if (stepId != null && stepId.endsWith("_End"))
        {
            return true;
        }
        return false;
    }
    
    /**
     * The lookup is lazy because the fragment may not hold every step when completeStepDef runs.
     * The first call caches its result, even a null one, so later additions to the fragment are
     * not seen. A null matchingStepId is passed straight to the fragment lookup.
     */
    public BaseStep getMatchingStep()
    {
        if (!computedMatchingStep)
        {
            this.matchingStep = frag.getStep(matchingStepId);
            computedMatchingStep = true;
        }
        return matchingStep;
    }

    /**
     * Pairs each hidden boundary step with its counterpart. PRESUB_x maps to x, a sub-end step
     * maps to PRESUB_x, PRETDE_x and POSTTDE_x map to each other, and x_Start and x_End map to
     * each other. The order matters: the isSubEnd test comes before the prefix and suffix tests.
     * Any other step returns null.
     */
    private String computeMatchingStepId(String logSid)
    {
        if (stepId != null)
        {
            if (stepId.startsWith("PRESUB_"))
            {
                // The logSid of "PRESUB_S3" is "S3", so the counterpart is the step "S3" itself.
                return logSid;
            }

            if (isSubEnd)
            {
                return "PRESUB_" + logSid;
            }

            if (stepId.startsWith("PRETDE_"))
            {
                return "POSTTDE_" + logSid;
            }

            if (stepId.startsWith("POSTTDE_"))
            {
                return "PRETDE_" + logSid;
            }
            
            if (stepId.endsWith("_Start"))
            {
                return logSid + "_End";
            }
            if (stepId.endsWith("_End"))
            {
                return logSid + "_Start";
            }
        }

        return null;
    }

    /**
    * Indicates if this step is tied to an Integration Server service.<br>
    *
    * @return true if this step is tied to an IS service
    *
    */
    public boolean isISStep()
    {
        return true;
    }


    

    /**
     * Maps a step ID to the ID used for logging by stripping the marker the model adds. The
     * prefixes are checked before the suffixes, so "POSTTDE_" and "PRETDE_" win over "_End" and
     * "_Start". For example, "POSTTDE_S12" gives "S12" and "PRETDE_S12" gives "S12". "S5_Start"
     * and "S5_End" both give "S5". A null ID gives null.
     */
    public static String getLogSid(String sid)
    {
        if (sid == null)
        {
            return null;
        }

        String logSid = null;
        if (sid.startsWith("POSTTDE_"))
        {
            // 8 is the length of "POSTTDE_". Changing the prefix means changing this offset too.
            logSid = sid.substring(8);
        }
        else if (sid.startsWith("PRETDE_"))
        {
            // 7 is the length of "PRETDE_".
            logSid = sid.substring(7);
        }
        else if(sid.endsWith("_End"))
        {
            //check for Subprocess Start/End step
            logSid = getContainerLogSid(sid);
        }
        else if (sid.endsWith("_Start"))
        {   // need to handle subprocess error catch step, SID_Start
            // An ID ending in "_Start" is also used for the subprocess error catch step. It
            // reduces to the same container ID as the matching "_End" step.
            logSid = getContainerLogSid(sid);
        }
        else if (sid.startsWith("PRESUB_"))
        {
            // 7 is the length of "PRESUB_". Because this branch comes after the suffix checks,
            // "PRESUB_X_End" goes through getContainerLogSid and becomes "PRESUB", not "X_End".
            logSid = sid.substring(7);
        }
        else
        {
            logSid = sid;
        }

        return logSid;
    }

    /**
     * This utility function is to get the logSid of subprocess related start/end 
     * step transition or error transition step.
     * 
     * @param stepId
     * @return String 
     */
    private static String getContainerLogSid(String stepId) 
    {
        // If there is no underscore, or the ID starts with one (index 0), the whole ID is returned
        // unchanged.
        String containerStepId = stepId;
          
        // Keep only the part before the first underscore.

        int index = stepId.indexOf('_');

        // Keeps only the text before the first underscore. "S5_Start" gives "S5", but "A_B_End"
        // gives "A", so container IDs must not contain underscores.
        if (index > 0)
        {
            containerStepId = stepId.substring(0, index);
        }
        return containerStepId;
    }

    
    public PRTFragmentDef getFrag()
    {
        return frag;
    }

    public void setFrag(PRTFragmentDef frag)
    {
        this.frag = frag;
    }


    public boolean hasJoinTimeout()
    {
        return hasJoinTimeout;
    }

    /**
     * There is a join timeout if any of these is set: a positive fixed timeout, a dynamic pipeline
     * variable, or any business-calendar setting. A timeout of zero or less counts as none.
     */
    private boolean computeHasJoinTimeout()
    {
        if (   this.getTimeoutMs() <= 0
            && !ModelUtils.neitherNullNorEmpty(this.getJoinTimeoutPipelineVariable())
            && !hasJoinBusinessTimeout() )
        {
            return false;
        }
        return true;
    }

    /**
     * Determine if there is a Join timeout based on a business calendar property.
     */
    public boolean hasJoinBusinessTimeout()
    {
        // True when at least one of the business alias or the day, hour or minute pipeline
        // variables is non-empty. This is De Morgan applied to "all empty".
        return !  (   !ModelUtils.neitherNullNorEmpty(this.getJoinTimeoutBusiness()) 
                   && !ModelUtils.neitherNullNorEmpty(this.getJoinTimeoutBusinessDaysPipelineVariable())
                   && !ModelUtils.neitherNullNorEmpty(this.getJoinTimeoutBusinessHoursPipelineVariable())
                   && !ModelUtils.neitherNullNorEmpty(this.getJoinTimeoutBusinessMinutesPipelineVariable())
                  );
    }
    
    /**
     * Determine if there is a Join timeout pipeline variable parameters 
     */
    public boolean hasDynamicJoinTimeout()
    {
        // True when any dynamic join timeout source is set. This includes the business-calendar
        // alias pipeline variable, which hasJoinBusinessTimeout does not check.
        return !  (   !ModelUtils.neitherNullNorEmpty(this.getJoinTimeoutPipelineVariable())
                   && !ModelUtils.neitherNullNorEmpty(this.getJoinTimeoutBusinessDaysPipelineVariable())
                   && !ModelUtils.neitherNullNorEmpty(this.getJoinTimeoutBusinessHoursPipelineVariable())
                   && !ModelUtils.neitherNullNorEmpty(this.getJoinTimeoutBusinessMinutesPipelineVariable())
                   && !ModelUtils.neitherNullNorEmpty(this.getBusinessCalendarAliasPipelineVariable())
                  );
    }
    
    /**
     * Determine if there is a Step timeout
     */
    public boolean hasStepTimeout()
    {
        return hasStepTimeout;
    }
    
    public boolean computeHasStepTimeout()
    {
        // A step timeout exists if the fixed time is positive, a pipeline variable is given, or a
        // business calendar value is given.
        if (   this.getStepTimeoutMs() <= 0
            && !ModelUtils.neitherNullNorEmpty(this.getStepTimeoutPipelineVariable())
            && !ModelUtils.neitherNullNorEmpty(this.getStepTimeoutBusiness())
           )
        {
            return false;
        }
        return true;
    }
    
    /**
     * The result is written back into doDeprecationCheck. A step found not deprecated therefore
     * skips the check on every later call and keeps returning false. A deprecated step is checked
     * again each time. This requires stepId to be non-null and, through hasXPathTimeouts, the
     * fragment to be set.
     */
    public boolean isDeprecated()
    {
        boolean deprecated = false;
        if (doDeprecationCheck)
        {
            String[] globals = getGlobalDataCopy();

            if (stepId.startsWith("PREWF_") || stepId.startsWith("POSTWF_"))
            {
                deprecated = true;
            }
            else if (globals != null && globals.length > 0)
            {
                deprecated = true;
            }
            else if (hasXPathConditions() || hasXPathTimeouts())
            {
                deprecated = true;
            }
        }

        this.doDeprecationCheck = deprecated;
        return this.doDeprecationCheck;
    }

    private boolean hasXPathTimeouts()
    {
        boolean hasXPath = false;

        // The fragment's process timeout expression counts as well, so every step in a fragment
        // that has one is reported as deprecated.
        if (ModelUtils.neitherNullNorEmpty(frag.getProcessTimeoutExpr()) || ModelUtils.neitherNullNorEmpty(this.getJoinTimeoutExpr()) || ModelUtils.neitherNullNorEmpty(this.getStepTimeoutExpr()))
        {
           hasXPath = true;
        }

        return hasXPath;
    }

    private boolean hasXPathConditions()
    {
        boolean hasXPath = false;
        
        if (isXPathJoinExpression())
        {
            hasXPath = true;
        }
        else
        {
            PRTStepOutputDef[] outputs = getOutputs();
            if ( outputs != null )
            {
                for (int i = 0; i < outputs.length; i++)
                {
                    // Assumes that no element of outputs is null.
                    if (outputs[i].isXpathCondition)
                    {
                        hasXPath = true;
                        break;
                    }
                }
            }
        }
        
        return hasXPath;
    }

    public boolean stepRequiresLock()
    {
        return requiresLock;
    }

    /**
     * The result is computed once and cached. For fragment versions below 2, only a join
     * expression containing the text "and" synchronizes, and this is a plain substring test. From
     * version 2 on, any non-empty join expression synchronizes.
     */
    public boolean isJoinSynchronized()
    {
        if (!computedJoinSynchronized)
        {
            if (frag.getVersion() < 2)
            {
                this.joinSynchronized = (ModelUtils.neitherNullNorEmpty(joinExpression) && (joinExpression.indexOf("and") > -1));
            }
            else
            {
                this.joinSynchronized = ModelUtils.neitherNullNorEmpty(joinExpression);
            }
            computedJoinSynchronized = true;
        }
        return this.joinSynchronized;
    }

    public String getContainerId()
    {
        return this.containerId;
    }

    
    /**
     * Looks up "<containerId>_Start" in the fragment. This returns null when there is no
     * container.
     */
    public BaseStep getContainerStartStep()
    {
        BaseStep container = null;
        if (getContainerId() != null)
        {
            container = getFrag().getStep(getContainerId() + "_Start");
        }
        return container;
    }
    
    public void setContainerId(String containerId)
    {
        this.containerId = containerId;
    }

    /**
     * Returns the Subprocess entry or exit transition.
     * 
     */
    public PRTTransitionOutputDef getSubprocessTransition()
    {
        return this.subprocessTransition;
    }

    /**
     * Set the Subprocess entry or exit information.  
     * @param subprocessTransition
     */
    public void setSubprocessTransition(PRTTransitionOutputDef subprocessTransition)
    {
        this.subprocessTransition = subprocessTransition;
    }

    public String getSubprocessId()
    {
        String id = null;
        if (this.subprocessTransition != null)
        {
            id = this.subprocessTransition.targetStepId;
        }
        return id;
    }

    /**
     * Returns true if the step should suppress the unsatisfied join check
     * for each connect transition.   
     * 
     */
    public boolean isSuppressUnsatisfiedJoin()
    {
        return suppressUnsatisfiedJoin;
    }

    /**
    * Sets the suppressUnsatisfiedJoin flag that skips the unsatisfied join check
    * for each connect transition.
    * 
    * @param suppressUnsatisfiedJoin
    */
    public void setSuppressUnsatisfiedJoin(boolean suppressUnsatisfiedJoin)
    {
        this.suppressUnsatisfiedJoin = suppressUnsatisfiedJoin;
    }

    public List<BoundaryEvent> getBoundaryEvents()
    {
        return boundaryEvents;
    }

    public void setBoundaryEvents(List<BoundaryEvent> boundaryEvents)
    {
        this.boundaryEvents = boundaryEvents;
    }

    public void addBoundaryEvent(BoundaryEvent boundaryEvent)
    {
        if (boundaryEvents == null)
        {
            boundaryEvents = new ArrayList<BoundaryEvent>();
        }
        boundaryEvents.add(boundaryEvent);
    }
 
    public LoopCharacteristic getLoopCharacteristic()
    {
        return loopCharacteristic;
    }

    
    public void setLoopCharacteristic(LoopCharacteristic loopCharacteristic)
    {
        this.loopCharacteristic = loopCharacteristic;
    }

    // setters and getters
    
    public PRTTransitionOutputDef getErrorTransition()
    {
        return errorTransition;
    }

    public void setErrorTransition(PRTTransitionOutputDef errorTransition)
    {
        this.errorTransition = errorTransition;
    }

    public void setErrorTransition(String server, String step)
    {
        this.errorTransition = new PRTTransitionOutputDef();
        this.errorTransition.targetServerId = server;
        this.errorTransition.targetStepId = step;    
    }
    
    /**
     * Returns the error transition in priority order:
     *  - 1. Step error transition (type 2)
     *  - 2. Container error transition (type 1 if compensating, else 4)
     *  - 3. Process error transition (type 3)
     *
     */
    public PRTTransitionOutputDef getErrorTransitionPrioritized()
    {
        // Priority: the step's own error transition, then the container's, then the fragment's. A
        // transition whose toString is empty counts as unset. Note that this writes the type onto
        // the shared transition object.
        PRTTransitionOutputDef err = this.getErrorTransition();
        if ( err != null && !err.toString().equals("") )
        {
            err.type = PRTTransitionOutputDef.STEP_ERROR;
        }
        else
        {
            err = this.getContainerErrorTransition();
            if ( err != null && !err.toString().equals("") )
            {
                // A compensating container error gets type COMPENSATING and any other gets type
                // CONTAINER_ERROR. setContainerErrorTransition(String, String) always marks it as
                // compensating.
                err.type = err.compensating ? PRTTransitionOutputDef.COMPENSATING : PRTTransitionOutputDef.CONTAINER_ERROR;
            }
            else
            {
                err = this.frag.error;
                if ( err != null && !err.toString().equals("") )
                {
                    err.type = PRTTransitionOutputDef.PROCESS_ERROR;
                }
            }
        }
        return err;
    }

    public PRTTransitionOutputDef getTimeoutTransition()
    {
        return timeoutTransition;
    }

    public void setTimeoutTransition(PRTTransitionOutputDef timeout)
    {
        timeoutTransition = timeout;
    }

    public void setTimeoutTransition(String server, String step)
    {
        timeoutTransition = new PRTTransitionOutputDef();
        timeoutTransition.targetServerId = server;
        timeoutTransition.targetStepId = step;    
    }

    /**
     * Returns the step timeout transition, falling back to the process timeout transition.
     */
    public PRTTransitionOutputDef getStepOrProcTimeoutTrans()
    {
        // Falls back to the fragment-level timeout only when the step has none, so frag must be
        // set.
        PRTTransitionOutputDef timeout = getTimeoutTransition();
        if (timeout == null)
        {
            timeout = frag.timeout;
        }
        return timeout;
    }

    public PRTTransitionOutputDef getRetryTransition()
    {
        return retryTransition;
    }

    public void setRetryTransition(PRTTransitionOutputDef retryTransition)
    {
        this.retryTransition = retryTransition;
    }

    public void setRetryTransition(String server, String step)
    {
        retryTransition = new PRTTransitionOutputDef();
        retryTransition.targetServerId = server;
        retryTransition.targetStepId = step;    
    }

    public PRTTransitionOutputDef getContainerErrorTransition()
    {
        return containerErrorTransition;
    }

    /**
     * Set transition for the error scope of the containing subprocess.
     *
     * @param containerErrorTransition
     */
    public void setContainerErrorTransition(PRTTransitionOutputDef containerErrorTransition)
    {
        this.containerErrorTransition = containerErrorTransition;
    }

    
    public void setContainerErrorTransition(String server, String step)
    {
        containerErrorTransition = new PRTTransitionOutputDef();
        containerErrorTransition.targetServerId = server;
        containerErrorTransition.targetStepId = step;
        containerErrorTransition.compensating = true;    
    }

    public PRTTransitionOutputDef getUnsatisfiedJoinTransition()
    {
        return unsatisfiedJoinTransition;
    }

    /**
     * Optional error transition when JOIN expression had not been satisfied.  
     * 
     */
    public void setUnsatisfiedJoinTransition(PRTTransitionOutputDef unsatisfiedJoinTransition)
    {
        this.unsatisfiedJoinTransition = unsatisfiedJoinTransition;
    }


    public void setUnsatisfiedJoinTransition(String server, String step)
    {
        unsatisfiedJoinTransition = new PRTTransitionOutputDef();
        unsatisfiedJoinTransition.targetServerId = server;
        unsatisfiedJoinTransition.targetStepId = step; 
    }

    /**
     * Provide dead path transitions.  
     * Exclude boundary events
     * 
     * @param errorTransTaken
     * @param timeoutTransTaken
     * @param retriesTransTaken
     * @param unsatisfiedJoinTransTaken
     * 
     * @return List
     */
    private List getDeadPathTransitions(  boolean errorTransTaken
                                        , boolean timeoutTransTaken
                                        , boolean retriesTransTaken
                                        , boolean unsatisfiedJoinTransTaken)
    {
        List returnList = new ArrayList();

        // Collects the exception transitions that were not taken, so that their downstream paths
        // can be marked dead. For hidden start steps, the error, timeout, retry and
        // unsatisfied-join transitions are left out.
        if (!errorTransTaken)
        {
            if (getErrorTransition() != null && !isHiddenStartStep())
            {
                returnList.add(getErrorTransition());
            }
        
            // Only a container end step contributes its container error transition here, and only
            // if the error path was not taken.
            if (isContainerEnd() && getContainerErrorTransition() != null)
            {
                returnList.add(getContainerErrorTransition());
            }
        }
        if (!timeoutTransTaken && getTimeoutTransition() != null && !isHiddenStartStep())
        {
            returnList.add(getTimeoutTransition());
        }

        if (!retriesTransTaken && getRetryTransition() != null && !isHiddenStartStep())
        {
            returnList.add(getRetryTransition());
        }

        if (!unsatisfiedJoinTransTaken &&  getUnsatisfiedJoinTransition() != null && !isHiddenStartStep())
        {
            returnList.add(getUnsatisfiedJoinTransition());
        }

        return returnList;
    }

    /**
     * Get dead path transitions.  
     * Include the outputs of boundary events not taken
     * 
     * 
     * @param boundaryEventTaken
     * @param errorTransTaken
     * @param timeoutTransTaken
     * @param retriesTransTaken
     * @param unsatisfiedJoinTransTaken
     * 
     * @return List
     */
    
    public List getDeadPathTransitions(BoundaryEvent boundaryEventTaken
                                      , boolean errorTransTaken
                                      , boolean timeoutTransTaken
                                      , boolean retriesTransTaken
                                      , boolean unsatisfiedJoinTransTaken)
    {
        List deadPathList = getDeadPathTransitions(errorTransTaken, timeoutTransTaken, retriesTransTaken, unsatisfiedJoinTransTaken);
        if (boundaryEvents != null)
        {
            for (BoundaryEvent boundaryEvent : boundaryEvents)
            {
                // Boundary events on a nested container end are always counted as dead when not
                // taken. Elsewhere, only cancelling events are counted.
                boolean nestedContainer = isContainerEnd() && getContainerId() != null;
                // Only events attached to this step's logSid count. Getting the attached step ID
                // must not return null.
                if (   !boundaryEvent.equals(boundaryEventTaken)
                    &&  boundaryEvent.getAttachedToStepId().equals(getLogSid())
                    &&  (boundaryEvent.isCancelActivity() || nestedContainer))
                {
                    PRTStepOutputDef[] eventOutputs = boundaryEvent.getOutputs();
                    for (int i = 0; i < eventOutputs.length; i++)
                    {
                        deadPathList.add(eventOutputs[i]);
                    }
                }
            }
        }
        return deadPathList;
    }

    public boolean isStartingQueueNeeded()
    {
        return startingQueueNeeded;
    }

    public boolean computeStartingQueueNeeded()
    {
        // Because && binds tighter than ||, this reads as: compensating, or (subprocess or call
        // activity with retries above 0).
        return (isBeginsCompensatingTransaction() || (this instanceof SubprocessStepDef || this instanceof CallActivity) && getStepRetryCount() > 0);
    }
    
    /** 
     * Returns a flag to indicate if the step is the start of a compensating transaction. 
     * 
     */
    public boolean isBeginsCompensatingTransaction()
    {
        return beginsCompensatingTransaction;
    }
    
    /** 
     * Sets a flag to indicate if the step is the start of a compensating transaction. 
     * 
     */
    public void setBeginsCompensatingTransaction(boolean beginsCompensatingTransaction)
    {
        this.beginsCompensatingTransaction = beginsCompensatingTransaction;
    }

    /**
     * Returns a flag to indicate if the join end point is dynamic join.
     * 
     */
    public boolean isDynamicJoin()
    {
        // This is a dynamic join only when the matching step is a dynamic subprocess step.
        BaseStep matchDef = getMatchingStep();
        return (matchDef instanceof SubprocessStepDef && ((SubprocessStepDef)matchDef).isDynamic());    
    }

    public boolean isContainerStart()
    {
        return containerStart;
    }
    
    public boolean isContainerEnd()
    {
        return containerEnd;
    }
    
    /**
     * Will return the Subprocess modelID for steps which are call points.
     */
    public String getSubprocessModelId()
    {
        return null;
    }

    public boolean isSkip()
    {
       return this.skip;
    }

    public void setSkip(boolean skip)
    {
       this.skip = skip;
    }
    
    public boolean isParallelExecute()
    {
        return this.parallelExecute;
    }
    
    public void setParallelExecute(boolean parallelExecute)
    {
        this.parallelExecute = parallelExecute;
    }
    
    /**
     * True if a boundary event of this step requires the activity to be running.
     */
    public boolean isActivityRunningRequired()
    {
        return this.activityRunningRequired;
    }
    
    /**
     * Consider steps to be the same if the stepIds are the same.
     *
     * @param aThat Object
     * @return boolean - true if the objects are same step
     */
    public boolean equals( Object aThat )
    {
        if ( this == aThat )
        {
            return true;
        }
        if ( !( aThat instanceof BaseStep ) )
        {
            return false;
        }

        BaseStep that = ( BaseStep ) aThat;

        // Equality and hashing use stepId only. Both throw NullPointerException if stepId is null.
        return this.stepId.equals( that.stepId );
    }

    public int hashCode()
    {
        return this.stepId.hashCode();
    }
}
