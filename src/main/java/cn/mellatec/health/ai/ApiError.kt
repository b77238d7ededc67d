/*
 * Exception carrying a numeric status, a message and an optional code string.
 */
package cn.mellatec.health.ai

class ApiError(val status: Int, override val message: String, val code: String = "") : Exception(message)
