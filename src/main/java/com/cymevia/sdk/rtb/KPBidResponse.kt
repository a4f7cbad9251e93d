package com.cymevia.sdk.rtb

import org.json.JSONObject

// An OpenRTB bid response: the bid is the first bid of the first seat bid.
internal class KPBidResponse(
    val bidid: String,
    val cur: String,
    val price: Double,
    // seconds
    val exp: Int,
    val jsonStr: String
) {
    companion object {
        /**
         * This throws when seatbid or its first bid is missing or empty. A missing bidid or cur
         * becomes "", and a missing exp becomes 0.
         */
        fun decode(text: String): KPBidResponse {
            val json = JSONObject(text)
            val bid = json.getJSONArray("seatbid").getJSONObject(0).getJSONArray("bid").getJSONObject(0)
            return KPBidResponse(json.optString("bidid"), json.optString("cur"), bid.getDouble("price"), bid.optInt("exp"), text)
        }
    }
}
