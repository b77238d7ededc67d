package cn.mellatec.health.profile

import androidx.compose.runtime.Composable
import cn.mellatec.health.legal.PrivacyPolicyView
import cn.mellatec.health.ui.LocalNav

/** 体检档案页 */
private val checkupArchivePage: @Composable () -> Unit = { CheckupArchiveView() }

/** 基因报告页 */
private val geneReportPage: @Composable () -> Unit = { GeneReportView() }

/** 隐私政策页 */
private val privacyPolicyPage: @Composable () -> Unit = { PrivacyPolicyView(onBack = LocalNav.current::pop) }
