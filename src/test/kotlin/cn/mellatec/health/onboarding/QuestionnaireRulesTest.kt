/*
 * Runs PersonalProfile.projectToFields and publishContext against Store.shared without any UI. A
 * first projection shows labels, units, BMI and source tagging. A second projection, after
 * changing answers, shows that fields are dropped or added. Publishing last writes the raw answer
 * codes as JSON under the "tg.profile.ctx" preference.
 */
package cn.mellatec.health.onboarding

import cn.mellatec.health.data.PersonalProfile
import cn.mellatec.health.data.Prefs
import cn.mellatec.health.data.ProfileFieldItem
import cn.mellatec.health.data.Store
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuestionnaireRulesTest {
    /** What the questionnaire's 下一步/保存 does with the answers: they project into the profile
     *  fields (overwriting a field from another source, dropping one whose answer was cleared,
     *  the women's field only once that part is done) and publish as the context of raw codes. */
    @Test
    fun answersProjectIntoFieldsAndContext() {
        val db = Store.shared
        // An existing 身高 field from a checkup. Projection replaces its value, category and source
        // instead of adding a second entry.
        db.profileFields.add(ProfileFieldItem("身高", "X", "168cm", "体检", 0.8, filled = true))
        val p = PersonalProfile(
            sex = "F", heightCm = 170.0, weightKg = 65.0, conditions = listOf("none"),
            allergies = listOf("penicillin", "sulfa"), smokingStatus = "current", smokingPerDay = "le10",
            alcoholFreq = "never", menstrual = "regular",
        )
        p.projectToFields(db)
        fun fields() = db.profileFields.associateBy { it.key }
        fields().let { f ->
            assertEquals("女", f["性别"]?.value)
            assertEquals("170cm", f["身高"]?.value)
            assertEquals("A", f["身高"]?.category)
            assertEquals("问卷", f["身高"]?.source)
            // BMI is 65 / 1.70², which is 65 / 2.89 ≈ 22.49. It is shown to one decimal place with
            // its band.
            assertEquals("22.5（正常）", f["BMI"]?.value)
            assertEquals("无", f["现患慢病"]?.value)
            assertEquals("青霉素、磺胺", f["药物过敏"]?.value)
            assertEquals("在吸烟 ≤10 支/天", f["吸烟"]?.value)
            assertEquals("从不", f["饮酒"]?.value)
            // No birth year is set here, so there is no 年龄 field.
            assertNull(f["年龄"])
            assertNull(f["女性健康"])   // women's part not done yet
        }

        // Clearing the smoking status removes the 吸烟 field. Marking the women's part done adds
        // 女性健康 on the next projection.
        p.smokingStatus = ""; p.womenDone = true
        p.projectToFields(db)
        fields().let { f ->
            assertNull(f["吸烟"])
            assertEquals("月经规律", f["女性健康"]?.value)
        }
        assertEquals(1, db.profileFields.count { it.key == "身高" })

        p.publishContext()
        val ctx = Json.parseToJsonElement(Prefs.string("tg.profile.ctx")!!).jsonObject
        assertEquals("F", ctx["sex"]!!.jsonPrimitive.content)
        assertEquals(listOf("none"), ctx["conditions"]!!.jsonArray.map { it.jsonPrimitive.content })
        // An empty answer is kept in the context as an empty status string, not dropped.
        assertEquals("", ctx["smoking"]!!.jsonObject["status"]!!.jsonPrimitive.content)
    }
}
