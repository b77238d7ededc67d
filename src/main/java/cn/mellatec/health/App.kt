/*
 * Chooses the app's top-level screen and hosts the three-tab main area with a floating tab bar. At
 * startup the root makes sure a session exists, optionally seeds demo data, then maps the current
 * state to a stage key: seeding, consent, onboarding or main. That key is cross-faded into
 * `stageContent`. The main area keeps one `Nav` stack per tab, all composed at once. Both the tab
 * bar and the Back handler act through the current `AppState.tab`, so the tab selection that
 * `AppState` holds drives which stack is shown and popped.
 */
package cn.mellatec.health

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import cn.mellatec.health.ai.Auth
import cn.mellatec.health.debug.DemoSeed
import cn.mellatec.health.profile.HealthArchiveView
import cn.mellatec.health.today.ChatView
import cn.mellatec.health.today.TodayView
import cn.mellatec.health.ui.Nav
import cn.mellatec.health.ui.NavHost
import cn.mellatec.health.ui.SFIcon
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.LocalTabBarInset
import cn.mellatec.health.ui.Medium
import cn.mellatec.health.ui.softShadow
import cn.mellatec.health.ui.tap
import cn.mellatec.health.ui.tgBody

/** App 入口分发：onboarding / 主界面。 */
@Composable
fun RootView() {
    // Starts from `DemoSeed.pending`. While it is true, the root stays on the "seeding" stage no
    // matter what the consent or onboarding state is.
    var seeding by remember { mutableStateOf(DemoSeed.pending) }
    // 启动时先确保会话，再按需注入演示数据
    LaunchedEffect(Unit) {
        // `LaunchedEffect(Unit)` runs once when `RootView` enters composition. The session is
        // ensured before `DemoSeed.run()`, so seeding only starts after that call returns.
        // Clearing `seeding` afterwards recomposes the root and moves it on to the next stage.
        Auth.ensureSession()
        if (seeding) {
            DemoSeed.run()
            seeding = false
        }
    }
    // The cream background sits beneath the `AnimatedContent`, so it lies under both screens
    // during the 300 ms fade.
    Box(Modifier.fillMaxSize().background(TG.cream)) {
        AnimatedContent(
            targetState = when {
                seeding -> "seeding"
                // Consent is checked before the onboarding stage. For example, a `consentVersion`
                // of 0 shows "consent" even when `stage` is already past onboarding.
                AppState.consentVersion < 1 -> "consent" // 同意未落地不进业务
                AppState.stage == AppState.Stage.onboarding -> "onboarding"
                else -> "main"
            },
            transitionSpec = { fadeIn(tween(300)) togetherWith fadeOut(tween(300)) },
            label = "root",
            content = stageContent,
        )
    }
}

/** 底部三 Tab。 */
@Composable
fun MainTabView() {
    // 每 Tab 一份导航栈（切 Tab 保留各自页面，且可重复点当前 Tab 回根）
    val navs = remember { AppState.Tab.entries.associateWith { Nav() } }
    // Back pops the current tab's stack; at its root it leaves as before. Registered before the
    // pages', so a page's own handler (a parse in progress, an open sheet) comes first.
    BackHandler(enabled = navs.getValue(AppState.tab).canPop) { navs.getValue(AppState.tab).pop() }
    Box(Modifier.fillMaxSize()) {
        // 三栈常驻组合（切 Tab 保留各自状态）；仅当前栈可见、其余移出屏外
        AppState.Tab.entries.forEach { tab ->
            Box(
                Modifier.fillMaxSize().then(
                    if (AppState.tab == tab) Modifier else Modifier.offset(10_000.dp),
                ),
            ) {
                // Everything inside each tab's `NavHost` receives 72 dp as `LocalTabBarInset`.
                CompositionLocalProvider(LocalTabBarInset provides 72.dp) {
                    // Each tab is bound to its own `Nav` from `navs`, so pushes and pops in one
                    // tab never touch another tab's stack.
                    NavHost(navs.getValue(tab)) {
                        when (tab) {
                            AppState.Tab.today -> TodayView()
                            AppState.Tab.chat -> ChatView()
                            AppState.Tab.profile -> HealthArchiveView()
                        }
                    }
                }
            }
        }
        // The tab bar is declared after the tab boxes, so it draws on top of them. Tapping the tab
        // that is already selected pops its stack to the root. Tapping any other tab only switches
        // tabs and leaves that tab's stack as it was.
        TabBar(Modifier.align(Alignment.BottomCenter), onSelect = { tab ->
            if (tab == AppState.tab) navs.getValue(tab).popToRoot() else AppState.tab = tab
        })
    }
}

/** 悬浮胶囊底栏：白底浮层 + 柔影，选中 sageTint 胶囊。 */
@Composable
fun TabBar(modifier: Modifier = Modifier, onSelect: (AppState.Tab) -> Unit) {
    // List order sets the left-to-right order of the bar. Each triple holds the tab, its label and
    // the icon name passed to `SFIcon`.
    val items = listOf(
        Triple(AppState.Tab.today, "健康计划", "heart.fill"),
        Triple(AppState.Tab.chat, "健康问答", "bubble.left.and.bubble.right.fill"),
        Triple(AppState.Tab.profile, "健康档案", "folder.fill"),
    )
    // Navigation-bar padding comes first, so the capsule sits above the system bar. The shadow,
    // white fill and border all share `CircleShape`, and the final 4 dp padding insets the items
    // inside the border.
    Row(
        modifier
            .navigationBarsPadding()
            .padding(bottom = 6.dp)
            .softShadow(CircleShape, 2.5f)
            .background(Color.White.copy(alpha = 0.96f), CircleShape)
            .border(0.5.dp, TG.border.copy(alpha = 0.6f), CircleShape)
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        items.forEach { (tab, label, icon) ->
            val sel = AppState.tab == tab
            // Each item has a fixed 82 by 54 dp size. Only the selected item gets the `sageTint`
            // capsule, and the whole item is the tap target.
            Column(
                Modifier
                    .width(82.dp).height(54.dp)
                    .background(
                        if (sel) TG.sageTint else Color.Transparent, CircleShape,
                    )
                    .tap { onSelect(tab) },
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The icon and label both use `sage` when selected and `ink` otherwise, so they
                // always change colour together.
                SFIcon(icon, if (sel) TG.sage else TG.ink, 22.dp)
                Text(
                    label, style = tgBody(10, Medium),
                    color = if (sel) TG.sage else TG.ink,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
        }
    }
}
