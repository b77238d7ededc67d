/*
 * Suspends while the guidance store generates new health guidance.
 */
package cn.mellatec.health.profile

import cn.mellatec.health.ai.HealthGuidanceStore

internal suspend fun generateHealthGuidance(store: HealthGuidanceStore) {
  store.generate()
}
