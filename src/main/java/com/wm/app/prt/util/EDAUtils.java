/*
 * Pulls the event type and text body out of a JMSMessage pipeline document and checks that text
 * for EDA event markup. It also turns event type ids into document type names and reads or builds
 * documents with evt:Header and evt:Body fields. The remaining methods test single bits of an
 * event logging level. All methods are static and share no state beyond constants.
 */
package com.wm.app.prt.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * <code>EDAUtils</code> is a utility class that holds various utility methods
 * for processing Event Driven Architecture (EDA).
 */
public final class EDAUtils {

    /**
     * checkIfEDA matches this as plain text anywhere in the message rather than parsing it, and
     * eventMsg must not be null.
     */
    private static final String EDA_EVENT = "<eda:Event";
    /**
     * Each mask is a distinct power of two, so one level can enable several kinds; level 3 enables
     * process and step change events but not step loop changes.
     */
    private static final int BITMASK_PROCESS_CHANGE_EVENT	= 1;
    private static final int BITMASK_STEP_CHANGE_EVENT		= 2;
    private static final int BITMASK_STEP_LOOP_CHANGE_EVENT	= 4;
    private static final int BITMASK_STEP_TRANSITION_EVENT	= 8;
    private static final int BITMASK_LOG_CUSTOM_ID_EVENT	= 16;
    private static final int BITMASK_LOG_MESSAGE_EVENT		= 32;
    private static final int BITMASK_ERROR_EVENT			= 64;
    private static final int BITMASK_STEP_ERROR_EVENT		= 128;


    /**
     * Finds the type of the event or null
     * @param pipe with document type field $Event$Type.
     * @return value of $Event$Type if set.
     */
    public static String getEventType(IData pipe) {
        // The result stays null unless the pipe holds a JMSMessage document whose properties
        // document holds a $Event$Type string.
        String docType = null;
        IDataCursor pipeCursor = pipe.getCursor();
        IData message = IDataUtil.getIData(pipeCursor, "JMSMessage");
        pipeCursor.destroy();

        if (message != null) {
            IDataCursor cursor = message.getCursor();
            IData properties = IDataUtil.getIData(cursor, "properties");
            cursor.destroy();

            if (properties != null) {
                IDataCursor propertiesCursor = properties.getCursor();
                docType = IDataUtil.getString(propertiesCursor, "$Event$Type");
                propertiesCursor.destroy();
            }
        }
        return docType;
    }

    /**
     * Finds the text message of the JMS
     * @param pipe EDA event received from JMS
     * @return text message if set.
     */
    public static String getEventMessage(IData pipe) {
        String edaEventMsg = null;
        IDataCursor pipeCursor = pipe.getCursor();
        IData message = IDataUtil.getIData(pipeCursor, "JMSMessage");
        pipeCursor.destroy();

        if (message != null) {
            IDataCursor cursor = message.getCursor();
            IData body = IDataUtil.getIData(cursor, "body");
            // Like getEventType, a JMSMessage without a body document yields null. The first
            // cursor is not destroyed before being replaced.
            if (body != null) {
                cursor = body.getCursor();
                edaEventMsg = IDataUtil.getString(cursor, "string");
                cursor.destroy();
            }
        }
        return edaEventMsg;
    }

    /**
     * Verify whether the JMSMessage is an EDA event
     * @param eventMsg JMS message
     * @return true if JMS message is an EDA event.
     */
    public static boolean checkIfEDA(String eventMsg) {

        if (eventMsg.contains(EDA_EVENT)) {
            return true;
        }
        return false;
    }

    /**
     * Derive the document type from event type id
     * @param eventTypeId event type id of the event
     * @return document type
     */
    public static String getDocTypeFromEventType(String eventTypeId) {
        if (eventTypeId == null) {
            return null;
        } else {
            // Dots become underscores before slashes become dots, so only former slashes separate
            // sections; "{a/1b}C" becomes "a.1b:C" and then "a._1b:C".
            String docType = new String(eventTypeId.replace("http://namespaces.softwareag.com/EDA", "EventTypes"));

            docType = docType.replace(".", "_");

            docType = docType.replace("/", ".");

            docType = docType.replace("}", ":");

            docType = docType.replace("{", "");
            StringBuilder docTypeOutput = new StringBuilder();
            for (String docTypeSection: docType.split("\\.")) {
                // A section that starts with a digit gets a leading underscore. An empty section,
                // as from "//" or an empty id, makes charAt throw StringIndexOutOfBoundsException.
                if (Character.isDigit(docTypeSection.charAt(0))) {
                    docTypeOutput.append('_');
                }
                docTypeOutput.append(docTypeSection);
                docTypeOutput.append('.');
            }
            // Remove the last '.' character.
            docTypeOutput.deleteCharAt(docTypeOutput.length()-1);
            return docTypeOutput.toString();
        }
    }


