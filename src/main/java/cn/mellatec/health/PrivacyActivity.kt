/*
 * Shows the privacy policy as its own full-screen activity under the app theme. The view's back
 * action finishes the activity, which returns to whatever screen launched it.
 */
package cn.mellatec.health

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent

import cn.mellatec.health.legal.PrivacyPolicyView
import cn.mellatec.health.ui.TGTheme

/**
 * 隐私政策独立全屏页。
 * 关闭后直接结束本页。
 */
class PrivacyActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            TGTheme {
                PrivacyPolicyView(onBack = { finish() })
            }
        }
    }
}
