package cn.mellatec.health.fitness

import cn.mellatec.health.ai.HealthSync

/** 健康权限授权结果回传给 HealthSync。 */
internal suspend fun onHealthPermissionResult(granted: Set<String>) = HealthSync.onPermissionResult(granted)
