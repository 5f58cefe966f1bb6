/*
 * Abstract activity with no members beyond those of Activity.
 */
package com.wm.app.prt.model;

public abstract class Task extends Activity {
}
