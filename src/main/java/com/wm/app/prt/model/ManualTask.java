/*
 * A Task whose IData leaves out execution settings that Task writes, such as start and transaction
 * flags, timeouts, retries, error handling, business calendar, skip and service names. It takes
 * Task's output and deletes those keys, keeping the remaining entries. setIData is not overridden,
 * so reading IData goes through Task unchanged.
 */
package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class ManualTask extends Task {

    @Override
    public String getStepType() {
        return "Manual Task";
    }

    @Override
    public IData getIData() {
        IData data = super.getIData();
        IDataCursor dataCur = data.getCursor();

        // Only the keys listed here are removed from the map Task built; any other key Task adds
        // stays in the output.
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
