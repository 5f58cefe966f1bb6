/*
 * Holds the settings of an intermediate throw message step: a document name and type, a JMS
 * destination and connection alias, an EDA event name, and a flag that says whether EDA is used.
 * getIData takes the IData built by the parent class and adds these six values under fixed keys.
 * setIData lets the parent restore its own state, then reads the same keys back, so key names must
 * match in both methods. Any key missing from the input leaves that field at its current value.
 */
package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class IntermediateThrowMessageEvent extends IntermediateThrowEvent implements IMessageThrow {
    private String docName;
    private String docType;
    private String jmsDestination;
    private String jmsConnectionAlias;
    private String edaEventName;
	/**
	 * Defaults to false, so a new step restored from IData without a "usesEDA" key stays non-EDA.
	 */
	private boolean usesEDA = false;

 @Override
    public String getStepType() {
        return "Intermediate Throw Message Event";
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

    /**
     * @return the edaEventName
     */
    public String getEdaEventName() {
        return edaEventName;
    }

    /**
     * @param edaEventName the edaEventName to set
     */
    public void setEdaEventName(String edaEventName) {
        this.edaEventName = edaEventName;
    }

    @Override
    public IData getIData() {
        IData data = super.getIData();
        IDataCursor dataCur = data.getCursor();

        IDataUtil.put(dataCur, "docName", getDocName());
        IDataUtil.put(dataCur, "docType", getDocType());
        IDataUtil.put(dataCur, "jmsDestination", getJmsDestination());
        IDataUtil.put(dataCur, "jmsConnectionAlias", getJmsConnectionAlias());
        IDataUtil.put(dataCur, "edaEventName", getEdaEventName());

        // The flag is autoboxed to a Boolean, the type setIData casts it back to; a string stored
        // under this key would fail that cast.
        IDataUtil.put(dataCur, "usesEDA", usesEDA());
        // Only the cursor is released; the returned IData still holds the parent's keys plus the
        // ones added here.
        dataCur.destroy();
        return data;
    }

    @Override
    public void setIData(IData data) {
        // The parent restores inherited fields first, then this class reads its own keys from the
        // same IData.
        super.setIData(data);
        IDataCursor dataCur = data.getCursor();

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

        if (dataCur.first("edaEventName")) {
            setEdaEventName((String) dataCur.getValue());
        }

        if (dataCur.first("usesEDA")) {
            // The value must be a Boolean; if the key is present with a null value, unboxing it
            // for setUsesEDA throws NullPointerException.
            setUsesEDA((Boolean) dataCur.getValue());
        }

        dataCur.destroy();
    }

    /**
     * Is this step using EDA
     * @return usesEDA
     */
    @Override
    public boolean usesEDA() {
        return usesEDA;
    }

    /**
     * Define if this step supports EDA
     * @param eda
     */
    @Override
    public void setUsesEDA(boolean eda) {
        usesEDA = eda;
    }
}
