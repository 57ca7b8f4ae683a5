package com.welbetro.core

import android.util.Log

/**
 * Finds a [CoreEngine] available in this build without a compile-time dependency
 * on any implementation: the known implementations are tried by reflection, in
 * order, and the first one that can be created is cached.
 *
 * No exception is thrown when an implementation is absent — absence is the
 * honest "not connectable" signal.
 */
object CoreEngines {
    /** Engine classes tried in order. */
    private val CANDIDATES = listOf(
        "com.welbetro.core.engine.GardCoreEngine",
        "com.welbetro.core.engine.XrayEngine",
        "com.welbetro.core.engine.SingBoxEngine",
    )

    /**
     * Holds only the first candidate that was created and implements [CoreEngine]; stays null when
     * none could be.
     */
    @Volatile private var cached: CoreEngine? = null
    /**
     * Kept apart from [cached] so a failed search is remembered too; without it every call would
     * retry all the reflection.
     */
    @Volatile private var searched = false

    /** The engine bundled in this build, or null if the engine is not present. */
    @Synchronized
    fun find(): CoreEngine? {
        // Returns the remembered result even when it is null; only reset() makes the search run
        // again.
        if (searched) return cached
        searched = true
        for (className in CANDIDATES) {
            try {
                val ctor = Class.forName(className).getDeclaredConstructor()
                val instance = ctor.newInstance()
                // A class that loads but is not a CoreEngine is skipped without a log entry.
                if (instance is CoreEngine) {
                    cached = instance
                    return instance
                }
            } catch (_: ClassNotFoundException) {
                // Engine not bundled in this build — try the next.
            } catch (t: Throwable) {
                // Any other failure, such as a missing no-argument constructor or a constructor
                // that throws, is logged, and the next candidate is tried.
                Log.w("GardCore", "исполнитель $className не создан: $t")
            }
        }
        return null
    }

    /** Forgets the cached result so the next [find] searches again. */
    @Synchronized
    fun reset() {
        cached = null
        searched = false
    }
}
