/*
 * Suspends while the guidance store refreshes its guidance for the given context.
 */
package cn.mellatec.health.profile

import cn.mellatec.health.ai.HealthGuidanceContext
import cn.mellatec.health.ai.HealthGuidanceStore

internal suspend fun refreshHealthGuidance(store: HealthGuidanceStore, context: HealthGuidanceContext) {
  store.refresh(context)
}
