package cn.mellatec.health.legal

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.TextUnitType
import androidx.compose.ui.unit.dp
import cn.mellatec.health.ui.LocalNav
import cn.mellatec.health.ui.PrimaryButton
import cn.mellatec.health.ui.SFIcon
import cn.mellatec.health.ui.Screen
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.TGSheet
import cn.mellatec.health.ui.Medium
import cn.mellatec.health.ui.Semibold
import cn.mellatec.health.ui.tap
import cn.mellatec.health.ui.tgBody
import cn.mellatec.health.ui.tgTitle

/** 隐私政策全文页; 未传入返回动作时, 在可返回的导航栈上弹出当前页。 */
@Composable
fun PrivacyPolicyView(onBack: (() -> Unit)? = null) {
    val nav = LocalNav.current
    // The caller's onBack wins; otherwise pop only when the stack can pop, else null is passed.
    Screen(
        "隐私政策与免责声明",
        contentPadding = PaddingValues(20.dp),
        onBack = onBack ?: if (nav.canPop) {
            { nav.pop() }
        } else null
    ) {
        Text(Legal.fullText, style = tgBody(14))
    }
}

/** 首次启动同意页。 */
@Composable
fun ConsentView(onAgree: () -> Unit) {
    // Plain remember: both flags start false again when the composition is recreated, e.g. on a
    // configuration change.
    var showPolicy by remember { mutableStateOf(false) }
    var showDecline by remember { mutableStateOf(false) }

    Column(
        Modifier
            .fillMaxSize()
            .background(TG.cream)
            .systemBarsPadding()
    ) {
        // weight(1f) gives the scrolling text all height left over, so the button area below stays
        // fixed at the bottom however long the points list is.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            Text(
                "使用前请了解",
                Modifier.padding(top = 36.dp),
                color = TG.ink,
                style = tgTitle(26)
            )
            Text(
                "示例应用会根据你的体检、基因和日常记录提供健康管理建议。下面是我们处理数据的方式。",
                color = TG.inkMed,
                lineHeight = 20.sp,
                style = tgBody(14)
            )
            // Each entry is destructured as icon, title, description, in that order.
            for ((icon, title, description) in Legal.consentPoints) {
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    Box(
                        Modifier
                            .size(40.dp)
                            .background(TG.sageTint, RoundedCornerShape(11.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        SFIcon(icon, TG.sage, 18.dp)
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(title, color = TG.ink, style = tgBody(15, Semibold))
                        Text(
                            description,
                            color = TG.inkMed,
                            lineHeight = 19.sp,
                            style = tgBody(13)
                        )
                    }
                }
            }
            Text(
                "查看完整《隐私政策与免责声明》",
                Modifier
                    .padding(top = 4.dp, bottom = 24.dp)
                    .tap { showPolicy = true },
                color = TG.sageDeep,
                style = tgBody(14, Medium)
            )
        }

        // Kept outside the scrolling column so agree and decline are always visible without
        // scrolling.
        Column(
            Modifier
                .padding(horizontal = 24.dp)
                .padding(top = 12.dp, bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // showDecline is never set back to false, so once shown the hint stays until the state
            // is recreated.
            AnimatedVisibility(showDecline) {
                Text("不同意将无法使用本应用", color = TG.inkMed, style = tgBody(13))
            }
            PrimaryButton("同意并继续", onClick = onAgree)
            // Declining only reveals the hint above; no callback is made, so onAgree is the only
            // way past this page.
            Text(
                "不同意",
                Modifier
                    .padding(8.dp)
                    .tap { showDecline = true },
                color = TG.inkMed,
                style = tgBody(14)
            )
        }
    }

    if (showPolicy) {
        TGSheet({ showPolicy = false }) {
            // Opened without onBack, so the view's back action comes from nav.canPop, not from
            // this sheet; the sheet itself closes through its dismiss callback.
            PrivacyPolicyView()
        }
    }
}

/** Int 转 sp, 用于行高。 */
private val Int.sp: TextUnit
    get() = TextUnit(this.toFloat(), TextUnitType.Sp)
