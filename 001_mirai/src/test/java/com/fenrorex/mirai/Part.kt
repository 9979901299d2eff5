package com.fenrorex.mirai

/** What this part sends and plays, for the shared tests. */
object Part {
    const val HOST = "s-gcp.mirai-api.net"
    val KEYS = mapOf(6 to "YOUR_FM_SUBSCRIPTION_KEY", 8 to "YOUR_SUBSCRIPTION_KEY", 0 to "YOUR_SUBSCRIPTION_KEY")
    const val HEADER = 0
}
