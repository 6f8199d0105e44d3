/*
 * Converts a CGITask into a Mars StnLogic.Task, copying command, channel, cgi, retry and host
 * settings and attaching the CGITask as user context. Fields that only some library builds have
 * are set through reflection, and each failure is swallowed so the mapping still completes.
 */
package com.gartanix.mars;

import com.gartanix.Defines;
import com.tencent.mars.stn.StnLogic;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

final class MarsTaskMapper {
    private MarsTaskMapper() {
    }

    static StnLogic.Task toStnTask(CGITask cgiTask) {
        StnLogic.Task task = new StnLogic.Task();
        task.cmdID = cgiTask.cmdId;
        task.limitFrequency = false;
        task.limitFlow = false;
        task.channelSelect = cgiTask.channelType.getCode();
        task.cgi = cgiTask.cgi;

        // Short-connection tasks (code 1) get an 80000 total timeout and a 60000 server process
        // cost; other channels keep whatever the new Task holds.
        if (task.channelSelect == CGITask.ChannelType.ChannelType_ShortConn.getCode()) {
            task.totalTimeout = 80000;
            task.serverProcessCost = 60000;
        }

        // A long-connection task with sendOnly true stays true; a short-connection one always
        // becomes false.
        task.sendOnly = task.channelSelect == CGITask.ChannelType.ChannelType_ShortConn.getCode() ? false : cgiTask.sendOnly;
        task.retryCount = cgiTask.retryCount;
        if (cgiTask.host != null) {
            if (task.shortLinkHostList == null) {
                task.shortLinkHostList = new ArrayList<>();
            }
            // The host is passed through Defines.serverHost before it is added; a null host leaves
            // the list untouched.
            task.shortLinkHostList.add(Defines.serverHost(cgiTask.host));
        }
        task.userContext = cgiTask;
        // The sequence id comes from StnLogic.genSequenceId when that method exists and returns an
        // Integer, otherwise from the task's own taskID.
        setOptionalInt(task, "clientSequenceId", tryGenSequenceId(task.taskID));
        setOptionalBoolean(task, "needRealtimeNetInfo", false);
        setOptionalObject(task, "extraInfo", new HashMap<>());
        return task;
    }

    private static int tryGenSequenceId(int fallback) {
        try {
            Method method = StnLogic.class.getMethod("genSequenceId");
            Object value = method.invoke(null);
            if (value instanceof Integer) {
                return (Integer) value;
            }
        } catch (Throwable ignored) {
            // Keep compatibility with MarsLibrary variants that do not expose genSequenceId.
        }
        return fallback;
    }

    /**
     * A missing field, a wrong type or an access error is ignored, leaving the field unchanged.
     */
    private static void setOptionalInt(Object target, String fieldName, int value) {
        try {
            Field field = target.getClass().getField(fieldName);
            field.setInt(target, value);
        } catch (Throwable ignored) {
        }
    }

    private static void setOptionalBoolean(Object target, String fieldName, boolean value) {
        try {
            Field field = target.getClass().getField(fieldName);
            field.setBoolean(target, value);
        } catch (Throwable ignored) {
        }
    }

    private static void setOptionalObject(Object target, String fieldName, Object value) {
        try {
            Field field = target.getClass().getField(fieldName);
            field.set(target, value);
        } catch (Throwable ignored) {
        }
    }
}