    /**
     * Returns the evt:Body of the evt:Event field, or null when either key is absent or the event
     * value is null.
     */
    public static IData getData(IData edaDoc) {
        IDataCursor pipeCursor = edaDoc.getCursor();
        IData doc = null;

        if (pipeCursor.first("evt:Event")) {
           IData event = (IData) pipeCursor.getValue();
           if (event == null) {
              return null;
           } else {
              pipeCursor = event.getCursor();
              if (pipeCursor.first("evt:Body")) {
                 doc = (IData) pipeCursor.getValue();
              }
           }
        }
        return doc;
    }

    /**
     * Keeps the text before the last slash, so "a/b/C" gives "a/b". A name without a slash makes
     * substring throw.
     */
    public static String getEDAEventNS(String edaEventName) {
        return edaEventName.substring(0,
                     edaEventName.lastIndexOf('/'));
    }

    /**
     * Keeps the text after the last slash, so "a/b/C" gives "C"; with no slash, lastIndexOf gives
     * -1 and the whole name is returned.
     */
    public static String getEDAEventLocalName (String edaEventName) {
        return edaEventName.substring(
                    edaEventName.lastIndexOf('/') + 1);
    }

    /**
     * The result holds evt:Header and evt:Body directly, with no evt:Event wrapper, so getData
     * finds the body only after a caller puts this document under an evt:Event key.
     */
    public static IData constructEvent(IData dataDocument, String eventTypeName) {
       IData message = IDataFactory.create();
       IDataCursor messageCur = message.getCursor();
       IData header = IDataFactory.create();
       IDataCursor headerCur = header.getCursor();
       IDataUtil.put(headerCur, "evt:Type", eventTypeName);
       headerCur.destroy();
       IDataUtil.put(messageCur, "evt:Header", header);

       IDataUtil.put(messageCur, "evt:Body", dataDocument);

       messageCur.destroy();
       return message;
    }

    /**
     * Each isPublish method ANDs the level with one mask. Every mask is positive, so any result
     * above zero means that bit is set, for example 65 has both the process change bit and the
     * error bit set.
     */
    public static boolean isPublishProcessChangeEvents (int eventLoggingLevel) {
        return ((eventLoggingLevel & BITMASK_PROCESS_CHANGE_EVENT) > 0);
    }

    public static boolean isPublishStepChangeEvents (int eventLoggingLevel) {
        return ((eventLoggingLevel & BITMASK_STEP_CHANGE_EVENT) > 0);
    }

    public static boolean isPublishStepLoopChangeEvents (int eventLoggingLevel) {
        return ((eventLoggingLevel & BITMASK_STEP_LOOP_CHANGE_EVENT) > 0);
    }

    public static boolean isPublishStepTransitionEvents (int eventLoggingLevel) {
        return ((eventLoggingLevel & BITMASK_STEP_TRANSITION_EVENT) > 0);
    }

    public static boolean isPublishLogCustomIdEvents (int eventLoggingLevel) {
        return ((eventLoggingLevel & BITMASK_LOG_CUSTOM_ID_EVENT) > 0);
    }

    public static boolean isPublishLogMessageEvents (int eventLoggingLevel) {
        return ((eventLoggingLevel & BITMASK_LOG_MESSAGE_EVENT) > 0);
    }

    public static boolean isPublishErrorEvents (int eventLoggingLevel) {
        return ((eventLoggingLevel & BITMASK_ERROR_EVENT) > 0);
    }

    public static boolean isPublishStepErrorEvents (int eventLoggingLevel) {
        return ((eventLoggingLevel & BITMASK_STEP_ERROR_EVENT) > 0);
    }
}
