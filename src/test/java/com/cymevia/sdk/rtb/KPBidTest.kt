/*
 * Checks KPBid against a one-bid OpenRTB response: the fields read from it, its text form, and
 * what processLoadFromBid gives with and without a response, plus the mapping of loss-reason
 * codes.
 */
package com.cymevia.sdk.rtb

import com.cymevia.sdk.KPError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class KPBidTest {
    private val response = """{"id":"r1","bidid":"b7","cur":"EUR","seatbid":[{"bid":[{"id":"1","impid":"1","price":2.35,"exp":300}]}]}"""

    @Test
    fun serverToServerBidGivesItsResponse() {
        val bid = KPBid(response)
        assertEquals("b7", bid.id)
        assertEquals(2.35, bid.price, 0.0)
        assertEquals("EUR", bid.currency)
        assertEquals(response, bid.rtbResponse)
        assertEquals("\nid: b7,\nprice: 2.35,\ncurrency: EUR,\nexpiration: ---", bid.toString())
        assertEquals(response, bid.processLoadFromBid().getOrThrow())
    }

    @Test
    fun bidThatDidNotLoadFailsWith10400() {
        // Built with no response, the result is a failure holding a KPError whose code is 10400.
        val error = KPBid().processLoadFromBid().exceptionOrNull() as KPError
        assertEquals(10400, error.code)
    }

    @Test
    fun lostReasonFromCode() {
        assertEquals(KPBid.LostReason.LOST_TO_HIGHER_BID, KPBid.LostReason.fromCode(102))
        // A code with no matching reason maps to null instead of throwing.
        assertNull(KPBid.LostReason.fromCode(3))
    }
}
