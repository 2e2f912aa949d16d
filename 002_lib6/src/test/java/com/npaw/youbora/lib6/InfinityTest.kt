package com.npaw.youbora.lib6

import collector.Collector
import com.npaw.youbora.lib6.comm.Request
import com.npaw.youbora.lib6.infinity.Infinity
import com.npaw.youbora.lib6.plugin.Options
import com.npaw.youbora.lib6.plugin.Plugin
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InfinityTest {

    @Test
    fun sessionEventsReachTheListenersAndLastSentFollowsTheRequests() {
        val calls = mutableListOf<String>()
        val listener = object : Infinity.InfinityEventListener {
            override fun onSessionStart(screenName: String?, dimensions: Map<String, String?>) { calls.add("start $screenName") }
            override fun onSessionStop(params: Map<String, String?>) { calls.add("stop") }
            override fun onNav(screenName: String?) { calls.add("nav $screenName") }
            override fun onEvent(eventName: String?, dimensions: Map<String, String?>, values: Map<String, Double>,
                                 topLevelDimensions: Map<String, String?>) { calls.add("event $eventName ${values["v"]}") }
        }
        val collector = Collector(false)
        val plugin = Plugin(Options().apply { accountCode = "a"; host = collector.host })
        val infinity = Infinity(RuntimeEnvironment.getApplication(), plugin.viewTransform, listener)
        infinity.end()
        infinity.begin("Home")
        assertNull(infinity.lastSent)
        infinity.begin("Detail")
        infinity.fireEvent("Click", values = mapOf("v" to 1.0))
        infinity.end()
        assertEquals(listOf("start Home", "nav Detail", "event Click 1.0", "stop"), calls)

        val before = System.currentTimeMillis()
        infinity.communication!!.sendRequest(Request(null, "/infinity/session/start"), null, null)
        assertNotNull(collector.waitFor("/infinity/session/start"))
        assertTrue(infinity.lastSent!! >= before)
        collector.stop()
    }

    @Test
    fun deviceInfoJsonHoldsTheBuiltValues() {
        val json = JSONObject(DeviceInfo.Builder().setDeviceBrand("Brand").setDeviceModel(null)
            .setDeviceOsName("Android").setDeviceBrowserName("Chrome").build().mapToJSONString())
        assertEquals("Brand", json.getString("brand"))
        assertEquals(android.os.Build.MODEL, json.getString("model"))
        assertEquals("Android", json.getString("osName"))
        assertEquals("Chrome", json.getString("browserName"))
        assertEquals("", json.getString("browserVersion"))
    }
}
