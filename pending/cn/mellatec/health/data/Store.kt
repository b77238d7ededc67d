package cn.mellatec.health.data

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

    val tasks: List<TaskItem> get() = data.tasks
    val metrics: List<MetricItem> get() = data.metrics
    val issues: List<IssueItem> get() = data.issues
    val genes: List<GeneItem> get() = data.genes
    val profileFields: List<ProfileFieldItem> get() = data.profileFields
    val healthProfiles: List<HealthProfile> get() = data.healthProfiles
    val personals: List<PersonalProfile> get() = data.personals
    val chats: List<ChatMessage> get() = data.chats
    val meds: List<Medication> get() = data.meds
    val doseLogs: List<MedDoseLog> get() = data.doseLogs
    val healthLogs: List<HealthLog> get() = data.healthLogs
    val fitnessPlans: List<FitnessPlan> get() = data.fitnessPlans
    val workouts: List<Workout> get() = data.workouts
    val nutritionPlans: List<NutritionPlan> get() = data.nutritionPlans
    val preventionPlans: List<PreventionPlan> get() = data.preventionPlans

    private fun load(): StoreData {
        return try {
            // Any read or parse failure yields an empty StoreData; the next save overwrites the
            // file.
            if (file.exists()) json.decodeFromString(StoreData.serializer(), file.readText())
            else StoreData()
        } catch (e: Exception) { e.printStackTrace(); StoreData() }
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
