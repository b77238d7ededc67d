package cn.mellatec.health.data

import androidx.compose.runtime.Composable
import kotlinx.serialization.json.Json

// ==========================================================================================
// Versioned global store access. UI reads via `query {}` Composables, which read the store's
// `version` so Compose recomposes when it changes.
// ==========================================================================================

// Module-wide JSON config.
val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false; isLenient = true; coerceInputValues = true }

/**
 * Callable only from composables, and it always reads Store.shared.
 */
@Composable
fun <T> query(block: Store.() -> T): T {
    val s = Store.shared
    // Read the version so the calling composable depends on it.
    @Suppress("UNUSED_EXPRESSION") s.version
    // The result is not remembered: the block reruns on every recomposition, so keep it cheap.
    return s.block()
}
