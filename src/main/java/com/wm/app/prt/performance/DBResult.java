/*
 * Accumulates the total time per operation kind for one table. It starts with the measurement
 * passed to the constructor, and further measurements are added through addTime.
 */
package com.wm.app.prt.performance;

public final class DBResult
{
    private final String table;
    private long insertTime = 0;
    private long updateTime = 0;
    private long selectTime = 0;
    private long deleteTime = 0;
    
    public DBResult(String table, int operation, long time)
    {
        this.table = table;
        addTime(operation, time);
    }
    
    public String getTable()
    {
        return table;
    }
    
    public long getInsertTime()
    {
        return insertTime;
    }
    
    public long getUpdateTime()
    {
        return updateTime;
    }
    
    public long getSelectTime()
    {
        return selectTime;
    }
    
    public long getDeleteTime()
    {
        return deleteTime;
    }

    /**
     * Adds the time to the total selected by the DBPerformanceData code. For example, addTime(1,
     * 40) followed by addTime(1, 25) leaves updateTime at 65. A code outside 0 to 3 matches no
     * case and is ignored.
     */
    public void addTime(int operation, long time)
    {
        switch(operation)
        {
            case DBPerformanceData.INSERT_OPERATION:
                insertTime += time;
                break;
            case DBPerformanceData.UPDATE_OPERATION:
                updateTime += time;
                break;
            case DBPerformanceData.SELECT_OPERATION:
                selectTime += time;
                break;
            case DBPerformanceData.DELETE_OPERATION:
                deleteTime += time;
                break;
        }
    }
}
