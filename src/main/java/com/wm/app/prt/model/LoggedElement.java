/*
 * Base model for one element recorded in a logged document: a name, an alias and a collection
 * flag. It is IDataCodable, so it can be written to and rebuilt from IData. Subclasses call
 * getIData and setIData through super, then add their own keys to the same map.
 */
package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

/**
 * Model representation of an element in a logged document.
 */
public class LoggedElement implements IDataCodable {
    private String name;
    private String alias;
    private boolean collection;

    public LoggedElement() {
        super();
    }

    public LoggedElement(String name, String alias, boolean collection) {
        this.name = name;
        this.alias = alias;
        this.collection = collection;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public boolean isCollection() {
        return collection;
    }

    public void setCollection(boolean collection) {
        this.collection = collection;
    }

    public IData getIData() {
        // The collection flag is written as the string "true" or "false", not as a Boolean;
        // setIData parses it back, so both sides must keep the string form.
        return IDataFactory.create(new Object[][] { { "name", name }, { "alias", alias },
                { "collection", collection ? "true" : "false" } });
    }

    public void setIData(IData data) {
        IDataCursor dataCur = data.getCursor();

        if (dataCur.first("name")) {
            name = (String) dataCur.getValue();
        }

        if (dataCur.first("alias")) {
            alias = (String) dataCur.getValue();
        }

        if (dataCur.first("collection")) {
            // parseBoolean returns true only for "true" in any letter case; null or any other
            // string gives false.
            collection = Boolean.parseBoolean((String) dataCur.getValue());
        }

        dataCur.destroy();

        // if no alias assign the name as the alias
        if (alias == null) {
            // This runs after every key is read, so it also covers an alias that was null before
            // the call with no "alias" key present. For example, {"name": "orderId"} yields alias
            // "orderId"; if name is null too, alias stays null.
            alias = name;
        }
    }
}
