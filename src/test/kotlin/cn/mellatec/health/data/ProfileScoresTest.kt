/*
 * Checks the scores PersonalProfile derives: BMI with its band, and the FINDRISC diabetes-risk sum
 * with its level. born() turns an age into a birth year counted back from the current year, so the
 * ages hold whenever the test runs.
 */
package cn.mellatec.health.data

import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.LocalDate

class ProfileScoresTest {
    private fun born(age: Int) = LocalDate.now().year - age

    @Test
    fun bmiAndItsLevel() {
        val s = PersonalProfile(heightCm = 170.0, weightKg = 70.0).scores
        // 70 / 1.70² ≈ 24.22, which falls in the overweight band; 60 kg gives about 20.76, which
        // is normal.
        assertEquals(24.22, s.bmi, 0.01)
        assertEquals("超重", s.bmiLevel)
        assertEquals("正常", PersonalProfile(heightCm = 170.0, weightKg = 60.0).scores.bmiLevel)
        // Without a height no BMI can be worked out, so the level is unknown.
        assertEquals("未知", PersonalProfile(weightKg = 70.0).scores.bmiLevel)
    }

    @Test
    fun findriscAddsItsItems() {
        val low = PersonalProfile(sex = "F", birthYear = born(30), heightCm = 160.0, weightKg = 55.0, waistCm = 79.0,
            activityDays = 3, activityMinutes = "30_60", vegFruitDaily = true).scores
        // Every item scores 0 for this profile, so the sum is 0 and the level is the lowest.
        assertEquals(0 to "低", low.findrisc to low.findriscLevel)

        // age 50: 2, BMI 27.7: 1, waist 100 (M): 3, 2 active days: 2, no daily vegetables: 1,
        // blood-pressure drugs: 2, diabetes in the family: 3
        val mid = PersonalProfile(sex = "M", birthYear = born(50), heightCm = 170.0, weightKg = 80.0, waistCm = 100.0,
            activityDays = 2, medications = listOf("antihypertensive"), familyHistory = listOf("diabetes")).scores
        // 2 + 1 + 3 + 2 + 1 + 2 + 3 = 14, which falls in the middle level.
        assertEquals(14 to "中", mid.findrisc to mid.findriscLevel)

        // age 70: 4, BMI 31.2: 3, waist 90 (F): 4, no activity: 2, 1, hypertension: 2, diabetes: 5, family: 3
        val high = PersonalProfile(sex = "F", birthYear = born(70), heightCm = 160.0, weightKg = 80.0, waistCm = 90.0,
            conditions = listOf("hypertension", "diabetes"), familyHistory = listOf("diabetes")).scores
        // 4 + 3 + 4 + 2 + 1 + 2 + 5 + 3 = 24, which falls in the top level.
        assertEquals(24 to "很高", high.findrisc to high.findriscLevel)
    }
}
