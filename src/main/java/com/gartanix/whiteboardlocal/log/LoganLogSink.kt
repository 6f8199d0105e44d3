/*
 * Adapts framework log records to Logan. Each record becomes one flat JSON string, written under
 * its type code as the Logan log type. ERROR and FATAL records then force a flush so they reach
 * disk immediately.
 */
package com.gartanix.whiteboardlocal.log

import com.dianping.logan.Logan
import com.gartanix.mswbframework.log.MSWBLogLevel
import com.gartanix.mswbframework.log.MSWBLogRecord
import com.gartanix.mswbframework.log.MSWBLogSink
import org.json.JSONObject

class LoganLogSink : MSWBLogSink {
    override fun log(record: MSWBLogRecord) {
        val payload = toJson(record)
        Logan.w(payload, record.type().code())
        // Only ERROR and FATAL flush on the logging path. Lower levels stay buffered until Logan
        // flushes on its own or flush() is called.
        if (record.level() == MSWBLogLevel.ERROR || record.level() == MSWBLogLevel.FATAL) {
            Logan.f()
        }
    }

    override fun flush() {
        Logan.f()
    }

    private fun toJson(record: MSWBLogRecord): String {
        val json = JSONObject()
        json.put("timestamp_ms", record.timestampMs())
        json.put("level", record.level().name)
        json.put("type", record.type().code())
        json.put("domain", record.type().domain())
        json.put("tag", record.tag())
        json.put("event", record.event())
        json.put("message", record.message())
        json.put("thread_name", record.threadName())
        // Optional fields are left out rather than written as null, so readers must treat each of
        // them as possibly absent.
        record.sessionId()?.let { json.put("session_id", it) }
        record.pageId()?.let { json.put("page_id", it) }
        record.actionId()?.let { json.put("action_id", it) }
        record.costMs()?.let { json.put("cost_ms", it) }
        record.errorCode()?.let { json.put("error_code", it) }
        record.throwableClass()?.let { json.put("throwable_class", it) }
        record.throwableMessage()?.let { json.put("throwable_message", it) }
        record.samplingHit()?.let { json.put("sampling_hit", it) }
        // ext is nested as a sub-object only when it has entries. An empty map leaves the key out
        // entirely.
        if (record.ext().isNotEmpty()) {
            val extJson = JSONObject()
            for ((k, v) in record.ext()) {
                extJson.put(k, v)
            }
            json.put("ext", extJson)
        }
        return json.toString()
    }
}
