package com.welbetro.core

/**
 * A runtime session handed back by the engine. liveness() is optional so a
 * minimal engine still compiles.
 */
interface EngineSession {
    val endpoint: String?
    val addresses: List<String>

    /** Traffic counters reported by the engine. */
    fun stats(): LongArray

    /** Liveness probe output; empty when the engine reports nothing here. */
    fun liveness(): LongArray = LongArray(0)

    /**
     * The service ignores anything this throws and still closes the TUN.
     */
    fun stop()
}
