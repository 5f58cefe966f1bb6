/*
 * Metadata for a dynamic call-activity transition: an ordered list of call-activity instance
 * entries plus a subprocess step iteration counter, with the fixed type id
 * "_DYNAMIC_CALL_ACTIVITY_". Entries are added one at a time and encoded as an array of
 * IDataCodable, and the nested CallActivityModelInstance encodes its own five fields. On decoding,
 * each array element is cast back to CallActivityModelInstance, so the decoded array has to
 * contain those objects.
 */
package com.wm.app.prt.event;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

import java.util.ArrayList;
import java.util.List;

public class DynamicCallActivityTransitionMetaData extends EventMetaData
{
  /**
   * Starts at the shared default from EventIdentifier until a caller or decoded data sets it.
   */
  private int subprocessStepIter = EventIdentifier.DFLT_SUBPROCESS_STEP_ITER;
  /**
   * Created eagerly, so add and the emptiness check in getIData never see null.
   */
  private List<CallActivityModelInstance> callActivityModelInstances = new ArrayList<CallActivityModelInstance>();
  
  public void addCallActivityModelInstance(int startIndexPos,
                                           int numInstances,
                                           boolean waitForCallActivity,
                                           String callActivityModelId,
                                           String outputPipelineName) 
  {
    callActivityModelInstances.add(new CallActivityModelInstance(startIndexPos, 
                                                                 numInstances, 
                                                                 waitForCallActivity, 
                                                                 callActivityModelId, 
                                                                 outputPipelineName));
  }
  
  public List<CallActivityModelInstance> getCallActivityModelInstances()
  {
    return this.callActivityModelInstances;
  }
  
  public int getSubprocessStepIter() {
    return subprocessStepIter;
  }

  public void setSubprocessStepIter(int subprocessStepIter) {
    this.subprocessStepIter = subprocessStepIter;
  }
  
  // ====================================================================
  // ---( IDataCodable )---
  // ====================================================================

  public IData getIData()
  {
    IData data = super.getIData();
    IDataCursor dataCur = data.getCursor();

    // Stored as an Integer object through autoboxing, which setIData casts back with (Integer); a
    // value stored as any other type would fail that cast.
    dataCur.insertAfter("subprocessStepIter", this.subprocessStepIter);
    // An empty list writes no key, and setIData then keeps whatever list the object already holds,
    // so a decoded object has an empty list only if it started with one.
    if(!this.callActivityModelInstances.isEmpty()) {
      IDataCodable[] callActivityModelInstancesData = new IDataCodable[this.callActivityModelInstances.size()];
      this.callActivityModelInstances.toArray(callActivityModelInstancesData);
      dataCur.insertAfter("callActivityModelInstances", callActivityModelInstancesData);
    }
    
    dataCur.destroy();

    return data;
  }

  public void setIData(IData data)
  {
    super.setIData(data);
    IDataCursor dataCur = data.getCursor();

    if(dataCur.first("subprocessStepIter")) {
      this.subprocessStepIter = (Integer) dataCur.getValue();
    }
    
    if (dataCur.first("callActivityModelInstances"))
    {
      Object[] ary = (Object[]) dataCur.getValue();
      // A fresh list replaces the old one so that decoded entries are not appended to existing
      // ones, and element order follows the array.
      this.callActivityModelInstances = new ArrayList<CallActivityModelInstance>();
      
      for(int i = 0; i < ary.length; i++) {
        CallActivityModelInstance callActivityModelInstance = (CallActivityModelInstance) ary[i];
        this.callActivityModelInstances.add(callActivityModelInstance);
      }
    }

    dataCur.destroy();
  }

  public String getTypeId()
  {
    return "_DYNAMIC_CALL_ACTIVITY_";
  }
  
  public static class CallActivityModelInstance implements IDataCodable
  {
    /**
     * The defaults of -1, 0 and true apply to instances built by the no-argument constructor and
     * to keys missing from decoded data.
     */
    public int startIndexPos = -1;
    public int numInstances = 0;
    public boolean waitForCallActivity = true;
    public String callActivityModelId = null;
    public String outputPipelineName = null;
    
    public CallActivityModelInstance()
    {
      super();
    }
    
    public CallActivityModelInstance(int startIndexPos,
                                     int numInstances,
                                     boolean waitForCallActivity,
                                     String callActivityModelId,
                                     String outputPipelineName)
    {
      super();
      this.startIndexPos = startIndexPos;
      this.numInstances = numInstances;
      this.waitForCallActivity = waitForCallActivity;
      this.callActivityModelId = callActivityModelId;
      this.outputPipelineName = outputPipelineName;
    }

    public IData getIData()
    {
      IData data = IDataFactory.create();
      IDataCursor dataCur = data.getCursor();
      
      dataCur.insertAfter("startIndexPos", this.startIndexPos);
      dataCur.insertAfter("numInstances", this.numInstances);
      // The boolean goes out as a string and comes back through Boolean.parseBoolean, while the
      // two ints are boxed Integers that are read back by cast.
      dataCur.insertAfter("waitForCallActivity", this.waitForCallActivity ? "true" : "false");
      dataCur.insertAfter("callActivityModelId", this.callActivityModelId);
      dataCur.insertAfter("outputPipelineName", this.outputPipelineName);

      dataCur.destroy();

      return data;
    }

    /**
     * Fills only the keys that are present, over the current values, and does not reset fields
     * whose keys are absent.
     */
    public void setIData(IData data)
    {
      IDataCursor dataCur = data.getCursor();

      if(dataCur.first("startIndexPos")) {
        this.startIndexPos = (Integer) dataCur.getValue();
      }
      if(dataCur.first("numInstances")) {
        this.numInstances = (Integer) dataCur.getValue();
      }
      if(dataCur.first("waitForCallActivity")) {
        this.waitForCallActivity = Boolean.parseBoolean((String) dataCur.getValue());
      }
      if(dataCur.first("callActivityModelId")) {
        this.callActivityModelId = (String) dataCur.getValue(); 
      }
      if(dataCur.first("outputPipelineName")) {
        this.outputPipelineName = (String) dataCur.getValue(); 
      }
      
      dataCur.destroy();
    }
  }
}
