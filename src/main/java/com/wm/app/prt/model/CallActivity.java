/*
 * Models a call activity step that names a subprocess model, optional input and output mapping
 * services and a dynamic flag, and converts these to and from an IData document on top of the base
 * activity's keys. getSubprocessModelId gives the fixed model id only when the call is not
 * dynamic.
 */
package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class CallActivity extends Activity implements ISplitStep
{
  private String modelId = null;
  private String inputMappingService = null;
  private String outputMappingService = null;
  private boolean dynamic = false;

  public CallActivity()
  {
  }

  /**
   * The dynamic flag keeps its default of false.
   */
  public CallActivity(String modelId, String inputMappingService, String outputMappingService)
  {
    this.modelId = modelId;
    this.inputMappingService = inputMappingService;
    this.outputMappingService = outputMappingService;
  }

  public String getStepType()
  {
    return "Call Activity";
  }

  public String getModelId()
  {
    return modelId;
  }

  public void setModelId(String modelId)
  {
    this.modelId = modelId;
  }

  public String getInputMappingService()
  {
    return inputMappingService;
  }

  public void setInputMappingService(String inputMappingService)
  {
    this.inputMappingService = inputMappingService;
  }

  public String getOutputMappingService()
  {
    return outputMappingService;
  }

  public void setOutputMappingService(String outputMappingService)
  {
    this.outputMappingService = outputMappingService;
  }

  public boolean isDynamic()
  {
    return dynamic;
  }

  public void setDynamic(boolean dynamic)
  {
    this.dynamic = dynamic;
  }

  public String getSubprocessModelId()
  {
    // a dynamic call has no single fixed subprocess model
    if(!isDynamic())
      return modelId;
    else
      return "_MULTIPLE_";
  }

  public IData getIData()
  {
    IData data = super.getIData();
    IDataCursor dataCur = data.getCursor();

    IDataUtil.put(dataCur, "modelId", modelId);
    IDataUtil.put(dataCur, "inputMappingService", inputMappingService);
    IDataUtil.put(dataCur, "outputMappingService", outputMappingService);
    // The flag is written as the string "true" or "false" rather than as a Boolean, matching the
    // parse in setIData.
    IDataUtil.put(dataCur, "dynamic", isDynamic() ? "true" : "false");

    dataCur.destroy();
    return data;
  }

  public void setIData(IData data)
  {
    super.setIData(data);
    IDataCursor dataCur = data.getCursor();

    // Keys absent from the document keep the current field values.
    if(dataCur.first("modelId"))                      modelId = (String) dataCur.getValue();
    if(dataCur.first("inputMappingService"))          inputMappingService = (String) dataCur.getValue();
    if(dataCur.first("outputMappingService"))         outputMappingService = (String) dataCur.getValue();
    // Boolean.parseBoolean ignores case and yields false for null or any other text, so "TRUE"
    // sets the flag and "yes" clears it; a non-String value fails the cast.
    if(dataCur.first("dynamic"))                      setDynamic(Boolean.parseBoolean((String) dataCur.getValue()));
    dataCur.destroy();
  }
}
