/*
 * Keeps the privacy policy and consent points as constants in one object and renders them in two
 * Compose screens. PrivacyPolicyView shows the joined policy text, taking its back action from the
 * caller or else from the navigation stack. ConsentView lists the consent points and holds two
 * local flags. One flag opens the full policy in a sheet, and the other reveals a notice after a
 * tap on decline. Only the agree button calls out of the screen, and declining leaves the user on
 * it.
 */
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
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

/**
 * App 内隐私政策与同意要点的统一数据源。
 */
object Legal {

    /** 运营方信息。 */
    const val company = "示例集团"
    /**
     * Printed as the first line of fullText, ahead of every section.
     */
    const val updated = "2026 年 10 月 17 日"
    const val contact = "待补充"      // 占位

    /** 同意版本及其存储键。 */
    const val consentVersion = 1
    const val consentKey = "tg.consent.version"

    /** 同意要点：图标、标题、说明。 */
    val consentPoints = listOf(
        Triple("iphone", "健康档案存在你的手机上", "体检、基因、用药、运动和饮食记录都保存在本机。"),
        Triple("sparkles", "需要 AI 时才发送必要信息", "识别报告、生成计划、回答问题时，会把完成这件事所需的信息加密发送到示例服务器，由服务器调用大模型服务处理。处理完成后不保存原始内容，不用于广告。"),
        Triple("heart.text.square", "健康数据只读取、不写入", "你在「科学健身」里授权后，只读取运动、步数和锻炼时间，用来显示运动进度。"),
        Triple("stethoscope", "健康管理参考，不能替代医生", "小真提供的内容不是诊断或处方。用药请遵循说明书和医嘱，身体不适请及时就医。"),
    )

    /**
     * A plain class with no data-class equality or copy. fullText joins each title and body with a
     * single newline.
     */
    class Section(val title: String, val body: String)

    /** 隐私政策 */
    val privacy: List<Section> = listOf(
        Section("一、我们处理哪些信息", """
1. 你主动提供的健康信息：体检报告、基因检测结果、用药信息、运动和饮食记录、问卷回答、与小真的对话。
2. 健康数据（Health Connect）：经你授权后读取运动、步数和锻炼时间。我们不会写入健康数据，也不会把这些数据用于广告或营销。
3. 手机号：仅在你从示例导入基因报告时用于短信验证。
4. 匿名标识：首次使用时自动生成，用于区分请求，不包含姓名、手机号等身份信息。
""".trim()),
        Section("二、信息存储在哪里", """
1. 健康档案、药箱、计划和记录保存在你的手机上。
2. 需要 AI 识别报告、生成计划或回答问题时，App 会把完成该任务所需的信息通过加密连接发送到我们的服务器，由服务器调用大模型服务处理。处理完成后，服务器不保存这些原始内容。
3. 服务器保存的信息：匿名账号、健康评估结果的版本记录、短信验证记录。
""".trim()),
        Section("三、第三方", """
1. 大模型服务提供方：仅用于处理你的请求。
2. 短信服务提供方：仅用于发送验证码。
3. 我们不出售你的信息，不用于广告或营销，也不与其他第三方共享。
""".trim()),
        Section("四、你的权利",
            "你可以随时在「我的 → 删除账号与全部数据」中删除手机上和服务器上的全部数据，删除后无法恢复。你也可以在系统「设置 → Health Connect」中随时关闭本 App 读取健康数据的权限。"),
        Section("五、未成年人",
            "本 App 面向 18 岁及以上用户。"),
        Section("六、免责声明",
            "本 App 提供的内容是健康管理参考，由 AI 根据你提供的信息生成，可能存在不准确之处，不能替代医生的诊断和治疗。用药请遵循说明书和医嘱；出现身体不适或紧急情况，请及时就医。"),
        Section("七、联系我们",
            "运营方：$company\n联系方式：$contact"),
    )

    /** 隐私政策全文：更新日期，再逐节标题与正文。 */
    val fullText: String
        get() = "更新日期：$updated\n\n" + privacy.joinToString("\n\n") { it.title + "\n" + it.body }
}

/** 隐私政策全文页; 未传入返回动作时, 在可返回的导航栈上弹出当前页。 */
@Composable
fun PrivacyPolicyView(onBack: (() -> Unit)? = null) {
    val nav = LocalNav.current
    // An explicit onBack wins. Otherwise a pop action is built only when nav.canPop, and Screen
    // receives null when nothing can be popped.
    Screen(
        "隐私政策与免责声明",
        contentPadding = PaddingValues(20.dp),
        onBack = onBack ?: if (nav.canPop) {
            { nav.pop() }
        } else null
    ) {
        // fullText is a computed getter, so the joined string is rebuilt each time this content
        // recomposes.
        Text(Legal.fullText, style = tgBody(14))
    }
}

/** 首次启动同意页。 */
@Composable
fun ConsentView(onAgree: () -> Unit) {
    // Both flags use remember rather than rememberSaveable, so they return to false if the
    // activity is recreated.
    var showPolicy by remember { mutableStateOf(false) }
    var showDecline by remember { mutableStateOf(false) }

    Column(
        Modifier
            .fillMaxSize()
            .background(TG.cream)
            .systemBarsPadding()
    ) {
        // weight(1f) gives this column the height left after the bottom button column is measured.
        // The points scroll while the buttons stay pinned at the bottom.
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
            // Each Triple destructures in order as icon name, title and description. The list
            // order is the display order, so the first row uses the "iphone" icon.
            for ((icon, title, description) in Legal.consentPoints) {
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    // The 18 dp icon is centred in a 40 dp tinted square with 11 dp rounded
                    // corners.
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
            // The tap only sets showPolicy. The sheet itself is composed after the outer Column,
            // further down.
            Text(
                "查看完整《隐私政策与免责声明》",
                Modifier
                    .padding(top = 4.dp, bottom = 24.dp)
                    .tap { showPolicy = true },
                color = TG.sageDeep,
                style = tgBody(14, Medium)
            )
        }

        Column(
            Modifier
                .padding(horizontal = 24.dp)
                .padding(top = 12.dp, bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // showDecline is never set back to false here, so once the notice appears it stays
            // visible.
            AnimatedVisibility(showDecline) {
                Text("不同意将无法使用本应用", color = TG.inkMed, style = tgBody(13))
            }
            // onAgree is passed through unchanged. Whatever records the consent happens in the
            // caller.
            PrimaryButton("同意并继续", onClick = onAgree)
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

    // The sheet is composed after the Column so it draws on top. Dismissing it clears showPolicy,
    // and the view inside gets no onBack, so its back action depends on nav.canPop.
    if (showPolicy) {
        TGSheet({ showPolicy = false }) {
            PrivacyPolicyView()
        }
    }
}
