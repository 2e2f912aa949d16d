/*
 * Collects log lines in a string in memory so they can be drained later in chunks of whole lines.
 * Each message is appended with a UTC timestamp and its level. The buffer is only touched inside
 * synchronized methods, so logging and draining can run on different threads.
 */
package com.npaw.youbora.lib6.loggers

import com.npaw.youbora.lib6.YouboraLog
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class BufferLogger : YouboraLog.YouboraLogger {
    private var bufferLogs: String = ""
    /**
     * SimpleDateFormat is not thread-safe; it is only used by getInstant, which is only called
     * inside the synchronized logYouboraMessage.
     */
    private val df : DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        .apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

    @Synchronized
    override fun logYouboraMessage(message: String, logLevel: YouboraLog.Level) {
        bufferLogs += "${getInstant()} $logLevel: $message\n"
    }

    /**
     * Takes logs out of the buffer. When [maxSize] is set and exceeded, only whole lines
     * up to [maxSize] characters are taken; the rest stays buffered.
     */
    @Synchronized
    fun readBufferLogs(maxSize :Int = -1) :String{
        var logs = ""
        var lastIndex :Int
        if(maxSize != -1 && bufferLogs.length > maxSize) {
            val head : String = bufferLogs.substring(0,maxSize)
            // The cut is at the last newline within the limit, and that newline is dropped: with
            // buffer "ab\ncd\nef\n" and maxSize 5, "ab" is returned and "cd\nef\n" stays. If the
            // head has no newline, the whole buffer is returned.
            lastIndex = head.lastIndexOf("\n")
            if(lastIndex == -1){
                lastIndex = bufferLogs.length -1
            }
        }else {
            lastIndex = bufferLogs.length -1
        }

        // In the limited case a found newline always lies below length-1, because the head is
        // shorter than the buffer, so this branch means the whole buffer is taken.
        if(lastIndex == bufferLogs.length -1){
            logs = bufferLogs
            bufferLogs = ""
        }else{
            logs = bufferLogs.substring(0,lastIndex)
            bufferLogs = bufferLogs.substring(lastIndex+1)
        }
        return logs
    }

    @Synchronized
    fun size() : Int {
        return bufferLogs.length
    }

    private fun getInstant(): String  {
        return df.format(Date())
    }
}
