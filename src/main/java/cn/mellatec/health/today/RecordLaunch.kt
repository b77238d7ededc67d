package cn.mellatec.health.today

import cn.mellatec.health.data.LogKind

/** 打开记录时带上的目标：kind 为记录类型（可为空），voice 表示是否语音记录。 */
class RecordLaunch(val kind: LogKind? = null, val voice: Boolean = false)
