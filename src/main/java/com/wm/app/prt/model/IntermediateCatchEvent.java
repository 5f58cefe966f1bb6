package com.wm.app.prt.model;

/**
 * Abstract catch event subtype for intermediate events; declares no members.
 */
public abstract class IntermediateCatchEvent extends CatchEvent
{
}
