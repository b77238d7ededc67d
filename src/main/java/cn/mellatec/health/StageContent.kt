/*
 * Maps a root-flow stage key to its screen inside an AnimatedContent transition. The screens are
 * onboarding, the consent prompt, a centered loading indicator while demo data is prepared, and
 * the main tabs. Accepting consent records the current Legal.consentVersion through AppState,
 * which also persists it. Any key other than the three named ones falls through to MainTabView,
 * including unexpected strings.
 */
package cn.mellatec.health

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.mellatec.health.legal.ConsentView
import cn.mellatec.health.legal.Legal
import cn.mellatec.health.onboarding.OnboardingFlow
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.tgBody

// 根流程按阶段 key 切换的页面内容
internal val stageContent: @Composable AnimatedContentScope.(String) -> Unit = { key ->
    when (key) {
        "onboarding" -> OnboardingFlow()
        "consent" -> ConsentView({ AppState.setConsent(Legal.consentVersion) })
        "seeding" -> Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The spinner and caption stay centered on both axes for as long as the seeding key is
            // active.
            CircularProgressIndicator(color = TG.sage)
            Spacer(Modifier.height(12.dp))
            Text(
                "正在准备演示数据…",
                color = TG.inkMed,
                style = tgBody(14)
            )
        }
        else -> MainTabView()
    }
}
