package com.belleren.roam.tracking

/**
 * Result of a flush attempt.
 */
internal enum class FlushOutcome {
    /**
     * Flush attempt outcomes; the enum itself assigns no retry semantics.
     */
    OK,
    FAILED,
    DEFERRED,
    UNAUTHORIZED,
    UPDATE_REQUIRED,
    NO_SESSION,
}
