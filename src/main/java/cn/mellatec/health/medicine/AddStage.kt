package cn.mellatec.health.medicine

/** 三阶段添加屏：拍照 → 识别 → 确认保存 */
internal enum class AddStage { photos, recognizing, review }
