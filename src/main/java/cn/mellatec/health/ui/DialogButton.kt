/*
 * One dialog button; role defaults to normal, action to a no-op.
 */
package cn.mellatec.health.ui

/** 弹窗按钮：文字、角色与点击动作。 */
class DialogButton(val label: String, val role: Role = Role.normal, val action: () -> Unit = {}) {
    enum class Role { normal, cancel, destructive }
}
