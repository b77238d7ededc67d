package cn.mellatec.health.data

import kotlinx.serialization.Serializable

/**
 * Every list defaults to empty, so decoding input that lacks any of these keys yields an empty
 * list. Properties are mutable lists: holders change them in place, then call Store.save().
 */
@Serializable
class StoreData(
    val tasks: MutableList<TaskItem> = mutableListOf(),
    val metrics: MutableList<MetricItem> = mutableListOf(),
    val issues: MutableList<IssueItem> = mutableListOf(),
    val genes: MutableList<GeneItem> = mutableListOf(),
    val profileFields: MutableList<ProfileFieldItem> = mutableListOf(),
    val healthProfiles: MutableList<HealthProfile> = mutableListOf(),
    val personals: MutableList<PersonalProfile> = mutableListOf(),
    val chats: MutableList<ChatMessage> = mutableListOf(),
    val meds: MutableList<Medication> = mutableListOf(),
    val doseLogs: MutableList<MedDoseLog> = mutableListOf(),
    val healthLogs: MutableList<HealthLog> = mutableListOf(),
    val fitnessPlans: MutableList<FitnessPlan> = mutableListOf(),
    val workouts: MutableList<Workout> = mutableListOf(),
    val nutritionPlans: MutableList<NutritionPlan> = mutableListOf(),
    val preventionPlans: MutableList<PreventionPlan> = mutableListOf()
)
