/*
 * Records one timed database operation: the table, an operation code from 0 to 3, and the start
 * and end times held by PerformanceData. It adds these two fields to the inherited IData and
 * supplies the header and detail text for CSV output. In that text and in toString, the code is
 * shown as its name through operationStrings. DBResult uses the same codes to total times per
 * operation.
 */
package com.wm.app.prt.performance;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.Collection;
import java.util.Date;

public class DBPerformanceData extends PerformanceData
{
    /**
     * These codes index operationStrings, so they must keep the values 0 to 3 in this order.
     */
    public static final int INSERT_OPERATION = 0;
    public static final int UPDATE_OPERATION = 1;
    public static final int SELECT_OPERATION = 2;
    public static final int DELETE_OPERATION = 3;
    
    private static String[] operationStrings = { "Insert", "Update", "Select", "Delete" };
    
    private String table;
    private int operation;
    
    public DBPerformanceData()
    {
        super();
    }
    
    public DBPerformanceData(String table, int operation, Date startTime, Date endTime)
    {
        super(startTime, endTime);
        this.table = table;
        this.operation = operation;
    }
    
    public String getTable()
    {
        return table;
    }
    
    public void setTable(String table)
    {
        this.table = table;
    }
    
    public int getOperation()
    {
        return operation;
    }
    
    public void setOperation(int operation)
    {
        this.operation = operation;
    }
    
    public IData getIData()
    {
        // Adds to the parent's IData instead of building a new one, so both sets of keys share one
        // document. The operation goes in as a boxed Integer, which setIData casts back.
        IData returnData = super.getIData();
        IDataCursor returnDataCur = returnData.getCursor();
        
        IDataUtil.put(returnDataCur, "table", this.table);
        IDataUtil.put(returnDataCur, "operation", this.operation);
        returnDataCur.destroy();
        
        return returnData;
    }

    public void setIData(IData data)
    {
        // The parent reads its own keys first. Then a fresh cursor reads table and operation, and
        // absent keys keep their current values.
        super.setIData(data);
        IDataCursor dataCursor = data.getCursor();

        if (dataCursor.first("table"))
            table = (String)dataCursor.getValue();
        if (dataCursor.first("operation"))
            operation = ((Integer)dataCursor.getValue()).intValue();
        
        dataCursor.destroy();
    }
    
    protected String getHeader()
    {
        return "Table,Operation,StartTime,EndTime";
    }
    
    protected String getDetail()
    {
        // operation must be between 0 and 3, or the array lookup throws
        // ArrayIndexOutOfBoundsException. For example, operation 2 prints "Select".
        return table + "," + operationStrings[operation] + "," + getStartTimeString() + "," + getEndTimeString();
    }
    
    public String toString()
    {
        return "table: " + this.table + " operation: " + operationStrings[operation] + " startTime: " + getStartTimeString() + " endTime: " + getEndTimeString();
    }
    
    public static DBPerformanceData[] toArray(Collection collection)
    {
        // The array is sized to the collection and filled by Collection.toArray, so every element
        // must be a DBPerformanceData, or ArrayStoreException is thrown.
        DBPerformanceData[] returnArray = new DBPerformanceData[collection.size()];
        collection.toArray(returnArray);
        
        return returnArray;
    }
}
