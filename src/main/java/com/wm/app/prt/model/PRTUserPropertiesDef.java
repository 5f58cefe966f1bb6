/*
 * Pairs a structure name with an IData of contents and encodes both into a two-key IData document;
 * toString shows that encoding.
 */
package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

public class PRTUserPropertiesDef implements IDataCodable
{
  
  private String structure;

  private IData contents;

  // mutators 

  public void setStructure(String struct)
  {
    structure = struct;
  }

  public void setContents(IData documentContents)
  {
    contents = documentContents;
  }

  // accessors
  
  public String getStructure()
  {
    return structure;
  }
  
  public IData getContents()
  {
    return contents;
  }

  // utility

  public String toString()
  {
    return getIData().toString();
  }

  // IDataCodable
  
  public IData getIData()
  {
    IData document = IDataFactory.create();
    IDataCursor idc = document.getCursor();
    
    idc.insertAfter("structure", structure);
    // contents is stored as a nested IData value, and setIData casts it back to IData, so any
    // other type there throws ClassCastException.
    idc.insertAfter("contents", contents);

    idc.destroy();
    
    return document;
  }

  public void setIData(IData document)
  {
    IDataCursor idc = document.getCursor();
    
    // A missing key keeps the field's current value.
    if ( idc.first("structure") )
      structure = (String) idc.getValue();

    if ( idc.first("contents") )
      contents = (IData) idc.getValue();

    idc.destroy();
  }
}
