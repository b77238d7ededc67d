package cn.mellatec.health.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import java.util.concurrent.atomic.AtomicInteger

/**
 * 简易栈式导航：栈空显示根，push 进入下一级，pop 退栈。
 */
class Nav {
    /** 单调递增的唯一键生成器。 */
    private val counter = AtomicInteger(0)
    class Entry(val key: Int, val content: @Composable () -> Unit)

    val stack = mutableStateListOf<Entry>()

    fun push(content: @Composable () -> Unit) {
        // Keys start at 1 and are never reused after a pop, so every entry stays distinct.
        stack.add(Entry(counter.incrementAndGet(), content))
    }

    fun pop() {
        // Popping an empty stack does nothing.
        if (stack.isNotEmpty()) stack.removeAt(stack.lastIndex)
    }

    /** 清回根。 */
    fun popToRoot() {
        stack.clear()
    }

    val canPop: Boolean get() = stack.isNotEmpty()
}
