package com.welbetro.core

/**
 * Runs the GARD data plane once a system VPN interface exists. Implementations
 * are looked up by [CoreEngines]; presence or absence of one is what makes this
 * build connectable or honestly unable to connect.
 */
interface CoreEngine {
    /** Entry kinds the engine can serve. */
    val kinds: List<String>
    /**
     * Shown in the error text when the requested entry kind is not among [kinds].
     */
    val name: String

    /**
     * Bind the engine to the already-open TUN [tunFd], protecting its egress
     * sockets via [protect]. Throws if the engine cannot start; the caller then
     * tears the TUN down and reports "down".
     */
    fun start(
        kind: String,
        profile: String,
        tunFd: Int,
        protect: (socketFd: Int) -> Boolean
    ): EngineSession
}
