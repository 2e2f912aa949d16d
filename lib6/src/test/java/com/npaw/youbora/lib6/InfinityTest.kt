/*
 * Robolectric tests that run a Plugin's infinity session against a local Collector and check the
 * order and content of the requests it records, plus one test of the JSON that DeviceInfo builds.
 * The session test compares request paths first, then parses the JSON-encoded dimensions and
 * values sent as params.
 */
package com.npaw.youbora.lib6

import collector.Collector
import com.npaw.youbora.lib6.plugin.Options
import com.npaw.youbora.lib6.plugin.Plugin
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InfinityTest {

    @Test
    fun sessionReachesTheCollectorAndLastSentFollowsTheRequests() {
        val collector = Collector(false)
        val plugin = Plugin(Options().apply { accountCode = "a"; host = collector.host }, RuntimeEnvironment.getApplication())
        val infinity = plugin.infinity
        // Ending before any begin must send nothing and leave lastSent null; the expected path
        // list has only one stop.
        infinity.end()
        assertNull(infinity.lastSent)
        // Taken before the first begin, so lastSent at or after this time shows it is set when the
        // requests go out.
        val before = System.currentTimeMillis()
        infinity.begin("Home", mapOf("section" to "news"))
        // A second begin while the session is open must be sent as /nav, not as a new start.
        infinity.begin("Detail")
        infinity.fireEvent("Click", values = mapOf("v" to 1.0), topLevelDimensions = mapOf("app" to "x"))
        infinity.end()
        collector.waitFor("/infinity/session/stop")
        assertEquals(listOf("/data", "/infinity/session/start", "/infinity/session/nav", "/infinity/session/event",
            "/infinity/session/stop"), collector.requests().map { it.path })
        val start = collector.waitFor("/infinity/session/start")!!.params
        assertEquals(listOf("Home", "news", "a"), listOf(start["page"], JSONObject(start["dimensions"]!!)["section"], start["system"]))
        assertEquals("Detail", collector.waitFor("/infinity/session/nav")!!.params["page"])
        val event = collector.waitFor("/infinity/session/event")!!.params
        assertEquals(listOf("Click", 1.0, "x"), listOf(event["name"], JSONObject(event["values"]!!).getDouble("v"), event["app"]))
        assertTrue(infinity.lastSent!! >= before)
        collector.stop()
    }

    @Test
    fun deviceInfoJsonHoldsTheBuiltValues() {
        // The model is set to null on purpose; the assertions below expect the device's
        // Build.MODEL in its place.
        val json = JSONObject(DeviceInfo.Builder().setDeviceBrand("Brand").setDeviceModel(null)
            .setDeviceOsName("Android").setDeviceBrowserName("Chrome").build().mapToJSONString())
        assertEquals("Brand", json.getString("brand"))
        assertEquals(android.os.Build.MODEL, json.getString("model"))
        assertEquals("Android", json.getString("osName"))
        assertEquals("Chrome", json.getString("browserName"))
        // An unset browser version is expected to serialize as an empty string, not to be left
        // out.
        assertEquals("", json.getString("browserVersion"))
    }
}
