package cn.mellatec.health.data

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import cn.mellatec.health.TGApplication
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class Store private constructor(private val file: File) {
    companion object {
        /**
         * Needs TGApplication.instance set before the first access.
         */
        val shared: Store by lazy {
            val ctx = TGApplication.instance
            Store(File(ctx.filesDir, "store.json"))
        }
    }

    private var data: StoreData = load()
    var version by mutableIntStateOf(0)
        private set
    private var pending: Job? = null
    /**
     * SupervisorJob keeps the scope alive if a write throws, so later saves can still launch.
     */
    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val tasks: MutableList<TaskItem> get() = data.tasks
    val metrics: MutableList<MetricItem> get() = data.metrics
    val issues: MutableList<IssueItem> get() = data.issues
    val genes: MutableList<GeneItem> get() = data.genes
    val profileFields: MutableList<ProfileFieldItem> get() = data.profileFields
    val healthProfiles: MutableList<HealthProfile> get() = data.healthProfiles
    val personals: MutableList<PersonalProfile> get() = data.personals
    val chats: MutableList<ChatMessage> get() = data.chats
    val meds: MutableList<Medication> get() = data.meds
    val doseLogs: MutableList<MedDoseLog> get() = data.doseLogs
    val healthLogs: MutableList<HealthLog> get() = data.healthLogs
    val fitnessPlans: MutableList<FitnessPlan> get() = data.fitnessPlans
    val workouts: MutableList<Workout> get() = data.workouts
    val nutritionPlans: MutableList<NutritionPlan> get() = data.nutritionPlans
    val preventionPlans: MutableList<PreventionPlan> get() = data.preventionPlans

    private fun load(): StoreData {
        return try {
            // Any read or parse failure yields an empty StoreData; the unreadable file is kept as
            // store.json.bad before the next save overwrites it.
            if (file.exists()) json.decodeFromString(StoreData.serializer(), file.readText())
            else StoreData()
        } catch (e: Exception) { e.printStackTrace(); runCatching { file.copyTo(File(file.parentFile, file.name + ".bad"), overwrite = true) }; StoreData() }
    }

    // Debounced: only the last save within 300 ms is written to disk.
    @Synchronized
    fun save() {
        version++
        pending?.cancel()
        pending = io.launch {
            delay(300)
            writeNow()
        }
    }

    fun touch() {
        // Bumps version so Compose readers recompose, without scheduling a write.
        version++
    }

    // Writes to a temporary file first, then renames it over the store file.
    @Synchronized
    fun writeNow() {
        // Encodes data as it is when the delay ends, so edits made after save() are still written.
        val s = json.encodeToString(StoreData.serializer(), data)
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(s)
        tmp.renameTo(file)
    }

    fun wipeAll() {
        // The file keeps the old contents until the debounced write runs.
        data = StoreData()
        save()
    }
}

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
