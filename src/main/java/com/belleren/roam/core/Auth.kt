package com.belleren.roam.core

/**
 * The single, consistent authenticated-call descriptor. Every tracking HTTP call resolves one of
 * these and uses it for BOTH the base URL and the bearer token — never a mix of captured values.
 */
internal data class Auth(val baseUrl: String, val token: String, val deviceId: String)
