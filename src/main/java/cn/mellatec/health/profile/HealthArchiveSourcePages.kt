package cn.mellatec.health.profile

import androidx.compose.runtime.Composable

/** 个人档案页 */
private val profilePage: @Composable () -> Unit = { ProfileView() }

/** 基因报告页 */
private val geneReportPage: @Composable () -> Unit = { GeneReportView() }

/** 体检档案页 */
private val checkupArchivePage: @Composable () -> Unit = { CheckupArchiveView() }
