package com.wm.app.prt.model;

/**
 * Intermediate catch event whose sole member returns its step type label.
 */
public class IntermediateCatchSignalEvent extends IntermediateCatchEvent
{
  public String getStepType()
  {
    return "Intermediate Catch Signal Event";
  }
}
