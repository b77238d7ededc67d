package cn.mellatec.health.profile

import androidx.compose.runtime.Composable

/** 个人档案页 */
private val lambda1: @Composable () -> Unit = { ProfileView() }

/** 基因报告页 */
private val lambda2: @Composable () -> Unit = { GeneReportView() }

/** 体检档案页 */
private val lambda3: @Composable () -> Unit = { CheckupArchiveView() }
