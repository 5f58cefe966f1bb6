/*
 * A BaseStep that only adds id prefix and suffix constants; some subclasses strip a prefix's
 * length from their step id to find a linked step.
 */
package com.wm.app.prt.model;

public class PRTStepDef extends BaseStep
{

  public final static String CONTAINER_END_STR = "_End";

  public final static String CONTAINER_START_STR = "_Start";

  public final static String PRESUB_STR = "PRESUB_";

  public final static String PRETDE_STR = "PRETDE_";

  public final static String POSTTDE_STR = "POSTTDE_";

  public final static String PREWF_STR = "PREWF_";

  public final static String POSTWF_STR = "POSTWF_";

}
