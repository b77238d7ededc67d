package cn.mellatec.health.data

import kotlinx.serialization.Serializable

/**
 * Every list defaults to empty, so decoding input that lacks any of these keys yields an empty
 * list. Properties are typed List, so holders cannot add through them.
 */
@Serializable
class StoreData(
    val tasks: List<TaskItem> = mutableListOf(),
    val metrics: List<MetricItem> = mutableListOf(),
    val issues: List<IssueItem> = mutableListOf(),
    val genes: List<GeneItem> = mutableListOf(),
    val profileFields: List<ProfileFieldItem> = mutableListOf(),
    val healthProfiles: List<HealthProfile> = mutableListOf(),
    val personals: List<PersonalProfile> = mutableListOf(),
    val chats: List<ChatMessage> = mutableListOf(),
    val meds: List<Medication> = mutableListOf(),
    val doseLogs: List<MedDoseLog> = mutableListOf(),
    val healthLogs: List<HealthLog> = mutableListOf(),
    val fitnessPlans: List<FitnessPlan> = mutableListOf(),
    val workouts: List<Workout> = mutableListOf(),
    val nutritionPlans: List<NutritionPlan> = mutableListOf(),
    val preventionPlans: List<PreventionPlan> = mutableListOf()
)
