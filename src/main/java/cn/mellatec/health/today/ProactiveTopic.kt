/*
 * Holds a topic's text and its quick replies; each Reply pairs a label and a filled-style flag
 * with an Act from a closed set the caller dispatches on.
 */
package cn.mellatec.health.today

/** 主动话题：今天该关心的一句话，附带快捷回复。 */
class ProactiveTopic(val text: String, val replies: List<Reply>) {
    class Reply(val title: String, val filled: Boolean, val act: Act)
    sealed class Act {
        object Snooze : Act()                       // 今天不再打扰
        class MarkDone(val title: String) : Act()   // 服药晚间 → 直接记完成
        class AddFollowup(val title: String) : Act() // 复查 → 记进待办
        object OpenChat : Act()                     // 进聊天
    }
}
