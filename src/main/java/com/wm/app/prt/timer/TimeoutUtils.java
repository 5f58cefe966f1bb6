/*
 * Computes absolute expiration dates for join, process, step and boundary-timer timeouts,
 * returning null when no timeout is configured. Each compute method tries its sources in a fixed
 * order: a positive static millisecond offset, then a pipeline variable holding milliseconds, then
 * a business-calendar timeout written as "days:hours:minutes". The business path splits that
 * string, fills any zero part from its own pipeline variable, and picks a calendar alias from a
 * static value, then a pipeline path, then a default. It then adds workdays, workhours and
 * workminutes through the calendar evaluator. handleLogTransition only forwards a transition to
 * audit logging.
 */
package com.wm.app.prt.timer;

import com.webmethods.sc.calendar.CalendarSystemFactory;
import com.webmethods.sc.calendar.ICalendarEvaluator;
import com.webmethods.sc.calendar.ICalendarSystem;
import com.webmethods.sc.calendar.IWorkdayCalendar;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.BoundaryTimerEvent;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.model.PRTTransitionOutputDef;
import com.wm.app.prt.model.timer.TimeDate;
import com.wm.app.prt.model.timer.TimeInterval;
import com.wm.app.prt.model.timer.TimerEventDefinition;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.resources.logging.JL;
import com.wm.app.prt.util.PRTExpressionEval;
import com.wm.app.prt.util.ServiceUtils;
import com.wm.data.IData;
import com.wm.util.ArrayUtils;
import com.wm.util.StringUtils;

import java.util.Date;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * For timeout evaluation
 */
public final class TimeoutUtils
{

  /**
   * Holds only static methods, so no instance is ever created.
   */
  private TimeoutUtils()
  {
  }

  /**
   * Might return null (timeout not set)
   */
  public static Date computeJoinExpiration(IData pipe, BaseStep step) throws ProcessException
  {
    // A static value of zero or less means "not set" and falls through to the pipeline variable,
    // then to the business timeout.
    long joinTimeoutMs = step.getTimeoutMs();
    String joinTimeoutPipelineVariable = step.getJoinTimeoutPipelineVariable();

    if (joinTimeoutMs > 0)
      return new Date(System.currentTimeMillis() + joinTimeoutMs);

    else if (StringUtils.neitherNullNorEmpty(joinTimeoutPipelineVariable))
    {
      // The offset is read from the pipe at call time and added to the current time, so a value of
      // 60000 expires one minute from now.
      long dynamicOffset = ServiceUtils.getNumberFromPipeline(pipe, joinTimeoutPipelineVariable);
      return new Date(System.currentTimeMillis() + dynamicOffset);
    }
    else if (step.hasJoinBusinessTimeout())
    {
      // The alias is taken from the step first, then from the step's alias pipeline variable, then
      // from the fragment's default. The three per-part variables supply days, hours or minutes
      // only where the static string has zero.
      return evaluateBusinessCalendarTimeout(step.getBusinessCalendarAlias(), step.getBusinessCalendarAliasPipelineVariable(), step.getFrag()
          .getBusinessCalendarAlias(), step.getJoinTimeoutBusiness(), pipe, step.getJoinTimeoutBusinessDaysPipelineVariable(), step
          .getJoinTimeoutBusinessHoursPipelineVariable(), step.getJoinTimeoutBusinessMinutesPipelineVariable());
    }
    else
      return null;
  }

  /**
   * Uses only the fragment definition, with no pipeline. Its business timeout therefore has no
   * dynamic parts, and its calendar is the fragment's default alias or, if that is null, the
   * calendar system's default.
   */
  public static Date computeProcessExpiration(PRTFragmentDef frag) throws ProcessException
  {
    long processTimeoutMs = frag.getProcessTimeoutMs();
    String processTimeoutBusiness = frag.getProcessTimeoutBusiness();

    if (processTimeoutMs > 0)
    {
      return new Date(System.currentTimeMillis() + processTimeoutMs);
    }
    else if (StringUtils.neitherNullNorEmpty(processTimeoutBusiness))
    {
      return evaluateBusinessCalendarTimeout(null, null, frag.getBusinessCalendarAlias(), processTimeoutBusiness, null, null, null, null);
    }
    else
      return null;
  }

