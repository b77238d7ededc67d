package cn.mellatec.health.fitness

/**
 * File-private. Reordering the entries changes their ordinal values.
 */
private enum class PlanStage { safety, request, generating, review }
