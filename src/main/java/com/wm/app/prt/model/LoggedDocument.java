/*
 * Describes a logged document as a LoggedElement with a document type, an event type id in three
 * parts (prefix, namespace, local name) and a list of child elements. The children may themselves
 * be LoggedField or LoggedDocument objects, so documents can nest. getIData adds these values to
 * the parent's name, alias and collection keys and stores the child list as a LoggedElement array.
 * setIData reads that array back into a new ArrayList. Both constructors keep the caller's list
 * itself rather than a copy, and getFields returns that same list.
 */
package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Model representation of a logged document and its fields.
 */
public final class LoggedDocument extends LoggedElement {

    private String docType;
    private String eventTypeIdPrefix;
    private String eventTypeIdNamespace;
    private String eventTypeIdLocal;
    /**
     * Null until a list is supplied; a null list is left out of the IData entirely.
     */
    private List<LoggedElement> fields;

    public LoggedDocument() {
        super();
    }

    public LoggedDocument(String name, String alias, boolean collection, String docType, String eventTypeIdNamespace,
            String eventTypeIdLocal, List<LoggedElement> fields) {
        super(name, alias, collection);
        this.docType = docType;
        // This constructor leaves the prefix null; use the eight-argument form to set one.
        eventTypeIdPrefix = null;
        this.eventTypeIdNamespace = eventTypeIdNamespace;
        this.eventTypeIdLocal = eventTypeIdLocal;
        this.fields = fields;
    }

    public LoggedDocument(String name, String alias, boolean collection, String docType, String eventTypeIdPrefix,
            String eventTypeIdNamespace, String eventTypeIdLocal, List<LoggedElement> fields) {
        super(name, alias, collection);
        this.docType = docType;
        this.eventTypeIdPrefix = eventTypeIdPrefix;
        this.eventTypeIdNamespace = eventTypeIdNamespace;
        this.eventTypeIdLocal = eventTypeIdLocal;
        this.fields = fields;
    }

    public String getDocType() {
        return docType;
    }

    public void setDocType(String docType) {
        this.docType = docType;
    }

    public String getEventTypeIdPrefix() {
        return eventTypeIdPrefix;
    }

    public void setEventTypeIdPrefix(String eventTypeIdPrefix) {
        this.eventTypeIdPrefix = eventTypeIdPrefix;
    }

    public String getEventTypeIdNamespace() {
        return eventTypeIdNamespace;
    }

    public void setEventTypeIdNamespace(String eventTypeIdNamespace) {
        this.eventTypeIdNamespace = eventTypeIdNamespace;
    }

    public String getEventTypeIdLocal() {
        return eventTypeIdLocal;
    }

    public void setEventTypeIdLocal(String eventTypeIdLocal) {
        this.eventTypeIdLocal = eventTypeIdLocal;
    }

    public List<LoggedElement> getFields() {
        return fields;
    }

    public void setFields(List<LoggedElement> fields) {
        this.fields = fields;
    }

    @Override
    public IData getIData() {
        IData data = super.getIData();
        IDataCursor dataCur = data.getCursor();

        IDataUtil.put(dataCur, "docType", docType);
        IDataUtil.put(dataCur, "eventTypeIdPrefix", eventTypeIdPrefix);
        IDataUtil.put(dataCur, "eventTypeIdNamespace", eventTypeIdNamespace);
        IDataUtil.put(dataCur, "eventTypeIdLocal", eventTypeIdLocal);

        if (fields != null) {
            // Because the array is sized to the list, toArray fills and returns this array instead
            // of allocating another.
            LoggedElement[] dataArray = new LoggedElement[fields.size()];
            IDataUtil.put(dataCur, "fields", fields.toArray(dataArray));
        }

        dataCur.destroy();
        return data;
    }

    @Override
    public void setIData(IData data) {
        // The parent reads name, alias and collection, and defaults alias to name, before the
        // document keys below are read.
        super.setIData(data);
        IDataCursor dataCur = data.getCursor();

        if (dataCur.first("docType")) {
            docType = (String) dataCur.getValue();
        }

        if (dataCur.first("eventTypeIdPrefix")) {
            eventTypeIdPrefix = (String) dataCur.getValue();
        }

        if (dataCur.first("eventTypeIdNamespace")) {
            eventTypeIdNamespace = (String) dataCur.getValue();
        }

        if (dataCur.first("eventTypeIdLocal")) {
            eventTypeIdLocal = (String) dataCur.getValue();
        }

        if (dataCur.first("fields")) {
            // The value is cast to Object[], so any object array is accepted; every element must
            // still be a LoggedElement, or the cast inside the loop throws ClassCastException.
            Object[] fieldsArray = (Object[]) dataCur.getValue();
            // A present "fields" key always replaces the list, even when its value is null:
            // {"fields": null} yields an empty list, not null. An absent key keeps the old list.
            fields = new ArrayList<>();

            if (fieldsArray != null) {
                for (int i = 0; i < fieldsArray.length; i++) {
                    LoggedElement loggedElement = (LoggedElement) fieldsArray[i];
                    fields.add(loggedElement);
                }
            }
        }

        dataCur.destroy();
    }
}
