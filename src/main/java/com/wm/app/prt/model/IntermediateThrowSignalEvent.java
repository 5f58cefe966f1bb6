/*
 * Holds a signal throw step's document name and type, JMS destination and connection alias. It
 * copies them to and from IData on top of the parent's keys, reading each key only if present. It
 * implements the same interface as the message event but keeps EDA switched off: usesEDA always
 * returns false, getEdaEventName always returns null, and both EDA setters discard their argument.
 * As a result, the IData it writes carries no "usesEDA" or "edaEventName" keys, and setIData
 * ignores those keys if they appear.
 */
package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class IntermediateThrowSignalEvent extends IntermediateThrowEvent implements IMessageThrow {
    private String docName;
    private String docType;
    private String jmsDestination;
    private String jmsConnectionAlias;

    @Override
    public String getStepType() {
        return "Intermediate Throw Signal Event";
    }

    public String getDocName() {
        return docName;
    }

    public void setDocName(String docName) {
        this.docName = docName;
    }

    public String getDocType() {
        return docType;
    }

    public void setDocType(String docType) {
        this.docType = docType;
    }

    public String getJmsDestination() {
        return jmsDestination;
    }

    public void setJmsDestination(String jmsDestination) {
        this.jmsDestination = jmsDestination;
    }

    public String getJmsConnectionAlias() {
        return jmsConnectionAlias;
    }

    public void setJmsConnectionAlias(String jmsConnectionAlias) {
        this.jmsConnectionAlias = jmsConnectionAlias;
    }

    @Override
    public IData getIData() {
        IData data = super.getIData();
        IDataCursor dataCur = data.getCursor();

        IDataUtil.put(dataCur, "docName", getDocName());
        IDataUtil.put(dataCur, "docType", getDocType());
        IDataUtil.put(dataCur, "jmsDestination", getJmsDestination());
        IDataUtil.put(dataCur, "jmsConnectionAlias", getJmsConnectionAlias());

        // Unlike the message event, no EDA keys are added here.
        dataCur.destroy();
        return data;
    }

    @Override
    public void setIData(IData data) {
        // Inherited fields are restored before this class's four keys are read.
        super.setIData(data);
        IDataCursor dataCur = data.getCursor();

        // Each key is optional; a missing key keeps the field's existing value.
        if (dataCur.first("docName")) {
            setDocName((String) dataCur.getValue());
        }

        if (dataCur.first("docType")) {
            setDocType((String) dataCur.getValue());
        }

        if (dataCur.first("jmsDestination")) {
            setJmsDestination((String) dataCur.getValue());
        }

        if (dataCur.first("jmsConnectionAlias")) {
            setJmsConnectionAlias((String) dataCur.getValue());
        }

        dataCur.destroy();
    }

    /**
     * Is this step using EDA; signal events never do.
     */
    @Override
    public boolean usesEDA() {
        return false;
    }

    /**
     * Define if this step supports EDA; ignored for signal events.
     * @param eda
     */
    @Override
    public void setUsesEDA(boolean eda) {
    }

    @Override
    public String getEdaEventName() {
        // Always null, because setEdaEventName stores nothing.
        return null;
    }

    @Override
    public void setEdaEventName(String edaEventName) {
    }
}
