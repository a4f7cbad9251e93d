/*
 * Wraps one real-time bidding bid, either driven by a bid manager that loads it and reports the
 * outcome, or built directly from a server-to-server response string. Price, currency, id and raw
 * response come from the decoded response, and load state comes from the manager, with empty, zero
 * or false defaults when either is absent. setBidResponse stamps an expiry from the response, and
 * processLoadFromBid then decides whether the raw response may be handed to an ad load.
 */
package com.cymevia.sdk.rtb

import com.cymevia.sdk.KPError
import com.cymevia.sdk.ads.AdType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

open class KPBid {
    private var bidManager: KPBidManager? = null
    private var bidResponse: KPBidResponse? = null
    private var s2sBidMode = false

    internal val contextId: Int
        get() = bidManager?.contextId ?: 0

    val currency: String
        get() = bidResponse?.cur ?: ""

    val price: Double
        get() = bidResponse?.price ?: 0.0

    val id: String
        get() = bidResponse?.bidid ?: ""

    val adType: String
        get() = bidManager?.adType?.name ?: ""

    val rtbResponse: String
        get() = bidResponse?.jsonStr ?: ""

    // Unix time in seconds
    private var expirationTimestamp: Double? = null

    constructor() {
    }

    protected constructor(bidManager: KPBidManager) {
        this.bidManager = bidManager
    }

    /**
     * No manager and no expiry are set here, so isExpired stays false and processLoadFromBid
     * succeeds through the server-to-server flag alone.
     */
    constructor(bidResponseStr: String) {
        bidResponse = KPBidResponse.decode(bidResponseStr)
        s2sBidMode = true
    }

    internal val isS2SBidMode: Boolean
        get() = s2sBidMode

    internal val isLoaded: Boolean
        get() = bidManager?.isLoaded ?: false

    /**
     * The elvis binds before the &&, so a won bid counts only until its expiry passes.
     */
    internal val isWon: Boolean
        get() = bidManager?.isWon ?: false && !isExpired

    internal val isLost: Boolean
        get() = bidManager?.isLost ?: false

    internal val isClosed: Boolean
        get() = bidManager?.isClosed ?: false

    val isExpired: Boolean
        get() {
            // Compares in seconds; with no timestamp set the bid never expires.
            expirationTimestamp?.let { expTimestamp ->
                val timeStamp = System.currentTimeMillis() / 1000.0
                if (timeStamp >= expTimestamp)
                    return true
            }
            return false
        }

    internal fun expirationDate(): Date? {
        expirationTimestamp?.let {
            // Converts seconds to milliseconds, e.g. 1700000000.5 becomes 1700000000500.
            return Date((it * 1000).toLong())
        }
        return null
    }

    internal fun expirationDateStr(): String {
        expirationDate()?.let {
            val sdf = SimpleDateFormat("MMM dd, yyyy, hh:mm:ss a", Locale.getDefault())
            sdf.timeZone = TimeZone.getDefault()
            return sdf.format(it)
        } ?: run {
            return "---"
        }
    }

    internal fun requestBid() {
        bidManager?.load()
    }

    internal fun close() {
        bidManager?.close()
    }

    fun processLoadFromBid(): Result<String> {
        // A won bid past its expiry fails isWon here and falls through to the expired branch,
        // which is checked before loaded so that code wins.
        if (isWon || isS2SBidMode) {
            // The manager is closed once the response is handed out, so a later call can no longer
            // pass as won.
            close()
            return Result.success(rtbResponse)
        }

        val reason: Pair<Int, String>
        if (isExpired) {
            reason = Pair(10416, "Bid expired")
        } else if (isLoaded) {
            reason = Pair(10415, "Bid win not confirmed")
        } else if (isClosed) {
            reason = Pair(10417, "Bid session closed. Ad was either loaded already or bid was lost.")
        } else {
            reason = Pair(10400, "Bid load error")
        }
        return Result.failure(KPError(reason.first, reason.second))
    }

    internal fun setBidResponse(bidResponse: KPBidResponse) {
        this.bidResponse = bidResponse
        // The exp field is taken as seconds from now; e.g. exp 300 received at 1000.0 gives an
        // expiry of 1300.0.
        expirationTimestamp = System.currentTimeMillis() / 1000.0 + bidResponse.exp
    }

    fun confirmWin(nextHighestPrice: Double) {
        bidManager?.confirmWin(nextHighestPrice)
    }

    fun confirmLoss(winningPrice: Double, lossReason: Int) {
        bidManager?.confirmLoss(winningPrice, lossReason)
    }

    override fun toString(): String {
        return "\nid: $id,\nprice: $price,\ncurrency: $currency,\nexpiration: ${expirationDateStr()}"
    }

    enum class LostReason(val code: Int, val description: String) {
        IMPRESSION_OPPORTUNITY_EXPIRED(2, "Impression Opportunity Expired"),
        MISSING_BID_PRICE(9, "Missing Bid Price"),
        MISSING_MINIMUM_CREATIVE_APPROVAL_DATA(10, "Missing Minimum Creative Approval Data"),
        BID_BELOW_AUCTION_FLOOR(100, "Bid was Below Auction Floor"),
        BID_BELOW_DEAL_FLOOR(101, "Bid was Below Deal Floor"),
        LOST_TO_HIGHER_BID(102, "Lost to Higher Bid"),
        LOST_TO_PMP_BID(103, "Lost to a Bid for a PMP Deal"),
        BUYER_SEAT_BLOCKED(104, "Buyer Seat Blocked");

        companion object {
            /**
             * Returns null for a code not in the table, e.g. 5.
             */
            fun fromCode(code: Int): LostReason? {
                return values().find { it.code == code }
            }
        }
    }
}
