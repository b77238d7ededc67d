package cn.mellatec.health.data

/// 一个「时段里的一粒」= 某个用药时刻应该服用的这个药。
/// 稳定 id = `<药uid>@<时刻>`。
data class DoseSlot(val med: Medication, val time: String) {
    /**
     * For medication uid "a1" at "08:00" the id is "a1@08:00", so each time of the same medication
     * gets its own id.
     */
    val id: String get() = "${med.uid}@$time"
}
