package com.wm.app.prt.model;

/**
 * Contract for steps that name an input and an output mapping service.
 */
public interface ISplitStep
{
  public abstract String getInputMappingService();
  public abstract void setInputMappingService(String inputMappingService);
  public abstract String getOutputMappingService();
  public abstract void setOutputMappingService(String outputMappingService);
}
