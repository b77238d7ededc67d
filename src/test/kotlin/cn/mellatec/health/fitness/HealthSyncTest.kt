/*
 * Runs a full Health Connect sync in the app under Robolectric. A FakeHealthConnectClient is
 * seeded with two exercise sessions and a stubbed step total, then handed to HealthSync through
 * its connect and sdkStatus hooks. The test taps to the fitness screen and answers the permission
 * request as granted. It waits for the import, then checks several results: how the run is mapped,
 * that the matching hand-logged run is marked as its duplicate, the step count, the screen's
 * change from the connect button, and that a second sync adds nothing.
 */
package cn.mellatec.health.fitness

import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.records.ExerciseRouteResult
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.testing.AggregationResult
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.testing.FakePermissionController
import androidx.health.connect.client.testing.stubs.stub
import cn.mellatec.health.ai.HealthSync
import cn.mellatec.health.data.Store
import cn.mellatec.health.data.Workout
import cn.mellatec.health.launchApp
import cn.mellatec.health.settle
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset

/**
 * Health Connect through HealthSync's own code, with the served FakeHealthConnectClient handed in
 * as the host's Health Connect: the fitness screen's "连接健康数据" asks for the permissions, the
 * grant comes back through onHealthPermissionResult, and the sync imports the watch's run once,
 * absorbing the run logged by hand.
 */
@RunWith(RobolectricTestRunner::class)
class HealthSyncTest {
    /**
     * An empty rule, because launchApp starts the activity itself.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun importsSessionOnceAndAbsorbsManualDuplicate() {
        // Permissions start ungranted, so nothing can be read until the test grants them at the
        // point the system dialog would answer.
        val permissions = FakePermissionController(grantAll = false)
        val health = FakeHealthConnectClient(permissionController = permissions)
        // Starting 40 minutes ago means the 30-minute run has already ended. The offset comes from
        // the system zone at that instant, so the record's local times agree with the device's.
        val start = Instant.now().minus(Duration.ofMinutes(40))
        val offset = ZoneOffset.systemDefault().rules.getOffset(start)
        // Positional arguments: manual-entry metadata, the exercise type, no title or notes, no
        // segments or laps, no route and no planned session.
        fun session(minutes: Long, type: Int) = ExerciseSessionRecord(start, offset, start.plus(Duration.ofMinutes(minutes)),
            offset, Metadata.manualEntry(), type, null, null, emptyList(), emptyList(), ExerciseRouteResult.NoData(), null)
        // a run, and a walk shorter than 5 minutes, which is left out
        runBlocking {
            // Only the 30-minute run is expected to be imported. The 3-minute walk is later absent
            // from the count of synced records.
            health.insertRecords(listOf(session(30, ExerciseSessionRecord.EXERCISE_TYPE_RUNNING),
                session(3, ExerciseSessionRecord.EXERCISE_TYPE_WALKING)))
        }
        // The cast is unchecked because the map is typed with AggregateMetric<Any>. The stub
        // answers every aggregate call with 4321 steps.
        @Suppress("UNCHECKED_CAST")
        health.overrides.aggregate = stub(AggregationResult(metrics = mapOf(StepsRecord.COUNT_TOTAL as AggregateMetric<Any> to 4321L)))
        // Swaps in the fake client and reports the SDK as available, so HealthSync goes on to read
        // rather than stopping.
        HealthSync.connect = { health }
        HealthSync.sdkStatus = { HealthConnectClient.SDK_AVAILABLE }
        // the same run, logged by hand, and a yoga session that matches nothing
        val manual = Workout("跑步", "cardio", 28, start = start.toEpochMilli())
        val yoga = Workout("瑜伽", "flex", 30, start = start.toEpochMilli())
        // Saved before launch, so the app starts with both records.
        Store.shared.workouts.addAll(listOf(manual, yoga)); Store.shared.save()

        launchApp().use { scenario ->
            compose.settle()
            compose.onAllNodesWithText("健康档案")[0].performClick(); compose.settle()
            compose.onAllNodesWithText("科学健身")[0].performClick(); compose.settle()
            // Nothing is read before the user has been asked.
            assertTrue(Store.shared.workouts.none { it.source == "healthkit" })
            compose.onAllNodesWithText("连接健康数据")[0].performClick(); compose.settle()
            // The user allows both in the system dialog.
            permissions.grantPermissions(HealthSync.permissions)
            scenario.onActivity { activity ->
                val asked = shadowOf(activity).lastRequestedPermission
                assertEquals(HealthSync.permissions, asked.requestedPermissions.toSet())
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
            }
            // Waits for both a synced record and syncing to be false, so duplicate marking and the
            // step total are finished before the asserts.
            compose.waitUntil(20_000) { Store.shared.workouts.any { it.source == "healthkit" } && !HealthSync.syncing }
            compose.settle()

            val synced = Store.shared.workouts.single { it.source == "healthkit" }
            // EXERCISE_TYPE_RUNNING becomes 跑步 with the session's 30 minutes and hard intensity.
            assertEquals(listOf("跑步", "30", "hard"), listOf(synced.activity, "${synced.minutes}", synced.intensity))
            assertEquals(synced.uid, manual.duplicateOf)
            assertEquals("", yoga.duplicateOf)
            assertEquals(4321, HealthSync.stepsToday)
            // After the grant, the fitness screen shows the sync section once and no longer offers
            // to connect.
            assertTrue(compose.onAllNodesWithText("健康同步").fetchSemanticsNodes().size == 1)
            assertTrue(compose.onAllNodesWithText("连接健康数据").fetchSemanticsNodes().isEmpty())

            // A later sync finds the session already imported.
            runBlocking { HealthSync.sync() }
            assertEquals(1, Store.shared.workouts.count { it.source == "healthkit" })
            // Three records: the hand-logged run, the yoga session and the single synced run.
            assertEquals(3, Store.shared.workouts.size)
        }
    }
}
