package cn.mellatec.health.profile

import androidx.compose.runtime.Composable
import cn.mellatec.health.profile.ReassessView
import cn.mellatec.health.legal.PrivacyPolicyView
import cn.mellatec.health.ui.LocalNav

/** 问卷页（首参数为 false） */
private val lambda1: @Composable () -> Unit = { QuestionnaireEditView(false) }

/** 问卷页（首参数为 true） */
private val lambda2: @Composable () -> Unit = { QuestionnaireEditView(true) }

/** 重新评估页 */
private val lambda3: @Composable () -> Unit = { ReassessView() }

/** 隐私政策页 */
private val lambda4: @Composable () -> Unit = { PrivacyPolicyView(onBack = LocalNav.current::pop) }
