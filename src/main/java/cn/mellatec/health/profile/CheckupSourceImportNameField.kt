/*
 * Name entry row for the SMS form; each edit writes straight into name, cut to 32 characters.
 */
package cn.mellatec.health.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import cn.mellatec.health.ui.SMSFieldRow

@Composable
fun ColumnScope.CheckupSourceImportNameField(name: MutableState<String>) {
    SMSFieldRow("受检人", name.value, { name.value = it.take(32) }, "与体检登记一致的姓名")
}
