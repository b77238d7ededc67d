/*
 * Stores the Application instance in a lateinit companion field during process start, so reading
 * it before onCreate runs throws. It also defines a process-wide coroutine scope on the main
 * dispatcher, and its SupervisorJob keeps one failed child from cancelling the others.
 */
package cn.mellatec.health

import android.app.Application

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** 全局 Application 单例。 */
class TGApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        lateinit var instance: TGApplication
    }
}

/** 进程级协程作用域（不随页面销毁取消）。 */
val AppScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
