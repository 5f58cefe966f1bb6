/*
 * Models a user task backed by a case. It holds input and output mapping service names, the case
 * id, domain, user name and password, and arrays of case data fields for input and output, and
 * converts them to and from an IData document layered on the base task's keys. getIData adds one
 * key per field after the base class writes its own. setIData reads the base keys first and then
 * sets only the fields whose keys appear.
 */
package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class CaseUserTask extends Task implements ISplitStep
{
  private String inputMappingService  = null;
  private String outputMappingService = null;
  private String caseId               = null;
  private String caseDomain           = null;
  private String caseUsername         = null;
  private String casePassword         = null;
  private CaseDataField[] caseInputFields  = null;
  private CaseDataField[] caseOutputFields = null;

  public CaseUserTask()
  {
  }

  /**
   * The caseUserName parameter fills caseUsername, and the field arrays are kept by reference, so
   * the caller's later changes to them are visible here.
   */
  public CaseUserTask(String inputMappingService, String outputMappingService,
                      String caseId, String caseDomain, String caseUserName, String casePassword,
                      CaseDataField[] caseInputFields, CaseDataField[] caseOutputFields)
  {
    this.inputMappingService = inputMappingService;
    this.outputMappingService = outputMappingService;
    this.caseId = caseId;
    this.caseDomain = caseDomain;
    this.casePassword = casePassword;
    this.caseUsername = caseUserName;
    this.caseInputFields = caseInputFields;
    this.caseOutputFields = caseOutputFields;
  }

  public String getStepType()
  {
    return "User Task";
  }

  public String getCaseId()
  {
    return this.caseId;
  }

  public void setCaseId(String id)
  {
    this.caseId = id;
  }

  public String getCaseDomain()
  {
    return this.caseDomain;
  }

  public void setCaseDomain(String domain)
  {
    this.caseDomain = domain;
  }

  public String getCaseUsername()
  {
    return this.caseUsername;
  }

  public void setCaseUsername(String uname)
  {
    this.caseUsername = uname;
  }

  public String getCasePassword()
  {
    return this.casePassword;
  }

  public void setCasePassword(String password)
  {
    this.casePassword = password;
  }

  public CaseDataField[] getCaseInputFields()
  {
    return this.caseInputFields;
  }

  public void setCaseInputFields(CaseDataField[] fields)
  {
    this.caseInputFields = fields;
  }

  public CaseDataField[] getCaseOutputFields()
  {
    return this.caseOutputFields;
  }

  public void setCaseOutputFields(CaseDataField[] fields)
  {
    this.caseOutputFields = fields;
  }


  public String getInputMappingService()
  {
    return this.inputMappingService;
  }

  public void setInputMappingService(String inputMappingService)
  {
    this.inputMappingService = inputMappingService;
  }

  public String getOutputMappingService()
  {
    return this.outputMappingService;
  }

  public void setOutputMappingService(String outputMappingService)
  {
    this.outputMappingService = outputMappingService;
  }

  public boolean isISStep()
  {
    return false;
  }

  public IData getIData()
  {
    IData data = super.getIData();
    IDataCursor dataCur = data.getCursor();

    IDataUtil.put(dataCur, "inputMappingService", inputMappingService);
    IDataUtil.put(dataCur, "outputMappingService", outputMappingService);
    IDataUtil.put(dataCur, "caseId", caseId);
    IDataUtil.put(dataCur, "caseDomain", caseDomain);
    // The key is spelled caseUserName, unlike the field, and setIData reads the same spelling, so
    // both sides must change together.
    IDataUtil.put(dataCur, "caseUserName", caseUsername);
    IDataUtil.put(dataCur, "casePassword", casePassword);
    IDataUtil.put(dataCur, "caseInputFields", caseInputFields);
    IDataUtil.put(dataCur, "caseOutputFields", caseOutputFields);

    dataCur.destroy();
    return data;
  }

  public void setIData(IData data)
  {
    // Base keys are applied first; the reads below touch only fields whose keys exist in the
    // document, so missing ones keep their current values.
    super.setIData(data);
    IDataCursor dataCur = data.getCursor();

    if(dataCur.first("inputMappingService"))           inputMappingService = (String) dataCur.getValue();
    if(dataCur.first("outputMappingService"))          outputMappingService = (String) dataCur.getValue();
    if(dataCur.first("caseId"))                        caseId = (String) dataCur.getValue();
    if(dataCur.first("caseDomain"))                    caseDomain = (String) dataCur.getValue();
    if(dataCur.first("casePassword"))                  casePassword = (String) dataCur.getValue();
    if(dataCur.first("caseUserName"))                  caseUsername = (String) dataCur.getValue();
    // The array is copied into a new CaseDataField array; for example, a two-element Object[] of
    // CaseDataField yields a new CaseDataField[2]. A non-CaseDataField element makes
    // System.arraycopy throw ArrayStoreException, a non-array value fails the cast, and a null
    // value leaves the field unchanged.
    if(dataCur.first("caseInputFields")) {
      Object[] inputs = (Object[])dataCur.getValue();
      if(inputs != null) {
        caseInputFields = new CaseDataField[inputs.length];
        System.arraycopy(inputs, 0, caseInputFields, 0, inputs.length);
      }
    }
    if(dataCur.first("caseOutputFields")) {
      Object[] outputs = (Object[])dataCur.getValue();
      if(outputs != null) {
        caseOutputFields = new CaseDataField[outputs.length];
        System.arraycopy(outputs, 0, caseOutputFields, 0, outputs.length);
      }
    }

    // The cursor is destroyed only after all reads are done.
    dataCur.destroy();
  }
}
