/*
 * End event variant that adds nothing beyond its step type label.
 */
package com.wm.app.prt.model;

public class EndNoneEvent extends EndEvent
{
  public String getStepType()
  {
    return "End None Event";
  }
}
