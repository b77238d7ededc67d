/*
 * Hosts the Compose root. It installs local notifications, sets up a notification-permission
 * request that runs only when needed, shows RootView inside the theme, and forces the store to
 * write to disk when the activity pauses.
 */
package cn.mellatec.health

import android.Manifest
import android.os.Build
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts

import cn.mellatec.health.data.Store
import cn.mellatec.health.notify.LocalNotify
import cn.mellatec.health.notify.MedReminder
import cn.mellatec.health.ui.TGTheme

class MainActivity : ComponentActivity() {

    // 通知在 Android 13+ 需运行时授权；授权后重排用药提醒
    private val notifPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> if (granted) MedReminder.reschedule() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        LocalNotify.install()

        // 本地通知在 Android 13+ 需运行时授权：需要时再请求，不在启动时追问
        LocalNotify.onNeedPermission = {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions
                // skip the request. runOnUiThread makes the launch happen on the UI thread,
                // whichever thread invokes the callback.
                runOnUiThread { notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS) }
            }
        }

        setContent { TGTheme { RootView() } }
    }

    // 暂停时立即写盘
    override fun onPause() {
        super.onPause()
        // Writing immediately on pause keeps pending changes from being lost if the process is
        // later killed in the background.
        Store.shared.writeNow()
    }
}
