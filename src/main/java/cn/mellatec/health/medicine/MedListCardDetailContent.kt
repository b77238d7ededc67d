/*
 * Wraps one medication so a caller can render its detail view by invoking the instance.
 */
package cn.mellatec.health.medicine

import androidx.compose.runtime.Composable
import cn.mellatec.health.data.Medication

/** 用药列表中单个药品卡的详情内容。 */
class MedListCardDetailContent(private val med: Medication) {
    @Composable operator fun invoke() { MedicineDetailView(med) }
}
