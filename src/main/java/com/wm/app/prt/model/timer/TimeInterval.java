/*
 * Describes a timeout in one of three forms, chosen by the constructor used: a number of type long
 * (staticTimeout), a string (dynamicTimeout), or a business-calendar form made of two calendar
 * aliases plus either a static value or day, hour and minute parts. Every field except
 * staticTimeout is a plain string. getIData and setIData convert the whole set to and from IData,
 * and they write staticTimeout as its decimal string so that it comes back through Long.parseLong.
 * TimeCycle and TimeDuration reuse this class without change.
 */
package com.wm.app.prt.model.timer;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.StringUtils;
import com.wm.util.coder.IDataCodable;

public class TimeInterval implements IDataCodable
{
	/**
	 * Stays 0 unless the long constructor or the setter sets it, and getIData still writes it out
	 * as "0".
	 */
	private long staticTimeout = 0;
	private String dynamicTimeout = null;
	
	/**
	 * These six fields are set only by the six-argument constructor or by the setters, and null
	 * means unset. hasBusinessTimeout looks at the four timeout parts but not at the two aliases.
	 */
	private String staticBusinessCalendarAlias = null;
	private String dynamicBusinessCalendarAlias = null;
	private String staticBusinessTimeout = null;
	private String dynamicBusinessTimeoutDays = null;
	private String dynamicBusinessTimeoutHours = null;
	private String dynamicBusinessTimeoutMinutes = null;
	
	public TimeInterval() {}
	
	/**
	 * Leaves every string field null, so hasBusinessTimeout returns false for an instance built
	 * this way.
	 */
	public TimeInterval(long staticTimeout)
	{
		this.staticTimeout = staticTimeout;
	}
	
	public TimeInterval(String dynamicTimeout)
	{
		this.dynamicTimeout = dynamicTimeout;
	}
	
	public TimeInterval(
		String staticBusinessCalendarAlias, String dynamicBusinessCalendarAlias,
		String staticBusinessTimeout, String dynamicBusinessTimeoutDays, String dynamicBusinessTimeoutHours, String dynamicBusinessTimeoutMinutes)
	{
		this.staticBusinessCalendarAlias = staticBusinessCalendarAlias;
		this.dynamicBusinessCalendarAlias = dynamicBusinessCalendarAlias;
		this.staticBusinessTimeout = staticBusinessTimeout;
		this.dynamicBusinessTimeoutDays = dynamicBusinessTimeoutDays;
		this.dynamicBusinessTimeoutHours = dynamicBusinessTimeoutHours;
		this.dynamicBusinessTimeoutMinutes = dynamicBusinessTimeoutMinutes;
	}
	
	public long getStaticTimeout()
	{
		return staticTimeout;
	}
	
	public void setStaticTimeout(long staticTimeout)
	{
		this.staticTimeout = staticTimeout;
	}
	
	public String getDynamicTimeout()
	{
		return dynamicTimeout;
	}
	
	public void setDynamicTimeout(String dynamicTimeout)
	{
		this.dynamicTimeout = dynamicTimeout;
	}
	
	public String getStaticBusinessCalendarAlias()
	{
		return staticBusinessCalendarAlias;
	}
	
	public void setStaticBusinessCalendarAlias(String staticBusinessCalendarAlias)
	{
		this.staticBusinessCalendarAlias = staticBusinessCalendarAlias;
	}
	
	public String getDynamicBusinessCalendarAlias()
	{
		return dynamicBusinessCalendarAlias;
	}
	
	public void setDynamicBusinessCalendarAlias(String dynamicBusinessCalendarAlias)
	{
		this.dynamicBusinessCalendarAlias = dynamicBusinessCalendarAlias;
	}
	
	public String getStaticBusinessTimeout()
	{
		return staticBusinessTimeout;
	}
	
	public void setStaticBusinessTimeout(String staticBusinessTimeout)
	{
		this.staticBusinessTimeout = staticBusinessTimeout;
	}
	
	public String getDynamicBusinessTimeoutDays()
	{
		return dynamicBusinessTimeoutDays;
	}
	
