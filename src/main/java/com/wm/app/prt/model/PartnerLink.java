/*
 * Holds a link name with its own and its partner's port types and a message signature, and encodes
 * the name and both port types as IData.
 */
package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataCodable;

public class PartnerLink implements IDataCodable
{

    public String name;
    public String myPortType;
    public String partnerPortType;
    public String messageSignature;

    // IDataCodable

    public IData getIData()
    {
        IData document = IDataFactory.create();
        IDataCursor idc = document.getCursor();
        
        IDataUtil.put(idc, "name", name);
        IDataUtil.put(idc, "myPortType", myPortType);
        IDataUtil.put(idc, "partnerPortType", partnerPortType);
        idc.destroy();
        return document;
      }

    public void setIData(IData document)
    {
        IDataCursor idc = document.getCursor();

        // getString returns null for a missing key, so each absent entry clears the matching
        // field.
        name = IDataUtil.getString(idc, "name");
		myPortType = IDataUtil.getString(idc, "myPortType");
		partnerPortType = IDataUtil.getString(idc, "partnerPortType");
        idc.destroy();
    }
}
