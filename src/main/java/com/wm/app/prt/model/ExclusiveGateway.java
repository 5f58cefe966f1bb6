package com.wm.app.prt.model;

/**
 * Gateway variant that adds only its step type label to Gateway.
 */
public class ExclusiveGateway extends Gateway
{
  public String getStepType()
  {
    return "Exclusive Gateway";
  }
}
