package com.wm.app.prt.model;

/**
 * Intermediate catch event that only supplies its step type label.
 */
public class IntermediateCatchMessageEvent extends IntermediateCatchEvent
{
  public String getStepType()
  {
    return "Intermediate Catch Message Event";
  }
}
