/*
 * Abstract base for step inputs, each encoded to and from IData.
 */
package com.wm.app.prt.model;

import com.wm.util.coder.IDataCodable;

public abstract class PRTStepInputDef implements IDataCodable
{
}
