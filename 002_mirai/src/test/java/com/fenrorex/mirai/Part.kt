package com.fenrorex.mirai

/** What this part sends and plays, for the shared tests. */
object Part {
    const val HOST = "gcp.mirai-api.net"
    val KEYS = mapOf(6 to "YOUR_TAKUMI_API_KEY", 8 to "YOUR_FM_API_KEY", 0 to "YOUR_FM_API_KEY")
    const val HEADER = 88
}
