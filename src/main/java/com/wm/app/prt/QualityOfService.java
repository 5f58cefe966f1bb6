/*
 * Holds per-model quality-of-service settings: logging levels, transition logging, optimization
 * and volatility flags, and a table of which steps allow resubmission. Instances come from the
 * no-arg constructor, from a model identifier, from an IData request whose fields are validated
 * before use, or from a fragment definition through getQoSFromFrag. The resubmission table is
 * keyed by step-index strings and converts to and from a packed string with one bit per step.
 * validateInContext checks the logging level against the minimum of the model's first fragment.
 */
package com.wm.app.prt;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.ModelConstants;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.resources.MessageUtil;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.util.ServiceUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.ArrayUtils;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class QualityOfService {
    private final ModelIdentifier modelIdentifier;
    private int loggingLevel = ModelConstants.LOG_ACTIVITIES_AND_EVENTS;
    private int eventLoggingLevel = 0;//don't log any events
    private boolean logTransitions = true;
    private boolean volatileTracking = true;
    private boolean volatileTransitions = true;
    private boolean optimizeLocally = true;
    /**
     * Maps step-id strings, with one leading '0' removed, to Boolean flags; ConcurrentHashMap
     * rejects null keys and values.
     */
    private final ConcurrentMap enableResubmissionTable = new ConcurrentHashMap();
    /**
     * Set to true only by the no-arg constructor, or later through setDefaultValues.
     */
    private boolean defaultValues = false;

    public QualityOfService() {
        modelIdentifier = null;
        defaultValues = true;
    }

    public QualityOfService(ModelIdentifier modelIdentifier) {
        this.modelIdentifier = modelIdentifier;
    }

    /**
     * Reads the request, validates the logging flags and each resubmission row, and only then
     * builds the model identifier and consults the cache, so invalid input throws before Storage
     * is touched.
     */
    public QualityOfService(IData data) throws ServiceException, ProcessException {
        String mid = ServiceUtils.getRequiredParam(data, "ModelID");
        String version = ServiceUtils.getRequiredParam(data, "ModelVersion");
        IDataCursor dataCursor = data.getCursor();
        String loggingLevel = IDataUtil.getString(dataCursor, "LoggingLevel");
        // Not validated: a missing or non-numeric value becomes 0 through getIntFromString.
        String eventLoggingLevel = IDataUtil.getString(dataCursor, "EventLoggingLevel");
        String logTransitions = IDataUtil.getString(dataCursor, "LogTransitions");
        IData[] resubmissionData = IDataUtil.getIDataArray(dataCursor, "EnableResubmission");
        dataCursor.destroy();
        validateFlags(loggingLevel, logTransitions);
        if (resubmissionData != null) {
            String monitorStepId;
            for (int i = 0; i < resubmissionData.length; i++) {
                IDataCursor resubmissionDataCursor = resubmissionData[i].getCursor();
                monitorStepId = IDataUtil.getString(resubmissionDataCursor, "StepID");
                // Strips one S, N or C prefix, so "S12" becomes "12"; a null or empty StepID
                // throws from charAt.
                String stepID = QualityOfService.getStepIndexFromMonitorStepId(monitorStepId);
                String enableResubmissionString = IDataUtil.getString(resubmissionDataCursor, "EnableResubmissionValue");
                resubmissionDataCursor.destroy();
                // Only "true" or "false" in any case is accepted; without this check
                // Boolean.parseBoolean would turn values such as "yes" into false.
                if (!isValidBooleanString(enableResubmissionString)) {
                    throw new ServiceException(MessageUtil.getGeneralMsg(907));
                }
                boolean enableResubmission = Boolean.parseBoolean(enableResubmissionString);
                addEnableResubmissionValue(stepID, enableResubmission);
            }
        }
        modelIdentifier = new ModelIdentifier(mid, version);
        // The optimization and volatility flags come from the cached settings for the model, not
        // from the request; the request supplies only logging and resubmission values, and the
        // cached resubmission table is not copied.
        QualityOfService existingQoS = Storage.refreshQoSCache(modelIdentifier);
        optimizeLocally = existingQoS.optimizeLocally;
        volatileTracking = existingQoS.volatileTracking;
        volatileTransitions = existingQoS.volatileTransitions;
        this.loggingLevel = QualityOfService.getIntFromString(loggingLevel);
        this.eventLoggingLevel = QualityOfService.getIntFromString(eventLoggingLevel);
        // Already checked by validateFlags, so parseBoolean here yields exactly the requested
        // value.
        this.logTransitions = Boolean.parseBoolean(logTransitions);
    }

    /**
     * Message 903 is raised for a LogTransitions value other than true or false; message 902 is
     * raised for a level outside LOG_NONE to LOG_ACTIVITIES_AND_EVENTS inclusive, where a missing
     * or non-numeric level counts as 0.
     */
    private void validateFlags(String loggingLevel, String logTransitions) throws ServiceException {
        int loggingLevelValue = getIntFromString(loggingLevel);
        if (!isValidBooleanString(logTransitions)) {
            throw new ServiceException(MessageUtil.getGeneralMsg(903));
        }
        if (!(loggingLevelValue >= ModelConstants.LOG_NONE && loggingLevelValue <= ModelConstants.LOG_ACTIVITIES_AND_EVENTS)) {
            throw new ServiceException(MessageUtil.getGeneralMsg(902));
        }
    }

    private boolean isValidBooleanString(String input) {
        boolean valid = false;
        if (input != null && (input.equalsIgnoreCase("true") || input.equalsIgnoreCase("false"))) {
            valid = true;
        }
        return valid;
    }

    /**
     * Removes only one leading zero: "07" becomes "7", "007" becomes "07", and "0" becomes an
     * empty key; an empty stepID throws from charAt.
     */
    public final void addEnableResubmissionValue(String stepID, boolean enableResubmission) {
        String trimmedStepId;
        if (stepID.charAt(0) == '0') {
            trimmedStepId = stepID.substring(1);
        }
        else {
            trimmedStepId = stepID;
        }
        enableResubmissionTable.put(trimmedStepId, enableResubmission);
    }

    public int getLoggingLevel() {
        return loggingLevel;
    }

    public void setLoggingLevel(int loggingLevel) {
        this.loggingLevel = loggingLevel;
    }

    public int getEventLoggingLevel() {
        return eventLoggingLevel;
    }

    public void setEventLoggingLevel(int eventLoggingLevel) {
        this.eventLoggingLevel = eventLoggingLevel;
    }

    public boolean isLogTransitions() {
        return logTransitions;
    }

    public int getLogTransitions() {
        return QualityOfService.getIntFromBoolean(logTransitions);
    }

    public void setLogTransitions(boolean logTransitions) {
        this.logTransitions = logTransitions;
    }

    public void setLogTransitions(int logTransitions) {
        this.logTransitions = QualityOfService.getBooleanFromInt(logTransitions);
    }

    public boolean isOptimizeLocally() {
        return optimizeLocally;
    }

    public int getOptimizeLocally() {
        return QualityOfService.getIntFromBoolean(optimizeLocally);
    }

    public void setOptimizeLocally(boolean optimizeLocally) {
        this.optimizeLocally = optimizeLocally;
    }

    public void setOptimizeLocally(int optimizeLocally) {
        this.optimizeLocally = QualityOfService.getBooleanFromInt(optimizeLocally);
    }

    public boolean isVolatileTracking() {
        return volatileTracking;
    }

    public int getVolatileTracking() {
        return QualityOfService.getIntFromBoolean(volatileTracking);
    }

    public void setVolatileTracking(boolean volatileTracking) {
        this.volatileTracking = volatileTracking;
    }

    public void setVolatileTracking(int volatileTracking) {
        this.volatileTracking = QualityOfService.getBooleanFromInt(volatileTracking);
    }

    public boolean isVolatileTransitions() {
        return volatileTransitions;
    }

    public int getVolatileTransitions() {
        return QualityOfService.getIntFromBoolean(volatileTransitions);
    }

    public void setVolatileTransitions(boolean volatileTransitions) {
        this.volatileTransitions = volatileTransitions;
    }

    public void setVolatileTransitions(int volatileTransitions) {
        this.volatileTransitions = QualityOfService.getBooleanFromInt(volatileTransitions);
    }

    /**
     * Looks up the id with an S, N or C prefix removed first, then the raw id, so "S7" finds the
     * key "7"; steps with no entry report false.
     */
    public boolean getEnableResubmissionValue(String stepID) {
        String stepIndex = getStepIndexFromMonitorStepId(stepID);
        Boolean value = (Boolean)enableResubmissionTable.get(stepIndex);
        if (value == null) {
            value = (Boolean)enableResubmissionTable.get(stepID);
        }
        if (value == null) {
            return false;
        }
        return value;
    }

    public int getEnableResubmissionIntValue(String stepID) {
        return QualityOfService.getIntFromBoolean(getEnableResubmissionValue(stepID));
    }

    public ModelIdentifier getModelIdentifier() {
        return modelIdentifier;
    }

    /**
     * Packs enabled steps into chars, with step n setting bit n % 8 of char n / 8, most
     * significant bit first. For example, steps 3 and 9 give char 0 = 0x10 and char 1 = 0x40. Keys
     * that don't parse count as step 0, and the buffer covers steps 0 to 31999.
     */
    public String getEnableResubmissionString() {
        char[] resubBytes = new char[4000];
        for (int i = 0; i < resubBytes.length; i++) {
            resubBytes[i] = (char)0x00;
        }

        Iterator iter = enableResubmissionTable.keySet().iterator();
        int maxByte = 0;
        while (iter.hasNext()) {
            String stepIdString = (String)iter.next();
            int stepId = QualityOfService.getIntFromString(stepIdString);
            int byteNumber = stepId / 8;
            // Tracked before the enabled check, so a disabled step with a high id still lengthens
            // the result with zero chars.
            maxByte = (byteNumber > maxByte) ? byteNumber : maxByte;
            int bitNumber = stepId % 8;
            Boolean resubmissionEnabled = (Boolean)enableResubmissionTable.get(stepIdString);
            if ( resubmissionEnabled) {
                // one bit per step, most significant bit first
                switch (bitNumber) {
                    case 0:
                        resubBytes[byteNumber] |= 0x80;
                        break;
                    case 1:
                        resubBytes[byteNumber] |= 0x40;
                        break;
                    case 2:
                        resubBytes[byteNumber] |= 0x20;
                        break;
                    case 3:
                        resubBytes[byteNumber] |= 0x10;
                        break;
                    case 4:
                        resubBytes[byteNumber] |= 0x08;
                        break;
                    case 5:
                        resubBytes[byteNumber] |= 0x04;
                        break;
                    case 6:
                        resubBytes[byteNumber] |= 0x02;
                        break;
                    case 7:
                        resubBytes[byteNumber] |= 0x01;
                        break;
                }
            }

        }
        // Trims to the highest step seen; an empty table yields a single zero char.
        return new String(resubBytes).substring(0, maxByte + 1);
    }

    /**
     * Accepts two formats and only ever adds enabled entries, never clearing existing ones; null
     * is ignored. A value starting with "---" holds one char per step, with '1' at index i
     * enabling step i, so "---1" enables step 3. Any other value is read as the bit-packed form
     * from getEnableResubmissionString.
     */
    public void setEnableResubmissionString(String enableResubmissionString) {
        if ( enableResubmissionString != null) {
            char[] resubBytes = enableResubmissionString.toCharArray();
            if (resubBytes.length > 2 && resubBytes[0] == '-' && resubBytes[1] == '-' && resubBytes[2] == '-') {
                for (int i = 1; i < resubBytes.length; i++) {
                    if (resubBytes[i] == '1') {
                        String stepID = Integer.toString(i);
                        addEnableResubmissionValue(stepID, true);
                    }
                }
            }
            else {

                for (int i = 0; i < resubBytes.length; i++) {
                    // Halved on each of the 8 passes, from 0x80 down to 0x01, so bit j of char i
                    // maps to step i * 8 + j; char 0 = 0x10 enables step 3.
                    int mask = 0x80; // set the mask to 10000000
                    for (int j = 0; j < 8; j++) {
                        if ((resubBytes[i] & mask) > 0) {
                            String stepID = Integer.toString(i * 8 + j);
                            addEnableResubmissionValue(stepID, true);
                        }
                        mask /= 2;
                    }
                }
            }

        }
    }

    /**
     * Null or unparsable input yields 0, and a leading 'N' is removed first, so "N12" gives 12; an
     * "S" or "C" prefix is not removed, so "S12" gives 0.
     */
    public static int getIntFromString(String stringStepId) {
        String tmp;
        if ( stringStepId == null) {
            tmp = "";
        }
        else if (stringStepId.length() > 0 && stringStepId.charAt(0) == 'N') {
            tmp = stringStepId.substring(1);
        }
        else {
            tmp = stringStepId;
        }
        int stepId;
        try {
            stepId = Integer.parseInt(tmp);
        }
        catch (NumberFormatException e) {
            stepId = 0;
        }
        return stepId;
    }

    /**
     * Only 1 maps to true; any other value, including 2 or -1, maps to false.
     */
    private static boolean getBooleanFromInt(int input) {
        boolean output;
        if ( input == 1) {
            output = true;
        }
        else {
            output = false;
        }
        return output;
    }

    private static int getIntFromBoolean(boolean input) {
        int output;
        if ( input) {
            output = 1;
        }
        else {
            output = 0;
        }
        return output;
    }

    /**
     * Passes when the model has no fragment. Otherwise it throws message 910 with the model id and
     * minimum when loggingLevel is below the fragment's minimum.
     */
    public void validateInContext() throws ServiceException {
        PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelIdentifier);
        if ( frag != null) {
            if ( frag.minimumLogLevel == ModelConstants.LOG_LEVEL_RETIRED){
                // Writes LOG_ACTIVITIES_AND_EVENTS into the fragment object itself, so later
                // readers of that fragment see it instead of the retired marker.
                frag.minimumLogLevel = ModelConstants.LOG_ACTIVITIES_AND_EVENTS;
            }
            if ( loggingLevel < frag.minimumLogLevel) {
                String minimum = String.valueOf(frag.minimumLogLevel);
                throw new ServiceException(MessageUtil.getGeneralMsg(910, ArrayUtils.ary(modelIdentifier.getModelId(), minimum)));
            }
        }
    }

    /**
     * Removes one leading S, N or C, so "C5" becomes "5"; the id must be non-empty or charAt
     * throws.
     */
    public static String getStepIndexFromMonitorStepId(String monitorStepId) {
        String stepId = monitorStepId;
        if ((monitorStepId.charAt(0) == 'S') || (monitorStepId.charAt(0) == 'N')|| (monitorStepId.charAt(0) == 'C')) {
            stepId = monitorStepId.substring(1);
        }
        return stepId;
    }

    public boolean isDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(boolean defaultValues) {
        this.defaultValues = defaultValues;
    }

    /**
     * Returns true when volatile tracking is on for the model; otherwise it returns true only for
     * a step that is neither join-synchronized nor needs a starting queue.
     */
    public boolean optimizeVolatileTracking(BaseStep stepDef) {
        if ( volatileTracking){
            return true;
        }else if ( (! stepDef.isJoinSynchronized()) && (!stepDef.isStartingQueueNeeded())){
            return true;
        }
        return false;
    }

    /**
     * Copies the fragment's settings into a new instance with defaultValues left false, then
     * registers each step's logpipe value as its resubmission flag, keyed through
     * addEnableResubmissionValue.
     */
    public static QualityOfService getQoSFromFrag(PRTFragmentDef frag){
        QualityOfService qos = new QualityOfService(frag.getModelIdentifier());
        qos.setLoggingLevel(frag.logLevel);
        qos.setEventLoggingLevel(frag.eventLoggingLevel);
        qos.setLogTransitions(frag.logTransitions);
        qos.setOptimizeLocally(frag.synch);
        qos.setVolatileTracking(frag.volatileTracking);
        qos.setVolatileTransitions(frag.volPTE);
        Iterator iter= ModelIndexer.getSteps(frag.getModelIdentifier()).iterator();
        while (iter.hasNext()){
            BaseStep step = (BaseStep)iter.next();
            qos.addEnableResubmissionValue(step.getStepId(),step.logpipe);
        }
        return qos;
    }
}
