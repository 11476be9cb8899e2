package com.belleren.roam.tracking

/**
 * A tracking state-change event, as opposed to a location fix ([TrackPoint]).
 * `id` is the local row id; [clientId] identifies the event across devices and server.
 */
data class TrackEvent(
    val clientId: String,
    val type: String,
    /** Millis since epoch. */
    val occurredAtMs: Long,
    /** Text form of [occurredAtMs]. */
    val occurredAt: String,
    val meta: String? = null,
    val id: Long = 0,
)