	public void setDynamicBusinessTimeoutDays(String dynamicBusinessTimeoutDays)
	{
		this.dynamicBusinessTimeoutDays = dynamicBusinessTimeoutDays;
	}
	
	public String getDynamicBusinessTimeoutHours()
	{
		return dynamicBusinessTimeoutHours;
	}
	
	public void setDynamicBusinessTimeoutHours(String dynamicBusinessTimeoutHours)
	{
		this.dynamicBusinessTimeoutHours = dynamicBusinessTimeoutHours;
	}
	
	public String getDynamicBusinessTimeoutMinutes()
	{
		return dynamicBusinessTimeoutMinutes;
	}
	
	public void setDynamicBusinessTimeoutMinutes(String dynamicBusinessTimeoutMinutes)
	{
		this.dynamicBusinessTimeoutMinutes = dynamicBusinessTimeoutMinutes;
	}
	
	/**
	 * Returns true when at least one of the four timeout parts is non-null and non-empty. For
	 * example, setting only dynamicBusinessTimeoutHours to "4" gives true, while "" in all four
	 * parts, or only an alias set, gives false.
	 */
	public boolean hasBusinessTimeout()
	{
		if (
			StringUtils.neitherNullNorEmpty(getStaticBusinessTimeout())
			|| StringUtils.neitherNullNorEmpty(getDynamicBusinessTimeoutDays())
			|| StringUtils.neitherNullNorEmpty(getDynamicBusinessTimeoutHours())
			|| StringUtils.neitherNullNorEmpty(getDynamicBusinessTimeoutMinutes())
		)
			return true;
		else
			return false;
	}
	
	/**
	 * Writes all eight keys, nulls included. staticTimeout goes out as a String (30000 becomes
	 * "30000") because setIData reads it back as a String.
	 */
	public IData getIData()
	{
		return IDataFactory.create( new Object[][] {
			{ "staticTimeout", Long.toString(getStaticTimeout()) },
			{ "dynamicTimeout", getDynamicTimeout() },
			{ "staticBusinessCalendarAlias", getStaticBusinessCalendarAlias() },
			{ "dynamicBusinessCalendarAlias", getDynamicBusinessCalendarAlias() },
			{ "staticBusinessTimeout", getStaticBusinessTimeout() },
			{ "dynamicBusinessTimeoutDays", getDynamicBusinessTimeoutDays() },
			{ "dynamicBusinessTimeoutHours", getDynamicBusinessTimeoutHours() },
			{ "dynamicBusinessTimeoutMinutes", getDynamicBusinessTimeoutMinutes() }
		});
	}
	
	public void setIData(IData data)
	{
		IDataCursor dataCur = data.getCursor();
		
		// The value must be a String holding a decimal long. Long.parseLong throws
		// NumberFormatException otherwise, and the cast fails for a boxed Long. Output from
		// getIData always meets both rules.
		if( dataCur.first("staticTimeout") )
			setStaticTimeout( Long.parseLong((String)dataCur.getValue()) );
		// Each key is looked up from the start with first(), so the order of keys in the IData
		// does not matter. Absent keys keep the field's current value.
		if( dataCur.first("dynamicTimeout") )
			setDynamicTimeout( (String)dataCur.getValue() );
		
		if( dataCur.first("staticBusinessCalendarAlias") )
			setStaticBusinessCalendarAlias( (String)dataCur.getValue() );
		if( dataCur.first("dynamicBusinessCalendarAlias") )
			setDynamicBusinessCalendarAlias( (String)dataCur.getValue() );
		if( dataCur.first("staticBusinessTimeout") )
			setStaticBusinessTimeout( (String)dataCur.getValue() );
		if( dataCur.first("dynamicBusinessTimeoutDays") )
			setDynamicBusinessTimeoutDays( (String)dataCur.getValue() );
		if( dataCur.first("dynamicBusinessTimeoutHours") )
			setDynamicBusinessTimeoutHours( (String)dataCur.getValue() );
		if( dataCur.first("dynamicBusinessTimeoutMinutes") )
			setDynamicBusinessTimeoutMinutes( (String)dataCur.getValue() );
		
		dataCur.destroy();
	}
}
