package com.welbetro.core

import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import java.lang.reflect.InvocationTargetException

/**
 * The Android VPN service that hosts the GARD data plane. It owns the system
 * TUN and hands it to the [EngineSession] started by a [CoreEngine].
 *
 * Engines with a startManaged method raise the TUN themselves through a
 * [TunFactory] on the address the node assigns; other engines get a TUN on a
 * fixed address. Every socket the engine dials must be protected via [protect]
 * or it re-enters the TUN (routing loop) — the engine receives the [protect]
 * callback for that.
 */
class GardCoreVpnService : VpnService() {

    companion object {
        /** Live service instance — set on create, cleared on destroy. */
        @Volatile var instance: GardCoreVpnService? = null
            private set
        const val ACTION_START = "com.welbetro.core.START"
        const val ACTION_STOP = "com.welbetro.core.STOP"
        const val EXTRA_KIND = "kind"
        const val EXTRA_PROFILE = "profile"

        /** Receives the service states "toggle", "up" and "down". */
        @Volatile var onState: ((String) -> Unit)? = null

        private const val TAG = "GardCore"
        /**
         * Used on the fixed-address path, and on the managed path when the node's MTU is outside
         * 576..65535.
         */
        private const val TUN_MTU = 1400

        // Fixed TUN settings for engines without startManaged; FALLBACK_DNS is
        // also used when none of the engine's DNS servers could be added.
        private const val TUN_ADDRESS = "10.66.0.2"
        private const val TUN_PREFIX = 32
        private const val FALLBACK_DNS = "1.1.1.1"
    }

    private var tun: ParcelFileDescriptor? = null
    private var session: EngineSession? = null
    @Volatile var lastError: String? = null