  /**
   * Might return null (timeout not set)
   */
  public static Date computeStepExpiration(IData pipe, BaseStep step) throws ProcessException
  {
    long stepTimeoutMs = step.getStepTimeoutMs();
    String stepTimeoutPipelineVariable = step.getStepTimeoutPipelineVariable();
    String stepTimeoutBusiness = step.getStepTimeoutBusiness();

    if (stepTimeoutMs > 0)
      return new Date(System.currentTimeMillis() + stepTimeoutMs);

    else if (StringUtils.neitherNullNorEmpty(stepTimeoutPipelineVariable))
    {
      long dynamicOffset = ServiceUtils.getNumberFromPipeline(pipe, stepTimeoutPipelineVariable);
      return new Date(System.currentTimeMillis() + dynamicOffset);
    }

    else if (StringUtils.neitherNullNorEmpty(stepTimeoutBusiness))
    {
      // A step business timeout passes no per-part variables, so its days, hours and minutes come
      // only from the static string.
      return evaluateBusinessCalendarTimeout(step.getBusinessCalendarAlias(), step.getBusinessCalendarAliasPipelineVariable(), step.getFrag()
          .getBusinessCalendarAlias(), stepTimeoutBusiness, pipe, null, null, null);
    }
    else
      return null;
  }

  /**
   * Might return null (timeout not set)
   */
  public static Date computeStepExpiration(IData pipe, BoundaryTimerEvent timerEvent) throws ProcessException
  {
    // A timer event without a definition has no timeout.
    TimerEventDefinition timerDef = timerEvent.getTimerEventDef();
    if (timerDef == null)
      return null;
    // a cycle's first expiry is one interval away, as a duration's; a date is the expiry itself
    TimeInterval timeDuration = timerDef.getTimeDuration() != null ? timerDef.getTimeDuration() : timerDef.getTimeCycle();
    // With neither a duration nor a cycle, the expiry is a fixed date taken from the pipeline
    // rather than an offset from now.
    if (timeDuration == null)
      return computeDate(pipe, timerDef.getTimeDate());

    long staticTimeout = timeDuration.getStaticTimeout();
    String dynamicTimeout = timeDuration.getDynamicTimeout();

    if (staticTimeout > 0)
      return new Date(System.currentTimeMillis() + staticTimeout);

    else if (StringUtils.neitherNullNorEmpty(dynamicTimeout))
    {
      long dynamicOffset = ServiceUtils.getNumberFromPipeline(pipe, dynamicTimeout);
      return new Date(System.currentTimeMillis() + dynamicOffset);
    }

    else if (timeDuration.hasBusinessTimeout())
    {
      // Calendar precedence is the duration's static alias, then its dynamic alias path, then the
      // owning fragment's alias.
      return evaluateBusinessCalendarTimeout(timeDuration.getStaticBusinessCalendarAlias(), timeDuration.getDynamicBusinessCalendarAlias(),
          timerEvent.getFrag().getBusinessCalendarAlias(), timeDuration.getStaticBusinessTimeout(), pipe,
          timeDuration.getDynamicBusinessTimeoutDays(), timeDuration.getDynamicBusinessTimeoutHours(), timeDuration.getDynamicBusinessTimeoutMinutes());
    }
    else
      return null;
  }

  /**
   * The date a TimeDate's pipeline variable holds (a Date, or milliseconds since 1970); null
   * without a TimeDate or variable.
   */
  private static Date computeDate(IData pipe, TimeDate timeDate) throws ProcessException
  {
    // Only a TimeDate with a non-empty dynamic path can yield a date.
    if (timeDate == null || !StringUtils.neitherNullNorEmpty(timeDate.getDynamicTimeout()))
      return null;
    // A value that is not a Date is read again as a number and treated as milliseconds since 1970.
    Object date = pipe == null ? null : PRTExpressionEval.getFieldUsingPath(pipe, timeDate.getDynamicTimeout());
    return date instanceof Date ? (Date) date : new Date(ServiceUtils.getNumberFromPipeline(pipe, timeDate.getDynamicTimeout()));
  }

