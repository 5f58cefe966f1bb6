package com.wm.app.prt.model;

/**
 * Abstract event subtype grouping catch events; adds no fields or behavior.
 */
public abstract class CatchEvent extends Event
{
}
