package com.cymevia.sdk.rtb

import com.cymevia.sdk.ads.AdType

// Implemented by the SDK's ad formats, which hand it to KPBid; none of them is in this project.
interface KPBidManager {
    val contextId: Int
    val adType: AdType
    val isLoaded: Boolean
    val isWon: Boolean
    val isLost: Boolean
    val isClosed: Boolean

    fun load()
    fun close()
    /**
     * confirmWin takes the next highest bid's price; confirmLoss takes the winner's price and a
     * numeric loss reason.
     */
    fun confirmWin(nextHighestPrice: Double)
    fun confirmLoss(winningPrice: Double, lossReason: Int)
}