  public static void handleLogTransition(ModelIdentifier modelIdentifier, String pid, QualityOfService qos, int stepIter, String logsid,
      PRTTransitionOutputDef transOutputDef)
  {
    // The target of the transition is turned into its logging step id before being passed to the
    // audit log together with the source log id.
    String logto = BaseStep.getLogSid(transOutputDef.targetStepId);
    AuditLogging.logTransition(qos, modelIdentifier, pid, logsid, logto, stepIter);

  }

  private static Date evaluateBusinessCalendarTimeout(String staticBusinessCalendarAlias, String dynamicBusinessCalendarAlias,
      String defaultBusinessCalendarAlias, String businessTimeout, IData pipe, String businessTimeoutDaysPV, String businessTimeoutHoursPV,
      String businessTimeoutMinutesPV) throws ProcessException
  {
    // Taken before parsing, so every business addition is measured from this moment.
    Date currentDate = new Date();
    int days = 0, hours = 0, minutes = 0;
    String daysStr = null, hoursStr = null, minutesStr = null;
    // Exactly three ':'-separated parts are required, so "1:2:30" is accepted and "1:2" is
    // rejected. StringTokenizer skips empty tokens, so "1::2" yields two tokens and is also
    // rejected.
    StringTokenizer strTok = new StringTokenizer(businessTimeout, ":");
    if (strTok.countTokens() != 3)
    {
      JL.logGeneral(5, 1200, new Object[] { businessTimeout });
      throw new ProcessException(PRTExceptionConstants.EXC_BIZ_CAL_TO_EVAL);
    }

    try
    {
      daysStr = strTok.nextToken();
      hoursStr = strTok.nextToken();
      minutesStr = strTok.nextToken();
    }
    catch (NoSuchElementException e)
    {
      JL.logGeneral(5, 1200, new Object[] { businessTimeout });
      MessageLogger.exceptionGeneral(3, e);
      throw new ProcessException(PRTExceptionConstants.EXC_BIZ_CAL_TO_EVAL);
    }

    try
    {
      // A part such as "a" in "a:2:3" fails here and is reported as the same business-timeout
      // evaluation error.
      days = Integer.parseInt(daysStr);
      hours = Integer.parseInt(hoursStr);
      minutes = Integer.parseInt(minutesStr);
    }
    catch (NumberFormatException e)
    {
      JL.logGeneral(5, 1200, new Object[] { businessTimeout });
      MessageLogger.exceptionGeneral(3, e);
      throw new ProcessException(PRTExceptionConstants.EXC_BIZ_CAL_TO_EVAL);
    }

    // Each part is resolved separately. With "0:4:0", a days variable holding 2 and no minutes
    // variable, this yields days 2, hours 4 and minutes 0.
    days = getOffset(days, businessTimeoutDaysPV, pipe);
    hours = getOffset(hours, businessTimeoutHoursPV, pipe);
    minutes = getOffset(minutes, businessTimeoutMinutesPV, pipe);

    String businessCalendarAlias = getBusinessCalendarAlias(staticBusinessCalendarAlias, dynamicBusinessCalendarAlias, defaultBusinessCalendarAlias,
        pipe);

    return computeBusinessCalendarExpiration(businessCalendarAlias, currentDate, days, hours, minutes);
  }

  /**
   * A non-zero static part always wins over its variable. Without a variable name or a pipe the
   * part stays 0. The long read from the pipe is narrowed with intValue, which keeps only its low
   * 32 bits.
   */
  private static int getOffset(int offset, String offsetPV, IData pipe) throws ProcessException
  {
    if (offset != 0)
      return offset;
    if (offsetPV == null || pipe == null)
      return 0;
    long duration = ServiceUtils.getNumberFromPipeline(pipe, offsetPV);
    return Long.valueOf(duration).intValue();

  }

