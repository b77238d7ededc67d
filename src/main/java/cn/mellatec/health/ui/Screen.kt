/*
 * Provides the page frame and top-bar pieces that screens share. Screen stacks an optional NavBar
 * over a scrolling content column and an optional fixed bottom bar. At the bottom it reserves
 * LocalTabBarInset plus the navigation-bar inset, so content is not hidden behind the tab bar.
 * NavBar takes its back action from the caller, or from LocalNav when the stack can pop. BarText
 * and GlassCircle are small tappable controls for the bar slots.
 */
package cn.mellatec.health.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** 页面骨架：顶栏 + 纵向滚动内容（底部让出 Tab 栏）+ 可选的固定底栏；
 *  dateBadge=true 时内容顶部显示今天的日期胶囊；navBar=false 时不画顶栏（由调用方给）。 */
@Composable
fun Screen(
    title: String = "",
    dateBadge: Boolean = false,
    background: Color = TG.cream,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    onBack: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    bottomBar: (@Composable () -> Unit)? = null,
    navBar: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Height kept clear for the tab bar, applied either as a spacer at the end of the scroll or as
    // padding under the bottom bar, never both.
    val tabBarInset = LocalTabBarInset.current
    Column(Modifier.fillMaxSize().background(background)) {
        if (navBar) NavBar(title, onBack, trailing)
        // weight(1f) gives the scroll area whatever height the top and bottom bars leave; the
        // padding comes after verticalScroll, so it scrolls with the content.
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(contentPadding)) {
            if (dateBadge) {
                // The date is read on each composition and formatted with Locale.CHINA, so month
                // and day have no leading zeros and the weekday is written in Chinese.
                Text(
                    LocalDate.now().format(DateTimeFormatter.ofPattern("M月d日 EEEE", Locale.CHINA)),
                    style = tgBody(12, Medium), color = TG.inkMed,
                    modifier = Modifier.padding(bottom = 12.dp).background(Color.White, CircleShape)
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                )
            }
            content()
            // With a bottom bar, the bar itself keeps clear of the tab bar.
            if (bottomBar == null) Spacer(Modifier.navigationBarsPadding().height(tabBarInset))
        }
        if (bottomBar != null) {
            // The fixed bar sits outside the scroll, lifted by the navigation-bar inset and the
            // tab-bar height.
            Box(Modifier.navigationBarsPadding().padding(bottom = tabBarInset)) { bottomBar() }
        }
    }
}

/** 顶栏：onBack 为空时，栈可退则左侧返回键退栈；标题居中；右侧为调用方的动作。 */
@Composable
fun NavBar(title: String, onBack: (() -> Unit)? = null, trailing: (@Composable () -> Unit)? = null) {
    val nav = LocalNav.current
    // An explicit onBack always wins. Otherwise the back key appears only when the nav stack can
    // pop, and a null back hides it.
    val back = onBack ?: if (nav.canPop) nav::pop else null
    Box(Modifier.fillMaxWidth().statusBarsPadding().height(48.dp).padding(horizontal = 12.dp)) {
        if (back != null) SFIcon("chevron.left", TG.ink, 28.dp, Modifier.align(Alignment.CenterStart).tap(onClick = back))
        // The 56dp side padding keeps the single-line title away from the left and right edges,
        // where the back key and the actions sit.
        Text(title, Modifier.align(Alignment.Center).padding(horizontal = 56.dp), color = TG.ink,
            style = tgBody(17, Semibold), maxLines = 1)
        if (trailing != null) {
            Row(
                Modifier.align(Alignment.CenterEnd),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) { trailing() }
        }
    }
}

/** 栏内文字按钮；enabled=false 时变淡且不响应。 */
@Composable
fun BarText(text: String, color: Color, enabled: Boolean = true, onClick: () -> Unit) {
    Text(
        text, Modifier.tap(enabled, onClick).padding(vertical = 8.dp),
        color = if (enabled) color else color.copy(alpha = 0.4f), style = tgBody(16, Medium),
    )
}

/** 半透明白底圆形图标按钮。 */
@Composable
fun GlassCircle(name: String, onClick: () -> Unit, color: Color = TG.ink) {
    Box(
        Modifier.size(36.dp).background(Color.White.copy(alpha = 0.75f), CircleShape)
            .border(0.5.dp, TG.border, CircleShape).tap(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        SFIcon(name, color, 20.dp)
    }
}
