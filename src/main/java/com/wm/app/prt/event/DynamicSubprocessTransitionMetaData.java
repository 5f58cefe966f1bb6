package com.wm.app.prt.event;

import com.wm.app.prt.ProcessException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Meta data for a dynamic subprocess transition.
 *
 */
public class DynamicSubprocessTransitionMetaData extends SubprocessTransitionMetaData {

  /**
   * The output pipeline return documents from the subprocess transition.
   */
  private String returnDocs = null;
  
  /**
   * Whether the dynamic subprocess transition should wait for the subprocess process to 
   * complete before advancing to the next process step.
   */
  private boolean waitForSubprocess = true;
  
  /**
   * An optional join expression.
   */
  private String joinExpression = null;
  
  /**
   * Keep track of each subprocess, keyed by model id.
   */
  private Map subprocessReturns;
  
  /**
   * Default constructor.
   */
  public DynamicSubprocessTransitionMetaData() throws ProcessException {
    // subprocessReturns stays null until setIData reads a "subprocs" key.
    super();
    this.subprocessReturns = null;
  }
  
  public String getReturnDocs() {
    return this.returnDocs;
  }
  
  public void setReturnDocs(String returnDocs) {
    this.returnDocs = returnDocs;
  }
  
  public boolean isWaitForSubprocess() {
    return this.waitForSubprocess;
  }
  public void setWaitForSubprocess(boolean waitForSubprocess) {
    this.waitForSubprocess = waitForSubprocess;
  }
  
  public String getJoinExpression() {
    return this.joinExpression;
  }
  
  /**
   * Get the subprocesses for this transition.
   * @return the subprocesses.
   */
  public Set getSubprocesses() {
    // Throws NullPointerException until setIData has read a "subprocs" entry.
    return subprocessReturns.keySet();
  }
  
  /**
   * Returns the required documents for a subprocess.
   * @param subprocessModelId the model id of the subprocess step
   * @return the required documents, or <code>null</code> if the subprocess is unknown.
   */
  public String[] getSubprocessRequiredDocs(String subprocessModelId) {
    String[] requiredDocs = null;
    // Like the other lookups, this throws NullPointerException while no "subprocs" entry has been
    // decoded.
    SubprocessReturn subprocessReturn = (SubprocessReturn) this.subprocessReturns.get(subprocessModelId);
    if(subprocessReturn != null) {
      requiredDocs = subprocessReturn.requiredDocs;
    }
    return requiredDocs;
  }
  
  /**
   * Return whether we should wait on the subprocess to complete before moving on.
   * @param subprocessModelId the model id of the subprocess step
   * @return <code>true</code> if we should wait for subprocess to complete or 
   * <code>false</code> if we should continue.
   */
  public boolean getWaitForSubprocess(String subprocessModelId) {
    // An unknown model id yields false, unlike the field default of true.
    boolean waitForSubprocess = false;
    SubprocessReturn subprocessReturn = (SubprocessReturn) this.subprocessReturns.get(subprocessModelId);
    if(subprocessReturn != null) {
      waitForSubprocess = subprocessReturn.waitForSubprocess;
    }
    return waitForSubprocess;
  }
  
  /**
   * Get the total number of subprocess instances to run.
   * @param subprocessModelId the model id of the subprocess step.
   * @return the total number of subprocess instances to run.
   */
  public int getSubprocessTotal(String subprocessModelId) {
    // An unknown model id yields 0 instances.
    int total = 0;
    SubprocessReturn subprocessReturn = (SubprocessReturn) this.subprocessReturns.get(subprocessModelId);
    if(subprocessReturn != null) {
      total = subprocessReturn.total;
    }
    return total;
  }
  
  /**
   * Get the pipeline data for this object.
   * @return the pipeline as an IData object.
   */
  public IData getIData() {
    // Writes every key setIData reads, so a queued event keeps its join expression and
    // subprocesses through a round trip.
    IData data = super.getIData();
    IDataCursor dataCur = data.getCursor();
    dataCur.insertAfter("returnDocs", this.returnDocs);
    dataCur.insertAfter("joinExpression", this.joinExpression);
    dataCur.insertAfter("waitForSubprocess", this.waitForSubprocess ? "true" : "false");
    if (this.subprocessReturns != null) {
      dataCur.insertAfter("subprocs", this.subprocessReturns.values().toArray(new SubprocessReturn[0]));
    }
    dataCur.destroy();
    return data;
  }

  /**
   * Set the IData document for this metadata object.  This method
   * is used for deserialization.
   * @param data the IData document for this metadata object.
   */
  public void setIData(IData data) {
    super.setIData(data);
    IDataCursor dataCur = data.getCursor();
    
    if(dataCur.first("returnDocs")) {
      this.returnDocs = (String) dataCur.getValue();
    }
    
    if(dataCur.first("joinExpression")) {
      this.joinExpression = (String) dataCur.getValue();
    }
    
    if(dataCur.first("waitForSubprocess")) {
      this.waitForSubprocess = Boolean.parseBoolean((String) dataCur.getValue());
    }
    
    // Each element must already be a decoded SubprocessReturn; the map is keyed by modelId, so a
    // later entry with the same id replaces an earlier one.
    if(dataCur.first("subprocs")) {
      Object[] ary = (Object[]) dataCur.getValue();
      this.subprocessReturns = new HashMap();
      for(int i = 0; i < ary.length; i++) {
        SubprocessReturn subproc = (SubprocessReturn) ary[i];
        this.subprocessReturns.put(subproc.modelId, subproc);
      }
    }
    dataCur.destroy();
  }
  
  
  
  /**
   * A nested class that represents subprocess parameters such as,
   * modelId, total number of instances, etc.
   */
  public static class SubprocessReturn implements IDataCodable {
    public String modelId = null;
    public int total = 0;
    public String[] requiredDocs = null;
    public boolean waitForSubprocess = true;
    public SubprocessReturn() {
      super();
    }
    /**
     * {@inheritDoc}
     */
    public IData getIData() {
      // total is written as a string, for example 3 becomes "3", and parsed back with
      // Integer.parseInt.
      return IDataFactory.create(new Object[][] {
          {"modelId", this.modelId},
          {"total", String.valueOf(this.total)},
          {"waitForSubprocess", this.waitForSubprocess ? "true" : "false"},
          {"requiredDocs", this.requiredDocs}
      });
    }
    /**
     * {@inheritDoc}
     */
    public void setIData(IData data) {
      IDataCursor dataCur = data.getCursor();
      if(dataCur.first("modelId")) {
        this.modelId = (String) dataCur.getValue();
      }
      if(dataCur.first("total")) {
        // A non-numeric string throws NumberFormatException.
        this.total = Integer.parseInt((String) dataCur.getValue());
      }
      if(dataCur.first("waitForSubprocess")) {
        // Any value other than a case-insensitive "true", including null, gives false.
        this.waitForSubprocess = Boolean.valueOf((String)dataCur.getValue());
      }
      if(dataCur.first("requiredDocs")) {
        this.requiredDocs = (String[])dataCur.getValue();
      }
      dataCur.destroy();
    }
  }
}
