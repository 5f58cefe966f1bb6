/*
 * Shapes the IData of end events by taking the document the parent classes build and deleting the
 * general step execution keys, such as start, timeout, retry, error and service settings. Only the
 * output is trimmed; setIData is inherited unchanged.
 */
package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public abstract class EndEvent extends ThrowEvent
{
  public IData getIData()
  {
    // Subclasses call this and add their own keys afterwards, so their keys survive the removals
    // below.
    IData data = super.getIData();
    IDataCursor dataCur = data.getCursor();
    // end events do not carry the general step execution settings
    IDataUtil.remove(dataCur, "isStart");
    IDataUtil.remove(dataCur, "isTransactional");
    IDataUtil.remove(dataCur, "stepTimeoutMs");
    IDataUtil.remove(dataCur, "stepTimeoutExpr");
    IDataUtil.remove(dataCur, "stepTimeoutPipelineVariable");
    IDataUtil.remove(dataCur, "stepTimeoutBusiness");
    IDataUtil.remove(dataCur, "stepTimeoutType");
    IDataUtil.remove(dataCur, "retryMax");
    IDataUtil.remove(dataCur, "retry");
    IDataUtil.remove(dataCur, "error");
    IDataUtil.remove(dataCur, "containerError");
    IDataUtil.remove(dataCur, "isSubEnd");
    IDataUtil.remove(dataCur, "isXPathJoinExpression");
    IDataUtil.remove(dataCur, "globalDataCopy");
    IDataUtil.remove(dataCur, "beginsCompensatingTransaction");
    IDataUtil.remove(dataCur, "businessCalendarAlias");
    IDataUtil.remove(dataCur, "businessCalendarAliasPipelineVariable");
    IDataUtil.remove(dataCur, "skip");
    IDataUtil.remove(dataCur, "servicePackage");
    IDataUtil.remove(dataCur, "serviceName");
    dataCur.destroy();
    return data;
  }
}
