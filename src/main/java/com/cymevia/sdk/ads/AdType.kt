package com.cymevia.sdk.ads

// The SDK's ad formats, which hand their type to a bid through KPBidManager; none of them is in
// this project.
enum class AdType
