package cn.mellatec.health.today

import androidx.compose.runtime.MutableState

/**
 * Each invoke forwards the six states in constructor order to closeRecordCard, so the argument
 * order here must match that function.
 */
class CloseRecordCardAction(
    private val openCard: MutableState<String?>,
    private val state1: MutableState<Float>,
    private val state2: MutableState<String>,
    private val state3: MutableState<String>,
    private val state4: MutableState<String>,
    private val state5: MutableState<Float>
) : () -> Unit {
    override fun invoke() {
        closeRecordCard(
            openCard,
            state1,
            state2,
            state3,
            state4,
            state5
        )
    }
}
