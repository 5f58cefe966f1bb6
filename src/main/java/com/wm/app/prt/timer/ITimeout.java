/*
 * Callback contract for a timer: pop runs when it fires.
 */
package com.wm.app.prt.timer;

public interface ITimeout 
{
  public void pop();
}
