/*
 * Implements a page stack for Compose. Nav keeps entries in an observable list, each with a fresh
 * key from the counter. NavHost shows the top entry, or the root when the stack is empty, and
 * slides between pages. Keys drive both the slide direction and the per-page saved state, with 0
 * reserved for the root. LocalNav hands the Nav to nested pages so they can push and pop.
 */
package cn.mellatec.health.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.dp
import java.util.concurrent.atomic.AtomicInteger

/**
 * 简易栈式导航：栈空显示根，push 进入下一级，pop 退栈。
 */
class Nav {
    /** 单调递增的唯一键生成器。 */
    private val counter = AtomicInteger(0)
    class Entry(val key: Int, val content: @Composable () -> Unit)

    /**
     * The list is snapshot state, so adding or removing entries recomposes NavHost.
     */
    val stack = mutableStateListOf<Entry>()

    fun push(content: @Composable () -> Unit) {
        // incrementAndGet starts at 1, which keeps 0 free for the root; for example, the first
        // push gets key 1 and the second key 2.
        stack.add(Entry(counter.incrementAndGet(), content))
    }

    fun pop() {
        // Popping an empty stack does nothing instead of throwing.
        if (stack.isNotEmpty()) stack.removeAt(stack.lastIndex)
    }

    /** 清回根。 */
    fun popToRoot() {
        stack.clear()
    }

    /**
     * True while any pushed page exists; the root is never on the stack.
     */
    val canPop: Boolean get() = stack.isNotEmpty()
}

/** 当前页面所在的导航栈；NavHost 之外（如 PrivacyActivity）是一个空栈。 */
val LocalNav = staticCompositionLocalOf { Nav() }

/** 底部悬浮 Tab 栏占去的高度，Tab 之外为 0。 */
val LocalTabBarInset = staticCompositionLocalOf { 0.dp }

/** 显示 nav 的栈顶页，栈空时显示 root；push 从右滑入，pop 向右滑出。 */
@Composable
fun NavHost(nav: Nav, root: @Composable () -> Unit) {
    // Holds rememberSaveable state per key, so a page covered by a push gets its state back when
    // the stack pops back to it.
    val holder = rememberSaveableStateHolder()
    CompositionLocalProvider(LocalNav provides nav) {
        // An empty stack maps to key 0, which NavHostEntryContent renders as the root.
        AnimatedContent(
            targetState = nav.stack.lastOrNull()?.key ?: 0,
            transitionSpec = {
                // Keys only grow, so a larger key is a push and a smaller one a pop.
                if (targetState > initialState) slideInHorizontally { it } togetherWith slideOutHorizontally { -it / 3 }
                else slideInHorizontally { -it / 3 } togetherWith slideOutHorizontally { it }
            },
            label = "nav",
        ) { key -> NavHostAnimatedContent(holder, root, nav)(this, key) }
    }
}

/**
 * Scopes the content shown for each animated key to that key's entry in the shared holder.
 */
internal class NavHostAnimatedContent(
    private val holder: SaveableStateHolder,
    private val root: @Composable () -> Unit,
    private val nav: Nav,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, key: Int) {
        holder.SaveableStateProvider(key) {
            NavHostEntryContent(key, root, nav)()
        }
    }
}

/** Shows the root for key 0, otherwise the content of the stack entry with that key. */
internal class NavHostEntryContent(
    private val key: Int,
    private val root: @Composable () -> Unit,
    private val nav: Nav,
) {
    @Composable
    operator fun invoke() {
        if (key == 0) {
            root()
        } else {
            // The entry is looked up by key rather than by position, and a key that is absent from
            // the stack renders nothing.
            nav.stack.firstOrNull { it.key == key }?.content?.invoke()
        }
    }
}
