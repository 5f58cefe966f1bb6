package com.wm.app.prt.model;

/**
 * Abstract BaseStep subtype shared by all event classes; declares no members.
 */
public abstract class Event extends BaseStep
{
}
