package cn.mellatec.health.legal

/**
 * App 内隐私政策与同意要点的统一数据源。
 */
object Legal {

    /** 运营方信息。 */
    const val company = "示例集团"
    const val updated = "2026 年 10 月 17 日"
    const val contact = "待补充"      // 占位

    /** 同意版本及其存储键。 */
    const val consentVersion = 1
    /**
     * Storage key for the accepted consent version. Renaming it means any previously saved consent
     * is no longer found under this key.
     */
    const val consentKey = "tg.consent.version"

    /** 同意要点：图标、标题、说明。 */
    val consentPoints = listOf(
        Triple("iphone", "健康档案存在你的手机上", "体检、基因、用药、运动和饮食记录都保存在本机。"),
        Triple("sparkles", "需要 AI 时才发送必要信息", "识别报告、生成计划、回答问题时，会把完成这件事所需的信息加密发送到示例服务器，由服务器调用大模型服务处理。处理完成后不保存原始内容，不用于广告。"),
        Triple("heart.text.square", "健康数据只读取、不写入", "你在「科学健身」里授权后，只读取运动、步数和锻炼时间，用来显示运动进度。"),
        Triple("stethoscope", "健康管理参考，不能替代医生", "小真提供的内容不是诊断或处方。用药请遵循说明书和医嘱，身体不适请及时就医。"),
    )

    /**
     * Privacy bodies are trimmed raw strings. Section seven interpolates company and contact, so
     * editing those constants changes its text.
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

}
