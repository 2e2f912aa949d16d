/*
 * Checks that BufferLogger stores each log line with a UTC timestamp and its level, and that reads
 * drain the buffer in whole lines.
 */
package com.npaw.youbora.lib6.loggers

import com.npaw.youbora.lib6.YouboraLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BufferLoggerTest {

    @Test
    fun logLinesAreBufferedAndDrainedInWholeLines() {
        val logger = BufferLogger()
        YouboraLog.addLogger(logger)
        YouboraLog.error("first")
        YouboraLog.error("second")
        YouboraLog.removeLogger(logger)
        // A limit five short of the total cannot hold the second line, so only the first line
        // comes back, without a newline.
        val first = logger.readBufferLogs(logger.size() - 5)
        assertTrue(first, first.matches(Regex("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z ERROR: first")))
        // With no limit the rest is drained and the buffer is left empty.
        val second = logger.readBufferLogs()
        assertTrue(second, second.endsWith(" ERROR: second\n"))
        assertEquals(0, logger.size())
    }
}
