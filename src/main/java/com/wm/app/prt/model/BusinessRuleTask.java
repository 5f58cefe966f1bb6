/*
 * Models a business rule task step that holds input and output mapping service names, a project
 * and ruleset name, and two arrays of rule parameters, and converts them to and from an IData
 * document. getIData adds one key per field after the base task writes its keys. setIData lets the
 * base class read its keys first and then overwrites only the fields whose keys are present.
 */
package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class BusinessRuleTask extends Task implements ISplitStep
{
  private String inputMappingService = null;
  private String outputMappingService = null;
  private String projectName = null;
  private String rulesetName = null;
  private BusinessRuleParameter[] ruleInputs = null;
  private BusinessRuleParameter[] ruleOutputs = null;

  public BusinessRuleTask()
  {
  }

  /**
   * The arrays are kept by reference, so the caller's later changes to them are visible through
   * this task.
   */
  public BusinessRuleTask(String inputMappingService, String outputMappingService, String projectName, String rulesetName, BusinessRuleParameter[] ruleInputs, BusinessRuleParameter[] ruleOutputs)
  {
    this.inputMappingService = inputMappingService;
    this.outputMappingService = outputMappingService;
    this.projectName = projectName;
    this.rulesetName = rulesetName;
    this.ruleInputs = ruleInputs;
    this.ruleOutputs = ruleOutputs;
  }

  public String getStepType()
  {
    return "Business Rule Task";
  }

  public String getInputMappingService()
  {
    return inputMappingService;
  }

  public String getOutputMappingService()
  {
    return outputMappingService;
  }

  public String getProjectName()
  {
    return projectName;
  }

  public String getRulesetName()
  {
    return rulesetName;
  }

  public BusinessRuleParameter[] getRuleInputs()
  {
    return ruleInputs;
  }

  public BusinessRuleParameter[] getRuleOutputs()
  {
    return ruleOutputs;
  }

  public void setInputMappingService(String inputMappingService)
  {
    this.inputMappingService = inputMappingService;
  }

  public void setOutputMappingService(String outputMappingService)
  {
    this.outputMappingService = outputMappingService;
  }

  public void setProjectName(String projectName)
  {
    this.projectName = projectName;
  }

  public void setRulesetName(String rulesetName)
  {
    this.rulesetName = rulesetName;
  }

  public void setRuleInputs(BusinessRuleParameter[] ruleInputs)
  {
    this.ruleInputs = ruleInputs;
  }

  public void setRuleOutputs(BusinessRuleParameter[] ruleOutputs)
  {
    this.ruleOutputs = ruleOutputs;
  }

  public IData getIData()
  {
    // The base class builds the document first, so these puts add to its keys or replace any with
    // the same name.
    IData data = super.getIData();
    IDataCursor dataCur = data.getCursor();

    IDataUtil.put(dataCur, "inputMappingService", inputMappingService);
    IDataUtil.put(dataCur, "outputMappingService", outputMappingService);
    IDataUtil.put(dataCur, "projectName", projectName);
    IDataUtil.put(dataCur, "rulesetName", rulesetName);
    IDataUtil.put(dataCur, "ruleInputs", ruleInputs);
    IDataUtil.put(dataCur, "ruleOutputs", ruleOutputs);

    // Release the cursor once writing ends; the document itself is returned intact.
    dataCur.destroy();
    return data;
  }

  public void setIData(IData data)
  {
    super.setIData(data);
    IDataCursor dataCur = data.getCursor();

    // Each key is read only when present, so a document missing a key leaves that field at its
    // current value rather than resetting it to null.
    if(dataCur.first("inputMappingService"))            inputMappingService = (String) dataCur.getValue();
    if(dataCur.first("outputMappingService"))           outputMappingService = (String) dataCur.getValue();
    if(dataCur.first("projectName"))                    projectName = (String) dataCur.getValue();
    if(dataCur.first("rulesetName"))                    rulesetName = (String) dataCur.getValue();
    // The stored value may be a plain Object[], so its elements are copied into a new
    // BusinessRuleParameter array. An element of another type makes System.arraycopy throw
    // ArrayStoreException, and a null value leaves the previous array in place.
    if(dataCur.first("ruleInputs")) {
      Object[] inputs = (Object[])dataCur.getValue();
      if(inputs != null) {
        ruleInputs = new BusinessRuleParameter[inputs.length];
        System.arraycopy(inputs, 0, ruleInputs, 0, inputs.length);
      }
    }
    if(dataCur.first("ruleOutputs")) {
      Object[] outputs = (Object[])dataCur.getValue();
      if(outputs != null) {
        ruleOutputs = new BusinessRuleParameter[outputs.length];
        System.arraycopy(outputs, 0, ruleOutputs, 0, outputs.length);
      }
    }
    dataCur.destroy();
  }


}