  /**
   * Parts equal to zero are skipped. Each addition starts from the result of the one before, in
   * the order days, hours, minutes. With all three at zero, baseDate is returned unchanged.
   */
  public static Date computeBusinessCalendarExpiration(String calAlias, Date baseDate, int days, int hours, int minutes) throws ProcessException
  {
    ICalendarEvaluator calEvaluator = getBusinessCalendar(calAlias, baseDate);

    Date timeoutDate = baseDate;
    if (days != 0)
      timeoutDate = calEvaluator.addWorkdays(timeoutDate, days);
    if (hours != 0)
      timeoutDate = calEvaluator.addWorkhours(timeoutDate, hours);
    if (minutes != 0)
      timeoutDate = calEvaluator.addWorkminutes(timeoutDate, minutes);
    return timeoutDate;
  }

  private static String getBusinessCalendarAlias(String staticBusinessCalendarAlias, String dynamicBusinessCalendarAlias,
      String defaultBusinessCalendarAlias, IData pipe) throws ProcessException
  {
    // A non-null static alias is used as it stands, even when it is empty.
    if (staticBusinessCalendarAlias != null)
      return staticBusinessCalendarAlias;
    else if (dynamicBusinessCalendarAlias != null)
    {
      // The dynamic alias is a path into the pipe. A missing pipe or missing value throws
      // EXC_PT_NO_EXIST, and a value that is not a String throws EXC_PT_UNKNOWN_TYPE.
      if (pipe != null)
      {
        Object pipeObj = PRTExpressionEval.getFieldUsingPath(pipe, dynamicBusinessCalendarAlias);
        if (pipeObj != null)
        {
          if (pipeObj instanceof String)
            return (String) pipeObj;
          else
            throw new ProcessException(PRTExceptionConstants.EXC_PT_UNKNOWN_TYPE, ArrayUtils.ary(dynamicBusinessCalendarAlias));
        }
        else
          throw new ProcessException(PRTExceptionConstants.EXC_PT_NO_EXIST, ArrayUtils.ary(dynamicBusinessCalendarAlias));
      }
      else
        throw new ProcessException(PRTExceptionConstants.EXC_PT_NO_EXIST, ArrayUtils.ary(dynamicBusinessCalendarAlias));
    }
    // May be null, in which case getBusinessCalendar falls back to the calendar system's default
    // calendar.
    return defaultBusinessCalendarAlias;
  }

  private static ICalendarEvaluator getBusinessCalendar(String calAlias, Date currentDate) throws ProcessException
  {
    ICalendarSystem calSystem = CalendarSystemFactory.getCalendarSystem();
    IWorkdayCalendar bizCalendar = null;

    // A null alias means the calendar manager's default calendar, looked up by its id instead of
    // by alias.
    if (calAlias == null)
    {
      String defCal = calSystem.getCalendarManager().getDefaultCalendarID();
      bizCalendar = (IWorkdayCalendar) calSystem.getCalendarManager().getCalendarByID(defCal);
    }
    else
      bizCalendar = (IWorkdayCalendar) calSystem.getCalendarManager().getCalendarByAlias(calAlias);

    // An unknown alias logs the failure and throws with the alias, which is null when the default
    // calendar was missing.
    if (bizCalendar == null)
    {
      JL.logGeneral(5, 1201, new Object[] { calAlias });
      throw new ProcessException(PRTExceptionConstants.EXC_BIZ_CAL_FIND, ArrayUtils.ary(calAlias));
    }
    // The evaluator is built for the base date and the chosen calendar. All later workday,
    // workhour and workminute additions go through it.
    ICalendarEvaluator calEvaluator = calSystem.getCalendarEvaluator(currentDate, bizCalendar);
    if (calEvaluator == null)
    {
      JL.logGeneral(5, 1202);
      throw new ProcessException(PRTExceptionConstants.EXC_BIZ_CAL_FIND, ArrayUtils.ary(calAlias));
    }
    return calEvaluator;
  }
}
