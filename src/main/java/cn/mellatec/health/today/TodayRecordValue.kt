/*
 * Reads the current HealthLog held in the given Compose state.
 */
package cn.mellatec.health.today

import androidx.compose.runtime.MutableState
import cn.mellatec.health.data.HealthLog

private fun todayRecordValue(state: MutableState<HealthLog>): HealthLog = state.value
