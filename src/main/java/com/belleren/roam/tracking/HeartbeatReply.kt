package com.belleren.roam.tracking

/** Fields read from a heartbeat reply. */
data class HeartbeatReply(
    val shouldRun: Boolean?,
    val configVersion: String?,
    val minVersionCode: Long?,
)
