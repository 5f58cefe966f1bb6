/*
 * Holds a named alias with a message type, part, query and int type, and encodes all five as
 * string values in IData.
 */
package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataCodable;

public class PropertyAlias implements IDataCodable
{

    public String name;
    public String messageType;
    public String part;
    public String query;
    public int type;
    
      // IDataCodable

    public IData getIData()
    {
        return IDataFactory.create(new Object[][] { 
            { "name", name }, 
            { "messageType", messageType },
            { "part", part },
            { "query", query },
            { "type", Integer.toString(type) }  
      });
      }

    public void setIData(IData document)
    {
        IDataCursor idc = document.getCursor();
        name = IDataUtil.getString(idc, "name");
        messageType = IDataUtil.getString(idc, "messageType");
        part = IDataUtil.getString(idc, "part");
        query = IDataUtil.getString(idc, "query");
        // type is written as a decimal string, so 3 becomes "3"; a missing or non-numeric value
        // makes Integer.parseInt throw NumberFormatException.
        type = Integer.parseInt(IDataUtil.getString( idc, "type" ) );
        idc.destroy();
    }

}
