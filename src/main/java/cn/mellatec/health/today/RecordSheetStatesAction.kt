package cn.mellatec.health.today

import androidx.compose.runtime.MutableState

/**
 * Each invoke forwards the six states in constructor order to recordSheet5Lambda, so the argument
 * order here must match that function.
 */
class RecordSheetStatesAction(
    private val state0: MutableState<String?>,
    private val state1: MutableState<Float>,
    private val state2: MutableState<String>,
    private val state3: MutableState<String>,
    private val state4: MutableState<String>,
    private val state5: MutableState<Float>
) : () -> Unit {
    override fun invoke() {
        recordSheet5Lambda(
            state0,
            state1,
            state2,
            state3,
            state4,
            state5
        )
    }
}
