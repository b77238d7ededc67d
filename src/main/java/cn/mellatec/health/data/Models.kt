/*
 * Shared helpers for string ids and epoch-millisecond timestamps.
 */
package cn.mellatec.health.data

import java.util.UUID

/** 遥远过去的时刻（0001-01-01T00:00:00Z，纪元毫秒）。 */
const val DISTANT_PAST: Long = -62_135_596_800_000L

/**
 * Random UUID text, uppercased.
 */
fun uuid(): String = UUID.randomUUID().toString().uppercase()

fun now(): Long = System.currentTimeMillis()
