/*
 * Checks that subtracting an earlier stats snapshot from a later one gives the per-interval deltas
 * for both CDN and P2P stats. It also checks that anyNonZero ignores a change that is only in
 * errors.
 */
package com.npaw.youbora.lib6.balancer.models

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatsTest {

    /**
     * Download time is tied to the chunk count at 10 per chunk, so the chunk delta also moves the
     * time.
     */
    private fun cdn(bytes: Long, chunks: Int, errors: Int) =
        CdnStats("cdn1", "akamai", bytes, chunks, 10L * chunks, errors, 900, 100, 0, 0, 20, 10, 30, false, true)

    @Test
    fun subtractGivesTheIntervalDeltas() {
        val cdnDelta = cdn(5000, 5, 3).subtract(cdn(3000, 2, 1))
        // 5000-3000 gives 2000 bytes, 5-2 gives 3 chunks, 50-20 gives 30 time and 3-1 gives 2
        // errors, while maxBandwidth stays 900 and is not differenced.
        assertEquals(listOf<Any>(2000L, 3, 30L, 2, 900L), cdnDelta.let {
            listOf(it.downloadBytes, it.downloadChunks, it.downloadTime, it.errors, it.maxBandwidth) })
        assertTrue(cdnDelta.anyNonZero())
        assertFalse(cdn(3000, 2, 4).subtract(cdn(3000, 2, 1)).anyNonZero())

        val p2p = P2PStats("p2p1", "dna", 1000, 4, 40, 500, 2, 20, 1, 0, 0, 0, 900, 100, 0, 0, 20, 10, 30, false, true,
            3, 5, 1, 100, 0)
        val later = p2p.copy(uploadBytes = 800, errors = 4, activePeers = 2)
        // uploadBytes 800-500 gives 300 and errors 4-1 gives 3, while activePeers keeps the later
        // value 2 rather than a difference.
        assertEquals(P2PStats("p2p1", "dna", 0, 0, 0, 300, 0, 0, 3, 0, 0, 0, 900, 100, 0, 0, 20, 10, 30, false, true,
            2, 5, 0, 0, 0), later.subtract(p2p))
        assertTrue(later.subtract(p2p).anyNonZero())
        assertFalse(p2p.copy(errors = 9).subtract(p2p).anyNonZero())
    }
}