    /**
     * True only after an engine start has returned; false while starting and after any failure.
     */
    fun isUp(): Boolean = session != null
    val endpoint: String? get() = session?.endpoint
    val addresses: List<String> get() = session?.addresses ?: emptyList()
    /**
     * Gives two zero counters when there is no session.
     */
    fun stats(): LongArray = session?.stats() ?: longArrayOf(0, 0)
    /** Liveness data from the engine — empty when there is no session or the
     *  session reports none. */
    fun liveness(): LongArray = session?.liveness() ?: longArrayOf()

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // Missing extras become empty strings, which then go through the kind check like any
            // other value.
            ACTION_START -> startTunnel(
                intent.getStringExtra(EXTRA_KIND) ?: "",
                intent.getStringExtra(EXTRA_PROFILE) ?: "",
            )
            ACTION_STOP -> {
                stopTunnel(); stopSelf()
            }
        }
        // Not restarted by the system after being killed; a null intent would match no branch
        // anyway.
        return START_NOT_STICKY
    }

    private fun startTunnel(kind: String, profile: String) {
        val engine = CoreEngines.find()
        if (engine == null) {
            lastError = "исполнитель ядра не подложен в сборку"
            notifyState("down"); return
        }
        if (!engine.kinds.contains(kind)) {
            lastError = "исполнитель ${engine.name} не умеет вход «$kind»"
            notifyState("down"); return
        }
        // Runs only after both checks pass, so a rejected request never tears down a tunnel that
        // is running. The old session and TUN are closed before a new TUN is raised.
        stopTunnel()
        notifyState("toggle")

        // An engine with startManaged raises the TUN itself on the address the
        // node assigns; only engines without it take the fixed-address path below.
        if (startManaged(engine, kind, profile)) return

        val t: ParcelFileDescriptor?
        try {
            t = Builder()
                .setSession("GARD")
                .setMtu(TUN_MTU)
                .addAddress(TUN_ADDRESS, TUN_PREFIX)
                .addRoute("0.0.0.0", 0)
                .addDnsServer(FALLBACK_DNS)
                // Keep this app's own traffic out of the tunnel; everything else
                // routes through the fd.
                .addDisallowedApplication(packageName)
                .establish()
        } catch (e: Throwable) {
            lastError = "TUN не создан: ${e.message}"
            Log.w(TAG, lastError!!)
            notifyState("down")
            return
        }
        // establish() returns null when the app is not prepared as a VPN or consent was revoked.
        if (t == null) {
            lastError = "система не дала поднять VPN"
            notifyState("down")
            return
        }
        // Stored before the engine starts so closeTun() can release it if start throws.
        tun = t

        val s = try {
            // protect() = the egress loop-guard surface every engine socket must
            // cross before it leaves the device, so it cannot loop back into the TUN.
            engine.start(kind, profile, t.fd) { fd -> protect(fd) }
        } catch (e: Throwable) {
            lastError = "исполнитель не запустился: ${e.message}"
            Log.w(TAG, lastError!!)
            closeTun()
            notifyState("down")
            return
        }
        // Assigned only after start returns, which keeps [isUp] false during startup.
        session = s
        lastError = null
        notifyState("up")
    }

    /**
     * Tries the engine's optional managed-TUN path, found by reflection. Returns
     * true if the engine took the startManaged route — including a FAILED start
     * (lastError/down set) — so the caller must not fall through to the fixed-IP
     * path; false only when the engine has no startManaged.
     */
    private fun startManaged(
        engine: CoreEngine,
        kind: String,
        profile: String,
    ): Boolean {
        // Matched only by name and parameter count. A signature of the wrong types fails inside
        // invoke and counts as a failed managed start.
        val method = engine.javaClass.methods.firstOrNull {
            it.name == "startManaged" && it.parameterCount == 4
        } ?: return false
        val factory = object : TunFactory {
            @Throws(PackageManager.NameNotFoundException::class)
            override fun create(address: String, gateway: String, mtu: Int, dns: String): Int {
                val slash = address.indexOf('/')
                if (slash <= 0) error("узел выдал адрес без маски: «$address»")
                val addr = address.substring(0, slash)
                // Only a non-numeric prefix is caught here; a numeric prefix out of range is left
                // to addAddress.
                val prefix = address.substring(slash + 1).toIntOrNull()
                    ?: error("узел выдал непонятную маску: «$address»")

                val builder = Builder()
                    .setSession("GARD")
                    // The requested MTU if it lies within 576..65535, otherwise
                    // the default.
                    .setMtu(if (mtu in 576..65535) mtu else TUN_MTU)
                    .addAddress(addr, prefix)
                    .addRoute("0.0.0.0", 0)
                    // Same as the fixed path: this app's own traffic stays out of
                    // the tunnel.
                    .addDisallowedApplication(packageName)
                // DNS servers from the comma-separated list; if none of them could
                // be added, the fallback public DNS.
                var dnsSet = 0
                for (d in dns.split(',')) {
                    val t = d.trim()
                    if (t.isEmpty()) continue
                    if (runCatching { builder.addDnsServer(t) }.isSuccess) dnsSet++
                }
                if (dnsSet == 0) builder.addDnsServer(FALLBACK_DNS)

                val t = builder.establish()
                if (t == null) error("система не дала поднять VPN (разрешение отозвано)")
                // Kept by the service so a later failure or stop closes it. The engine only
                // receives the raw fd.
                tun = t
                Log.i(
                    TAG,
                    "TUN поднят на выданном адресе $address, MTU $mtu, DNS «$dns»",
                )
                return t.fd
            }
        }
        val s = try {
            method.invoke(
                engine, kind, profile, factory,
                { fd: Int -> protect(fd) },
            ) as EngineSession
        } catch (t: Throwable) {
            // invoke wraps whatever startManaged throws, including errors from create(), so the
            // real cause is unwrapped for the message.
            val cause = (t as? InvocationTargetException)?.targetException ?: t
            lastError = "исполнитель не запустился: ${cause.message ?: cause.toString()}"
            Log.w(TAG, lastError!!)
            // Releases a TUN the factory may have raised before the failure.
            closeTun()
            notifyState("down")
            return true
        }
        session = s
        lastError = null
        notifyState("up")
        return true
    }

    private fun stopTunnel() {
        // A failing stop must not prevent the session from being cleared and the TUN from being
        // closed.
        try { session?.stop() } catch (_: Throwable) {}
        session = null
        closeTun()
    }

    private fun closeTun() {
        runCatching { tun?.close() }
        tun = null
    }

    private fun notifyState(state: String) {
        onState?.invoke(state)
    }

    override fun onRevoke() {
        // The system yanked the VPN (user picked another one or revoked the
        // permission). Tear down cleanly, report down.
        stopTunnel()
        notifyState("down")
        super.onRevoke()
    }

    override fun onDestroy() {
        stopTunnel()
        // Cleared only if it still points here, so a newer instance registered meanwhile stays in
        // place.
        if (instance === this) instance = null
        notifyState("down")
        super.onDestroy()
    }
}
