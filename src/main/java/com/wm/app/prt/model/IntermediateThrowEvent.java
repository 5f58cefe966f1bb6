package com.wm.app.prt.model;

/**
 * Abstract throw event subtype for intermediate events; declares no members.
 */
public abstract class IntermediateThrowEvent extends ThrowEvent
{
}
