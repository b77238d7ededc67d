/*
 * Picks the composable screen for a health area. Prevention, medication, fitness and nutrition
 * each get their own home view, and every other area falls back to AreaDestination, which is given
 * the area itself.
 */
package cn.mellatec.health.profile

import androidx.compose.runtime.Composable
import cn.mellatec.health.fitness.FitnessHomeView
import cn.mellatec.health.medicine.MedicineCabinetView
import cn.mellatec.health.nutrition.NutritionHomeView
import cn.mellatec.health.prevention.PreventionHomeView
import cn.mellatec.health.ui.GeneHealthArea

@Composable
internal fun areaContent(area: GeneHealthArea) {
  when (area) {
    GeneHealthArea.prevention -> PreventionHomeView()
    GeneHealthArea.medication -> MedicineCabinetView()
    GeneHealthArea.fitness -> FitnessHomeView()
    GeneHealthArea.nutrition -> NutritionHomeView()
    else -> AreaDestination(area)
  }
}
