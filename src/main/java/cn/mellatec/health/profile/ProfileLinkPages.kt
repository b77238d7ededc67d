package cn.mellatec.health.profile

import androidx.compose.runtime.Composable
import cn.mellatec.health.legal.PrivacyPolicyView
import cn.mellatec.health.ui.LocalNav

/** 问卷页（首参数为 false） */
private val questionnairePage: @Composable () -> Unit = { QuestionnaireEditView(false) }

/** 问卷页（首参数为 true） */
private val womenQuestionnairePage: @Composable () -> Unit = { QuestionnaireEditView(true) }

/** 重新评估页 */
private val reassessPage: @Composable () -> Unit = { ReassessView() }

/** 隐私政策页 */
private val privacyPolicyPage: @Composable () -> Unit = { PrivacyPolicyView(onBack = LocalNav.current::pop) }
