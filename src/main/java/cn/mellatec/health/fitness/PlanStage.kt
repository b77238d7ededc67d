package cn.mellatec.health.fitness

/**
 * Shared by the plan flow's files. Reordering the entries changes their ordinal values.
 */
internal enum class PlanStage { safety, request, generating, review }
