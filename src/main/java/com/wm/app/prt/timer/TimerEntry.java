package com.wm.app.prt.timer;

import com.wm.app.prt.model.ModelIdentifier;

import java.util.Date;

/**
 * A single pending timeout, identified by process, step and iteration, with its expiration and a
 * type code from Timeout.
 */
public class TimerEntry
{
  private String processId;
  private String stepId;
  private Integer stepIter;
  private ModelIdentifier modelIdentifier;
  private Date expires;
  /**
   * Null until set. toString returns an empty string for null or unknown types.
   */
  private Integer timeoutType = null;

  /**
   * Constructor for TimerEntry.
   */
  public TimerEntry()
  {
  }

  public TimerEntry(String processId, String stepId, Integer stepIter, ModelIdentifier modelIdentifier, Date expires, Integer timeoutType)
  {
    this.processId = processId;
    this.stepId = stepId;
    this.stepIter = stepIter;
    this.modelIdentifier = modelIdentifier;
    this.expires = expires;
    this.timeoutType = timeoutType;
  }

  /**
   * Returns the processId.
   * 
   * @return String
   */
  public String getProcessId()
  {
    return processId;
  }

  /**
   * Sets the processId.
   * 
   * @param processId The processId to set
   */
  public void setProcessId(String processId)
  {
    this.processId = processId;
  }

  /**
   * Returns the stepId.
   * 
   * @return String
   */
  public String getStepId()
  {
    return stepId;
  }

  /**
   * Sets the stepId.
   * 
   * @param stepId The stepId to set
   */
  public void setStepId(String stepId)
  {
    this.stepId = stepId;
  }

  /**
   * @return Returns the stepIter.
   */
  public Integer getStepIter()
  {
    return stepIter;
  }

  /**
   * @param stepIter The stepIter to set.
   */
  public void setStepIter(Integer stepIter)
  {
    // Null and zero both become 1, so a stored iteration is never zero or null once set through
    // here. The constructor does not apply this rule.
    if ((stepIter == null) || (stepIter.intValue() == 0))
    {
      this.stepIter = Integer.valueOf(1);
    }
    else
    {
      this.stepIter = stepIter;
    }
  }

  /**
   * Returns the timeoutType.
   * 
   * @return Integer
   */
  public Integer getTimeoutType()
  {
    return timeoutType;
  }

  /**
   * Sets the timeoutType.
   * 
   * @param timeoutType The timeoutType to set
   */
  public void setTimeoutType(Integer timeoutType)
  {
    this.timeoutType = timeoutType;
  }

  /**
   * Returns the expires.
   * 
   * @return Date
   */
  public Date getExpires()
  {
    return expires;
  }

  /**
   * Sets the expires.
   * 
   * @param expires The expires to set
   */
  public void setExpires(Date expires)
  {
    this.expires = expires;
  }

  /**
   * @return Return modelIdentifier
   */
  public ModelIdentifier getModelIdentifier()
  {
    return modelIdentifier;
  }

  /**
   * @param modelIdentifier modelIdentifier to set
   */
  public void setModelIdentifier(ModelIdentifier modelIdentifier)
  {
    this.modelIdentifier = modelIdentifier;
  }

  /**
   * @return String representation of this object
   */
  @Override
  public String toString()
  {
    // modelIdentifier must be non-null, or this throws NullPointerException.
    String msg = "Timeout: PID=" + processId + ",MID=" + modelIdentifier.getModelId() + ",Version=" + modelIdentifier.getModelVersion();
    // This compares Integer references against the Timeout constants. It matches only when both
    // refer to the same object, which holds for small values boxed through the Integer cache.
    if (timeoutType == Timeout.PROCESS_TIMEOUT_TYPE)
    {
      return msg + ", Type=PROCESS, expires=" + expires;
    }
    else if (timeoutType == Timeout.JOIN_TIMEOUT_TYPE)
    {
      return msg + ", Type=JOIN, SID=" + stepId + ",expires=" + expires;
    }
    else if (timeoutType == Timeout.STEP_TIMEOUT_TYPE)
    {
      return msg + ", Type=STEP, SID=" + stepId + ",expires=" + expires;
    }
    else
    {
      return "";
    }
  }
}
